/*
 * Creates an app-owned calendar in the system calendar provider, adds events with one alert
 * reminder to it, and keeps a local SQLite "event" table that maps a conference id to a calendar
 * event id and reminder minutes. addCalendarEvent gets the calendar through obtainCalendarId. That
 * method calls queryCalendarId and, when nothing matches, calls insertCalendar and then queries
 * again. The new event id is held in the instance field eventId, which callers can pass on to
 * saveReminder, updateReminder or deleteEvent. loadReminder refills eventId and remindTime from
 * the table for one conference, and the two getters then return them.
 */
package com.torlatec.webrtcclient.conference;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;

import java.util.TimeZone;

/**
 * 日历和数据库操作类
 */
public class CalendarHelper {

    private static String calendarsUri = "content://com.android.calendar/calendars";
    private static String eventsUri = "content://com.android.calendar/events";
    private static String remindersUri = "content://com.android.calendar/reminders";
    /**
     * Evaluated once, when the class is first loaded, so MyApplication.getInstance() must already
     * return the running application at that point. The same value becomes calendarName, so the
     * calendar's name and display name are equal.
     */
    private static String appName = MyApplication.getInstance().getResources().getString(R.string.app_name);
    private static String accountName = "alert@reminder.example";
    /**
     * "LOCAL" is the provider's local account type, so the calendar is not bound to a synced
     * account.
     */
    private static String accountType = "LOCAL";
    private static String calendarName = appName;

    /**
     * Column order matters: queryCalendarId reads index 0, which is "_id".
     */
    public static final String[] calendarProjection = {
            "_id",
            "account_name",
            "calendar_displayName",
            "ownerAccount"
    };

    private Context context;
    /**
     * Id of the last event added by addCalendarEvent or read by loadReminder; it is 0 until one of
     * them sets it.
     */
    private long eventId = 0;
    /**
     * Set only by loadReminder, and stays -1 until it finds a row. addCalendarEvent takes its own
     * remindTime argument and leaves this field alone.
     */
    private int remindTime = -1;

    public CalendarHelper(Context context) {
        this.context = context;
    }

    /**
     * 向系统日历表插入一条数据
     */
    private static long insertCalendar(Context context) {
        // The calendar row takes the device's default zone at creation time, while each event sets
        // its own zone in addCalendarEvent.
        TimeZone timeZone = TimeZone.getDefault();

        ContentValues value = new ContentValues();
        value.put(CalendarContract.Calendars.NAME, appName);
        value.put(CalendarContract.Calendars.ACCOUNT_NAME, accountName);
        value.put(CalendarContract.Calendars.ACCOUNT_TYPE, accountType);
        value.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, calendarName);

        value.put(CalendarContract.Calendars.VISIBLE, 1);

