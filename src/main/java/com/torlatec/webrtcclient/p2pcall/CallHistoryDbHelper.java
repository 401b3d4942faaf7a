/*
 * Creates p2pcallhistory.db with the P2PCALLHISTORY table, one row per call: user and JCID ids,
 * display name, status, direction, call time and duration. Only the schema is defined here; the
 * connection comes from the helper's getReadableDatabase and getWritableDatabase.
 */
package com.torlatec.webrtcclient.p2pcall;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** CALLSTATUS and CALLDIRECTION hold CallResult and CallDirection ordinals; CALLTIME epoch ms. */
public class CallHistoryDbHelper extends SQLiteOpenHelper {

    /**
     * The name and version are static but not final.
     */
    private static String databaseName = "p2pcallhistory.db";
    /**
     * Raising this runs onUpgrade, which deletes all stored history.
     */
    private static int databaseVersion = 1;

    public CallHistoryDbHelper(Context context) {
        super(context, databaseName, null, databaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE P2PCALLHISTORY(" +
                "ID integer primary key autoincrement," +
                "USERID varchar(200)," +
                "JCID varchar(200)," +
                "DISPLAYNAME varchar(200)," +
                "CALLSTATUS integer," +
                "CALLDIRECTION integer," +
                "CALLTIME integer," +
                "CALLDURATION integer)");
    }

    /** A newer schema starts the history afresh. */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS P2PCALLHISTORY");
        onCreate(db);
    }
}
