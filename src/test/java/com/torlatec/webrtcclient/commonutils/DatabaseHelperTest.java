/*
 * Inserts a HISTORY row without CALLTIME through DatabaseHelper and checks that the database fills
 * that column in itself.
 */
package com.torlatec.webrtcclient.commonutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void historyRowGetsItsCallTimeFromTheDatabase() {
        // Opening the writable database lets the helper create its tables on first use.
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("FROMDISPLAY", "alice");
        row.put("TOADDR", "1001@example");
        row.put("CALLDURATION", 42);
        // insertOrThrow makes a schema mismatch fail the test instead of returning -1.
        db.insertOrThrow("HISTORY", null, row);

        try (Cursor c = db.rawQuery("SELECT FROMDISPLAY, TOADDR, CALLTIME, CALLDURATION FROM HISTORY", null)) {
            c.moveToFirst();
            assertEquals(1, c.getCount());
            assertEquals("1001@example", c.getString(1));
            // CALLTIME was not given, so a non-null value here comes from the table's own default.
            assertNotNull(c.getString(2));
            assertEquals(42, c.getInt(3));
        }
    }
}