        value.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF738359);
        // Owner access level lets this app write events into the calendar it creates.
        value.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);

        value.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        value.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, timeZone.getID());

        value.put(CalendarContract.Calendars.OWNER_ACCOUNT, accountName);

        value.put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 0);

        Uri calendarUri = Uri.parse(calendarsUri);
        // The provider accepts inserts into the calendars table only from a sync adapter, so the
        // URI marks the caller as one and names the owning account. These account values must
        // match the ones put into the ContentValues above.
        calendarUri = calendarUri.buildUpon()
                .appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, accountName)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, accountType).build();

        Uri result = context.getContentResolver().insert(calendarUri, value);

        // parseId reads the numeric last path segment of the returned row URI. A null result means
        // no row was created and is reported as -1.
        return result == null ? -1 : ContentUris.parseId(result);
    }

    /**
     * 查找日历添加的记录的id
     */
    private static int queryCalendarId(Context context) {

        ContentResolver contentResolver = context.getContentResolver();
        Uri calendarUri = CalendarContract.Calendars.CONTENT_URI;

        // The three conditions match the account name, type and owner that insertCalendar writes,
        // so a calendar created by this class is found again on later runs.
        String selection = "((account_name = ?) AND (account_type = ?) AND (ownerAccount = ?))";
        String[] selectionArgs = new String[]{accountName, accountType, accountName};
        Cursor cursor = contentResolver.query(calendarUri, calendarProjection, selection, selectionArgs, null);
        int cId = -1;

        if (cursor == null) {
            if (cursor != null) {
                cursor.close();
            }

            return -1;
        }

        try {
            int count = cursor.getCount();

            if (count > 0) {
                // No sort order is given, so when several calendars match, the last row in the
                // provider's default order is used; column 0 is its _id.
                cursor.moveToLast();
                return cursor.getInt(0);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Reached only when the query matched no rows.
        return cId;
    }

    /**
     * 插入日历表的外层操作
     */
    private static int obtainCalendarId(Context context) {
        // A negative id means no matching calendar exists. One is created and then looked up
        // again, instead of using the id that insertCalendar returned. Example: on a first run the
        // query gives -1, the insert succeeds, and the second query returns the new calendar's
        // _id.
        int calendarId = queryCalendarId(context);
        if (calendarId < 0) {
            long cid = insertCalendar(context);

            if (cid >= 0) {
                calendarId = queryCalendarId(context);
            } else {

                calendarId = -1;
            }
        }

        return calendarId;
    }

    public long getEventId() {
        return eventId;
    }

    /**
     * 删除日历表事件
     */
    public void deleteEvent(long id) {
        // The events table is queried and the cursor closed straight away. The method returns
        // without deleting anything when the provider gives a null cursor.
        Cursor eventCursor = context.getContentResolver().query(Uri.parse(eventsUri), null, null, null, null);

        if (eventCursor == null)
            return;
        eventCursor.close();

        Uri uri = Uri.parse(eventsUri);
        // Appending the id narrows the delete to that single event row.
        uri = ContentUris.withAppendedId(uri, id);

        int rows = context.getContentResolver().delete(uri, null, null);


        if (rows == -1)
            AppHelper.showToast(context,"\u5220\u9664\u63d0\u9192\u4e8b\u9879\u5931\u8d25");

    }

    /**
     * 保存提醒记录到数据库
     */
    public void saveReminder(long eventId, int remindTime, String confId) {
        // Each call inserts a new row, so saving twice for one confId leaves two rows.
        // loadReminder then keeps the last row it reads, while updateReminder and deleteReminder
        // act on all of them.
        ContentValues values = new ContentValues();
        values.put("eventId", eventId);
        values.put("remindTime", remindTime);
        values.put("confId", confId);

        EventDbHelper helper = new EventDbHelper(context, "webrtc_db", 1);
        SQLiteDatabase database = helper.getWritableDatabase();
        database.insert("event", null, values);
        // Each method opens its own helper and closes the database when it is done.
        database.close();
    }

    /**
     * 删除数据库记录
     */
    public void deleteReminder(String confId) {
        EventDbHelper helper = new EventDbHelper(context, "webrtc_db");
        SQLiteDatabase database = helper.getWritableDatabase();

        String where = "confId=?";
        String[] whereArgs = new String[]{confId};
        database.delete("event", where, whereArgs);
        database.close();
    }

    /**
     * 添加日历事件及提醒
     */
    public boolean addCalendarEvent(String title, int remindTime, long startTime, long endTime, String location) {
        // This is the only place that returns false, when no calendar id could be found or
        // created; past this point the method returns true.
        int calID = obtainCalendarId(context);
        if (calID < 0) {

            return false;
        }

        ContentValues event = new ContentValues();
        event.put("title", title);
        event.put("calendar_id", calID);
        // DTSTART and DTEND are milliseconds since the epoch in UTC, as the calendar provider
        // expects.
        event.put(CalendarContract.Events.DTSTART, startTime);
        event.put(CalendarContract.Events.DTEND, endTime);
        // HAS_ALARM marks the event as carrying the reminder inserted below.
        event.put(CalendarContract.Events.HAS_ALARM, 1);
        event.put(CalendarContract.Events.EVENT_LOCATION, location);
        // The event zone is fixed to Asia/Shanghai, independent of the device zone stored on the
        // calendar row.
        event.put(CalendarContract.Events.EVENT_TIMEZONE, "Asia/Shanghai");


        Uri pevent = context.getContentResolver().insert(Uri.parse(eventsUri), event);


        // The new event's id is the last segment of the returned URI. It is kept in eventId so
        // getEventId can return it.
        eventId = Long.parseLong(pevent.getLastPathSegment());

        ContentValues values = new ContentValues();
        values.put("event_id", eventId);
        // minutes counts back from DTSTART: with remindTime 15 and a 10:00 start, the alert fires
        // at 09:45. METHOD_ALERT shows it as an on-device alert.
        values.put("minutes", remindTime);
        values.put("method", CalendarContract.Reminders.METHOD_ALERT);
        context.getContentResolver().insert(Uri.parse(remindersUri), values);

        return true;
    }

    public int getRemindTime() {
        return remindTime;
    }

    /**
     *提醒计时间更新
     */
    public void updateReminder(long eventId, int remindTime, String confId) {
        EventDbHelper helper = new EventDbHelper(context, "webrtc_db", 1);
        SQLiteDatabase database = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("eventId", eventId);
        values.put("remindTime", remindTime);

        String where = "confId=?";
        String[] whereArgs = new String[]{confId};
        // Changes eventId and remindTime on every row with this confId. When no such row exists,
        // nothing is inserted.
        database.update("event", values, where, whereArgs);
        database.close();
    }

    /**
     *加载提醒计时
     */
    public void loadReminder(String confId) {
        EventDbHelper helper = new EventDbHelper(context, "webrtc_db");
        SQLiteDatabase database = helper.getReadableDatabase();
        try {
            Cursor cursor = database.query("event", new String[]{"eventId", "remindTime"}, "confId=?", new String[]{confId}, null, null, null);

            // Each row read overwrites both fields, so with several rows for one confId the last
            // one read wins. With no rows, eventId and remindTime keep their earlier values.
            while (cursor.moveToNext()) {
                eventId = cursor.getLong(cursor.getColumnIndex("eventId"));
                remindTime = cursor.getInt(cursor.getColumnIndex("remindTime"));
            }
            cursor.close();
        }
        finally {
            // The finally block closes the database even if the query throws.
            database.close();
        }
    }
}
