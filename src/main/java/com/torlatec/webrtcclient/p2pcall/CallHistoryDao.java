/*
 * Stores and reads call records in the P2PCALLHISTORY table, with rows scoped by a user id. Each
 * public method opens a database through CallHistoryDbHelper, runs one statement or query, and
 * closes it before returning, so no connection is held between calls. Enums are stored as their
 * ordinal and read back by indexing values(), so stored rows depend on the declaration order of
 * CallResult and CallDirection. A record's row id, set on insert or on query, is the key that
 * updateRecord and deleteRecord need.
 */
package com.torlatec.webrtcclient.p2pcall;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class CallHistoryDao {
    /**
     * Created once per DAO; every operation asks it for a database and closes that database
     * afterwards.
     */
    CallHistoryDbHelper dbHelper = null;
    
    public CallHistoryDao(Context context) {
        dbHelper = new CallHistoryDbHelper(context);
    }

    private void updateRecordRow(SQLiteDatabase db, CallRecord record) {
    	// A time of 0 means not yet stamped; the record object itself is given the current millis,
    	// so the caller sees the stored value.
    	if (record.getTime() == 0) {
    		record.setTime(System.currentTimeMillis());
    	}
        // Matches by row id, so a record never inserted or read changes no row; USERID is not
        // written and keeps its old value.
        db.execSQL("UPDATE P2PCALLHISTORY SET JCID=?,DISPLAYNAME=?,CALLSTATUS=?,CALLDIRECTION=?,CALLTIME=?,CALLDURATION=?  where ID = ?",
                new Object[] { record.getPhone(), record.getName(), record.getResult().ordinal(),
                        record.getDirection().ordinal(), record.getTime(), record.getDuration(), record.getRowId() });
    }
    
    private void deleteRecordsByUser(SQLiteDatabase db, String nUserId) {
    	// Removes every row of that user in one statement; if none match, nothing happens.
    	db.execSQL("DELETE FROM P2PCALLHISTORY  where USERID = ?", new Object[] {nUserId});
    }
    
    /**
     * Uses the same time stamping and ordinal encoding as updateRecordRow. ID is not written here;
     * the database assigns it.
     */
    private void insertRecordRow(SQLiteDatabase db, String nUserId, CallRecord record) {
    	if (record.getTime() == 0) {
    		record.setTime(System.currentTimeMillis());
    	}
        db.execSQL("INSERT INTO P2PCALLHISTORY(USERID,JCID,DISPLAYNAME,CALLSTATUS,CALLDIRECTION,CALLTIME,CALLDURATION) VALUES(?,?,?,?,?,?,?)",
                new Object[] { nUserId, record.getPhone(), record.getName(), record.getResult().ordinal(), record.getDirection().ordinal(),
                        record.getTime(), record.getDuration() });
        // The record takes its row id, by which later updates and deletes find the row.
        Cursor cursor = db.rawQuery("SELECT last_insert_rowid()", null);
        // last_insert_rowid is per connection, which is why it is read on this db before the
        // public wrapper closes it.
        if (cursor.moveToFirst()) {
            record.setRowId(cursor.getInt(0));
        }
        cursor.close();
    }
    
    public void deleteRecord(int nid) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A missing id deletes nothing and raises no error.
        db.execSQL("DELETE FROM P2PCALLHISTORY  where ID = ?", new Object[] {nid});
        db.close();
    }
    
    public void updateRecord(CallRecord record) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        updateRecordRow(db, record);
        db.close();
    }
    
    public void deleteRecordsByUser(String nUserId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        deleteRecordsByUser(db, nUserId);
        db.close();
    }
    
    public void insertRecord(String nUserId, CallRecord record) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        insertRecordRow(db, nUserId, record);
        db.close();
    }
    
    public ArrayList<CallRecord> queryRecords(String nUserId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Newest calls come first; a user with no rows yields an empty list, not null.
        String sql = "SELECT * FROM P2PCALLHISTORY where USERID=?  ORDER BY CALLTIME DESC";
        Cursor cursor = db.rawQuery(sql, new String[] { nUserId });
        ArrayList<CallRecord> records = new ArrayList<CallRecord>();
        while (cursor.moveToNext()) {
            CallRecord currRecord = new CallRecord();
            currRecord.setRowId(cursor.getInt(cursor.getColumnIndex("ID")));
            currRecord.setName(cursor.getString(cursor.getColumnIndex("DISPLAYNAME")));
            currRecord.setPhone(cursor.getString(cursor.getColumnIndex("JCID")));
            // A stored ordinal outside the enum's current range throws
            // ArrayIndexOutOfBoundsException and aborts the whole query.
            currRecord.setResult(CallResult.values()[cursor.getInt(cursor.getColumnIndex("CALLSTATUS"))]);
            currRecord.setDuration(cursor.getInt(cursor.getColumnIndex("CALLDURATION")));
            currRecord.setTime(cursor.getLong(cursor.getColumnIndex("CALLTIME")));
            currRecord.setDirection(CallDirection.values()[cursor.getInt(cursor.getColumnIndex("CALLDIRECTION"))]);
            records.add(currRecord);
        }
        cursor.close();
        db.close();
        return records;
    }
}
