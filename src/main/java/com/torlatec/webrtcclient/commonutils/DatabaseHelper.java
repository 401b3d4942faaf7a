/*
 * Opens the app's SQLite database at version 1. The first time the file is created, it builds the
 * HISTORY table of call records.
 */
package com.torlatec.webrtcclient.commonutils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * @类名 DatabaseHelper
 * @描述 操作数据库的Helper的类
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static String databaseName = "cciwebrtclt.db";
    private static int databaseVersion = 1;

    public DatabaseHelper(Context context) {
        this(context, databaseName, null, databaseVersion);
    }

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // CALLTIME defaults to SQLite's current local date and time when an insert leaves it out,
        // and autoincrement assigns ID. The display and address columns reject null.
        String sqlCreate = "CREATE TABLE HISTORY(" +
                "ID integer primary key autoincrement," +
                "FROMDISPLAY varchar(200) not null," +
                "TOADDR varchar(200) not null," +
                "CALLTIME TIMESTAMP default (datetime('now', 'localtime'))," +
                "CALLDURATION integer)";
        db.execSQL(sqlCreate);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
