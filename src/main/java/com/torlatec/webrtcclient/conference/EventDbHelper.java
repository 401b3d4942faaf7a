package com.torlatec.webrtcclient.conference;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** CalendarHelper's table "event": meeting confId to calendar eventId and remindTime minutes. */
public class EventDbHelper extends SQLiteOpenHelper {

    private static final int VERSION = 1;

    public EventDbHelper(Context context, String name) {
        this(context, name, VERSION);
    }

    public EventDbHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE event (eventId INTEGER, remindTime INTEGER, confId TEXT)");
    }

    /** Only version 1 exists, so a newer version starts empty. */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS event");
        onCreate(db);
    }
}
