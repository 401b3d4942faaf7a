/*
 * Stores remembered sign-in accounts, as username and password, in one SQLite table in
 * loginhistory.db. queryAll returns every row ordered by its autoincrement ID, so oldest first,
 * and each item carries its row id so deleteById can remove it later; clearAll empties the table.
 * SQLiteOpenHelper opens the file on the first getReadableDatabase or getWritableDatabase call and
 * runs onCreate only when the file is new.
 */
package com.torlatec.webrtcclient.login;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/** Oldest first; the screens keep only the newest few and delete the rest by id. */
public class HistoryDao extends SQLiteOpenHelper {

    private static final String TABLE = "LOGINHISTORY";

    public HistoryDao(Context context) {
        super(context, "loginhistory.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + "(ID integer primary key autoincrement,"
                + "USERNAME text not null,PASSWORD text)");
    }

    /**
     * The version is 1 and this body is empty, so raising the version in the constructor keeps the
     * old table unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ArrayList<LoginHistoryItem> queryAll() {
        ArrayList<LoginHistoryItem> items = new ArrayList<>();
        // The column order here fixes the indexes 0 to 2 read below.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"ID", "USERNAME", "PASSWORD"},
                null, null, null, null, "ID");
        try {
            while (cursor.moveToNext()) {
                LoginHistoryItem item = new LoginHistoryItem(cursor.getString(1), cursor.getString(2));
                item.setHistoryId(cursor.getInt(0));
                items.add(item);
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    public void insert(LoginHistoryItem item) {
        ContentValues values = new ContentValues();
        values.put("USERNAME", item.getUsername());
        values.put("PASSWORD", item.getPassword());
        // USERNAME has no unique constraint, so saving the same account twice gives two rows; a
        // failed insert returns -1, which is ignored.
        getWritableDatabase().insert(TABLE, null, values);
    }

    public void deleteById(int id) {
        getWritableDatabase().delete(TABLE, "ID = ?", new String[]{String.valueOf(id)});
    }

    public void clearAll() {
        getWritableDatabase().delete(TABLE, null, null);
    }
}
