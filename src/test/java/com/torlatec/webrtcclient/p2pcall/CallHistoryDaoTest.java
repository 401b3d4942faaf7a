/*
 * Checks CallHistoryDao against the Robolectric application's storage: records are kept under a
 * user key, queried per user with the newest first, updated in place and deleted per user.
 */
package com.torlatec.webrtcclient.p2pcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallHistoryDaoTest {

    /**
     * Fills every field except duration, which only the answered call sets.
     */
    private static CallRecord record(String phone, String name, CallDirection direction, CallResult result, long time) {
        CallRecord record = new CallRecord();
        record.setPhone(phone);
        record.setName(name);
        record.setDirection(direction);
        record.setResult(result);
        record.setTime(time);
        return record;
    }

    @Test
    public void callsAreKeptPerUserNewestFirstAndUpdatedInPlace() {
        CallHistoryDao dao = new CallHistoryDao(RuntimeEnvironment.getApplication());
        CallRecord answered = record("1002", "Bob", CallDirection.outgoing, CallResult.Success, 2000L);
        answered.setDuration(35);
        // Inserted oldest first, with a third record under another user, so the query must both
        // filter by user and sort by time with the newest first.
        dao.insertRecord("me", record("1001", "Alice", CallDirection.Incoming, CallResult.Missed, 1000L));
        dao.insertRecord("me", answered);
        dao.insertRecord("other", record("1003", "Carol", CallDirection.Incoming, CallResult.Success, 3000L));

        ArrayList<CallRecord> mine = dao.queryRecords("me");
        assertEquals(2, mine.size());
        CallRecord newest = mine.get(0);
        assertEquals("1002", newest.getPhone());
        assertEquals("Bob", newest.getName());
        assertEquals(CallDirection.outgoing, newest.getDirection());
        assertEquals(CallResult.Success, newest.getResult());
        assertEquals(35, newest.getDuration());
        assertEquals(2000L, newest.getTime());
        assertEquals(CallResult.Missed, mine.get(1).getResult());

        // The record the query returned is updated, so it carries whatever the DAO needs to find
        // its row.
        CallRecord missed = mine.get(1);
        missed.setResult(CallResult.Declined);
        dao.updateRecord(missed);
        assertEquals(CallResult.Declined, dao.queryRecords("me").get(1).getResult());

        // Deleting one user's records must leave the other user's record untouched.
        dao.deleteRecordsByUser("me");
        assertTrue(dao.queryRecords("me").isEmpty());
        assertEquals(1, dao.queryRecords("other").size());
    }
}
