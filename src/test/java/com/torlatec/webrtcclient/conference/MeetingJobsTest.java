/*
 * Drives the meeting screens under Robolectric against a local portal server. It covers the going
 * and ready lists, control access for a guest, paged history with read marks, creating meetings
 * from the popup and the begin menu, PIN and recording checks, picking attendees, editing and
 * cancelling from the detail screen, and calendar reminders. Most tests first create meetings
 * directly through MeetingApi under one account, then sign the host in and reach the screens from
 * IndexActivity. Helpers fake the running-task list, wait for pending requests, and read rows back
 * from an in-memory calendar provider and the app's local database, so the assertions can compare
 * them with the portal's data.
 */
package com.torlatec.webrtcclient.conference;

import static com.torlatec.webrtcclient.Screens.answer;
import static com.torlatec.webrtcclient.Screens.clickPositive;
import static com.torlatec.webrtcclient.Screens.enterInDialog;
import static com.torlatec.webrtcclient.Screens.open;
import static com.torlatec.webrtcclient.Screens.started;
import static com.torlatec.webrtcclient.Screens.text;
import static com.torlatec.webrtcclient.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.Screens;
import com.torlatec.webrtcclient.StandIns;
import com.torlatec.webrtcclient.login.IndexActivity;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Portal;
import standin.StandInServer;

/** A signed-in user's meeting jobs: lists, history, detail, create/edit and the calendar reminder. */
@RunWith(RobolectricTestRunner.class)
public class MeetingJobsTest {
    private StandInServer server;
    private MyApplication app;
    /**
     * This is the counter settle polls until it reaches zero, so a test can wait for the app's own
     * requests before it acts again.
     */
    private AtomicInteger pending;

    @Before
    public void startServer() throws Exception {
        app = MyApplication.getInstance();
        server = StandIns.start(app);
        // Only the host account exists at first. Tests that need a second account add it
        // themselves before creating meetings as that account.
        server.portal().account("zhangwei", "secret1", Long.MAX_VALUE);
        pending = Screens.pendingRequests();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void myMeetingsListsTheGoingMeetingWhoseAttendJoinsItInTheVideoScreen() throws Exception {
        // The meeting is created before sign-in, so the list's first load already has it.
        JSONObject meeting = create("zhangwei", body("周会", "immediate", ""));
        IndexActivity index = signIn();

        ListView list = index.findViewById(R.id.mymeeting_list);
        // The list fills asynchronously after sign-in. The wait needs it both visible and holding
        // exactly one row.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        // The row's title view shows the meeting name.
        assertEquals("周会", ((TextView) row.findViewById(R.id.condetail_title_text)).getText().toString());

        // Camera and audio permissions are granted before the click that is expected to start
        // VideoActivity.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        row.findViewById(R.id.attend_meeting_btn).performClick();
        Intent video = started(index, VideoActivity.class);
        // Attending sets the session key to the meeting's number. The conference extra carries the
        // meeting id in its title field, not the name.
        assertEquals(meeting.getString("number"), app.getSessionKey());
        assertEquals(meeting.getString("id"), ((Conference) video.getSerializableExtra(VideoActivity.EXTRA_CONFERENCE_BEAN)).getTitle());
    }

    @Test
    public void aReadyMeetingIsStartedEarlyAndAGuestReachesControlOnlyWithTheControlPin() throws Exception {
        server.portal().account("lina", "secret2", Long.MAX_VALUE);
        // A common meeting due in one hour is created, then backdated on the portal by 120000 ms
        // before the list loads. Its row is later expected to show the ready controls.
        JSONObject ready = create("zhangwei", body("评审", "common", inMinutes(60)));
        server.meetings().backdate(ready.getString("id"), 120000);
        // The second account creates this meeting with control PIN 4321 and lists the host (user
        // id u1) as a guest. The host therefore sees it, but reaches its control screen only with
        // 4321.
        JSONObject guestOf = create("lina", body("周会", "immediate", "").put("mcpin", "4321").put("pin", "4321")
                .put("participants", new JSONArray().put(new JSONObject().put("id", "u1").put("guest", true))));
        IndexActivity index = signIn();
        ListView list = index.findViewById(R.id.mymeeting_list);
        // Two rows are expected: the host's ready meeting and the going meeting where the host is
        // a guest. Their order is not fixed, so rows are located by id with row().
        waitFor(() -> list.getAdapter().getCount() == 2);

        View going = list.getAdapter().getView(row(list, guestOf), null, list);
        going.findViewById(R.id.meeting_control_btn).performClick();
        // A wrong control PIN must show the error toast and start no activity.
        enterInDialog("1111");
        assertEquals(app.getString(R.string.str_input_mcpin_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(index).getNextStartedActivity());
        going.findViewById(R.id.meeting_control_btn).performClick();
        // The right control PIN opens MeetingControlActivity for that meeting. As with the video
        // screen, the id travels in the conference's title.
        enterInDialog("4321");
        Intent control = shadowOf(index).getNextStartedActivity();
        assertEquals(MeetingControlActivity.class.getName(), control.getComponent().getClassName());
        assertEquals(guestOf.getString("id"), ((Conference) control.getSerializableExtra(MeetingControlActivity.EXTRA_CONFERENCE_BEAN)).getTitle());

        View readyRow = list.getAdapter().getView(row(list, ready), null, list);
        // The ready row shows its ready block, which holds the start button.
        assertEquals(View.VISIBLE, readyRow.findViewById(R.id.ready_relative).getVisibility());
        readyRow.findViewById(R.id.start_button).performClick();
        // Starting early asks for confirmation. The portal call runs only after the positive
        // button.
        clickPositive();
        waitFor(() -> "会议已开始".equals(ShadowToast.getTextOfLatestToast()));
        // The row index is looked up again on each poll, because a refresh may reorder the two
        // meetings.
        waitFor(() -> ((Conference) list.getAdapter().getItem(row(list, ready))).getStatus() == Conference.ConferenceStatus.going);
    }

    @Test
    public void historyShowsTenEndedMeetingsAPageAndARowOpensItsDetailWhichMarksItRead() throws Exception {
        server.portal().account("lina", "secret2", Long.MAX_VALUE);
        // Ten ended meetings fill exactly one page of history.
        for (int i = 1; i <= 10; i++) {
            end(create("zhangwei", body("例会" + i, "immediate", "")));
        }
        // An eleventh meeting, created by the second account with the host as guest, is ended
        // last. It heads the history list and starts unread.
        JSONObject unread = create("lina", body("评审", "immediate", "")
                .put("participants", new JSONArray().put(new JSONObject().put("id", "u1").put("guest", true))));
        end(unread);
        IndexActivity index = signIn();
        // The history list is the second child fragment of the conference fragment found by
        // MEETING_TAG.
        MeetingHistoryFragment history = (MeetingHistoryFragment) ((ConferenceFragment) index.getSupportFragmentManager()
                .findFragmentByTag(IndexActivity.MEETING_TAG)).getChildFragmentManager().getFragments().get(1);
        ListView list = history.getView().findViewById(R.id.mymeeting_list);
        // Only one page of ten loads at first, although eleven ended meetings exist.
        waitFor(() -> list.getAdapter().getCount() == 10);

        View first = list.getAdapter().getView(0, null, list);
        assertEquals("评审", ((TextView) first.findViewById(R.id.condetail_title_text)).getText().toString());
        // An unread meeting shows its dot.
        assertEquals(View.VISIBLE, first.findViewById(R.id.circle_img).getVisibility());
        list.setSelection(9);
        shadowOf(Looper.getMainLooper()).idle();
        // Selecting the last row and then pulling up asks for the next page.
        pullUp(history.getView().findViewById(R.id.mysmartrefreshlayout));
        waitFor(() -> list.getAdapter().getCount() == 11);
        // The eleventh row is the oldest meeting. Conference keeps the meeting name in location
        // and the id in title.
        assertEquals("例会1", ((Conference) list.getAdapter().getItem(10)).getLocation());

        // Opening the unread row's detail and coming back must clear its dot and mark it read on
        // the portal.
        list.performItemClick(first, 0, 0);
        Intent detail = shadowOf(index).getNextStartedActivity();
        assertEquals(ConferenceDetailActivity.class.getName(), detail.getComponent().getClassName());
        ConferenceDetailActivity screen = Robolectric.buildActivity(ConferenceDetailActivity.class, detail).setup().get();
        assertEquals("评审", ((TextView) screen.findViewById(R.id.meeting_title_text)).getText().toString());
        screen.onBackPressed();
        // Robolectric does not pass the result back on its own, so the detail screen's result code
        // and intent are handed to the index screen by hand.
        shadowOf(index).receiveResult(detail, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.circle_img).getVisibility());
        app.getUserInfo().setToken(server.portal().login("zhangwei", "secret1"));
        // historyRead is polled because the portal may record the read mark only after the detail
        // screen's request completes.
        waitFor(() -> historyRead(unread));
    }

    @Test
    public void aScheduledAndAnInstantMeetingAreCreatedFromThePopupAndTheBeginMenuAndTheInstantOneIsJoined() throws Exception {
        IndexActivity index = signIn();
        ListView empty = index.findViewById(R.id.mymeeting_no_data_list);
        // With no meetings, the empty-state list is shown. Its first row holds the image that
        // opens the popup menu.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);

        empty.getAdapter().getView(0, null, empty).findViewById(R.id.nomeetimg2).performClick();
        // The popup entry is picked by its label, and the NewMeetingActivity it starts is opened.
        NewMeetingActivity scheduled = (NewMeetingActivity) fromPopup(index, "Schedule a meeting");
        // The scheduled form's header reads as creating a common meeting.
        assertEquals(app.getString(R.string.str_create_common_meet), ((TextView) scheduled.findViewById(R.id.type_text)).getText().toString());
        ((EditText) scheduled.findViewById(R.id.meeting_title_edit)).setText("项目评审");
        ((EditText) scheduled.findViewById(R.id.dialog_edit)).setText("1234");
        ((EditText) scheduled.findViewById(R.id.guestPin_edit)).setText("5678");
        // The expected start is about thirty minutes from now. It is checked below to within five
        // seconds.
        long start = System.currentTimeMillis() + 30 * 60000;
        scheduled.findViewById(R.id.new_meeting_ok_text).performClick();
        waitFor(scheduled::isFinishing);
        assertEquals("会议创建成功", ShadowToast.getTextOfLatestToast());
        // The finished form is destroyed by hand, because Robolectric does not run that lifecycle
        // step after finish.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(scheduled);
        JSONObject common = answer(MeetingApi::getReadyMeetings).getJSONArray("data").getJSONObject(0);
        // Title and PINs are the values typed. The type and a 90-minute duration come from the
        // scheduled form, not from the input.
        assertEquals("项目评审/common/1234/5678/90", common.getString("name") + "/" + common.getString("type") + "/"
                + common.getString("pin") + "/" + common.getString("guestPin") + "/" + common.getInt("duration"));
        assertTrue(Math.abs(common.getLong("startTime") - start) < 5000);
        // The portal lists the creator as the first participant and not as a guest.
        JSONObject host = common.getJSONArray("participants").getJSONObject(0);
        assertEquals("u1", host.getString("id"));
        assertFalse(host.getBoolean("guest"));

        index.findViewById(R.id.begin_new_relative).performClick();
        NewMeetingActivity instant = (NewMeetingActivity) open(shadowOf(index).getNextStartedActivity());
        // The instant form prefills a title from the user's display name and hides the start-time
        // row.
        assertEquals("张伟's meeting", ((EditText) instant.findViewById(R.id.meeting_title_edit)).getText().toString());
        assertEquals(View.GONE, instant.findViewById(R.id.starttime_item_relative).getVisibility());
        // The new-meeting screen is made the top task before OK, so the code that reads the task
        // list sees it in front.
        onTop(index, instant);
        instant.findViewById(R.id.new_meeting_ok_text).performClick();
        // After creation a support AlertDialog must be showing. Its positive button joins the
        // meeting.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        JSONObject going = answer(MeetingApi::getGoingMeetings).getJSONArray("data").getJSONObject(0);
        assertEquals("张伟's meeting/immediate", going.getString("name") + "/" + going.getString("type"));
        // "Join now": only the new-meeting screen opens the video screen.
        clickPositive();
        // After joining, whichever of the two screens is still alive is the top task.
        onTop(index, instant.isFinishing() ? index : instant);
        Intent video = started(instant, VideoActivity.class);
        assertEquals(going.getString("id"), ((Conference) video.getSerializableExtra(VideoActivity.EXTRA_CONFERENCE_BEAN)).getTitle());
        assertEquals(going.getString("number"), app.getSessionKey());
        assertTrue(instant.isFinishing());
        // The index screen itself starts nothing. Only the new-meeting screen opens the video
        // screen.
        assertNull(shadowOf(index).getNextStartedActivity());
    }

    @Test
    public void pinsMustHaveFourCharactersAndRecordingNeedsThePortalsPermissionAndStorage() throws Exception {
        IndexActivity index = signIn();
        // Model 3 with an empty attendee list opens the form the same way the attendee test does.
        Intent intent = new Intent(index, NewMeetingActivity.class).putExtra(NewMeetingActivity.MEETING_MODEL_EXTRA, 3)
                .putExtra(NewMeetingActivity.PERSON_LIST_EXTRA, new java.util.ArrayList<>()).putExtra(NewMeetingActivity.BACK_TEXT_EXTRA, "会议");
        NewMeetingActivity screen = Robolectric.buildActivity(NewMeetingActivity.class, intent).setup().get();
        EditText guestPin = screen.findViewById(R.id.guestPin_edit);
        EditText hostPin = screen.findViewById(R.id.dialog_edit);
        View ok = screen.findViewById(R.id.new_meeting_ok_text);
        guestPin.setText("12");
        ok.performClick();
        // A two-character guest PIN is refused with its own toast.
        assertEquals(app.getString(R.string.str_pin_length), ShadowToast.getTextOfLatestToast());
        guestPin.setText("5678");
        hostPin.setText("12345");
        ok.performClick();
        // A five-character host PIN is refused with a different toast. Both checks need exactly
        // four characters.
        assertEquals(app.getString(R.string.str_mcpin_length), ShadowToast.getTextOfLatestToast());
        // The host PIN is cleared. The portal must then assign one, since a four-digit pin is
        // expected at the end.
        hostPin.setText("");

        // Automatic recording: 510 without the permission, 509 once the storage is used up.
        Portal.User user = server.portal().account("zhangwei", "secret1", Long.MAX_VALUE);
        // The recording toggle asks the portal. The test changes the returned user record's
        // mayRecord and recordQuota between clicks to drive each outcome.
        View record = screen.findViewById(R.id.automatic_recording_btn);
        user.mayRecord = false;
        record.performClick();
        waitFor(() -> app.getString(R.string.str_record_permission_error).equals(ShadowToast.getTextOfLatestToast()));
        user.mayRecord = true;
        long quota = user.recordQuota;
        user.recordQuota = 0;
        record.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        android.support.v7.app.AlertDialog full = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The storage-full dialog is the support AlertDialog whose negative button reads as
        // dialing.
        assertEquals(app.getString(R.string.str_dial), full.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        full.dismiss();
        // The quota is restored before the third click, so this attempt succeeds and turns
        // recording on.
        user.recordQuota = quota;
        record.performClick();
        // settle waits until no request is pending, so the recording check has finished before OK
        // sends the meeting.
        settle();
        ok.performClick();
        waitFor(screen::isFinishing);
        JSONObject meeting = answer(MeetingApi::getReadyMeetings).getJSONArray("data").getJSONObject(0);
        assertTrue(meeting.getBoolean("record"));
        assertEquals("5678", meeting.getString("guestPin"));
        // The empty host PIN came back as four digits.
        assertTrue(meeting.getString("pin").matches("\\d{4}"));
    }

    @Test
    public void aColleaguePickedThroughTheSearchIsListedAndInvitedAsAGuestAndSeesTheMeeting() throws Exception {
        server.portal().account("wangfang", "secret2", Long.MAX_VALUE);
        IndexActivity index = signIn();
        NewMeetingActivity screen = (NewMeetingActivity) open(new Intent(index, NewMeetingActivity.class).putExtra(NewMeetingActivity.MEETING_MODEL_EXTRA, 3)
                .putExtra(NewMeetingActivity.PERSON_LIST_EXTRA, new java.util.ArrayList<>()).putExtra(NewMeetingActivity.BACK_TEXT_EXTRA, "会议"));
        // Adding attendees opens a picker, the picker's search opens a search screen, and each
        // result is passed back by hand: search to picker, then picker to form.
        screen.findViewById(R.id.add_attenders_viewgroup).performClick();
        Intent pickerIntent = shadowOf(screen).getNextStartedActivity();
        Activity picker = open(pickerIntent);
        picker.findViewById(R.id.search_linear).performClick();
        Intent searchIntent = shadowOf(picker).getNextStartedActivity();
        Activity search = open(searchIntent);
        ListView rows = search.findViewById(R.id.result_lv);
        ((EditText) search.findViewById(R.id.search_edit)).setText("王芳");
        // Typing the colleague's name narrows the search to one match.
        waitFor(() -> rows.getAdapter().getCount() == 1);
        shadowOf(rows).performItemClick(0);
        shadowOf(picker).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        picker.findViewById(R.id.ok_text).performClick();
        shadowOf(screen).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ListView attendees = screen.findViewById(R.id.attender_listview);
        // The picked colleague becomes the form's first attendee row.
        assertEquals("王芳", text(attendees.getAdapter().getView(0, null, attendees), R.id.name_text));

        screen.findViewById(R.id.new_meeting_ok_text).performClick();
        waitFor(screen::isFinishing);
        // The colleague is signed in, so getReadyMeetings returns the colleague's view of the
        // meeting.
        app.getUserInfo().setToken(server.portal().login("wangfang", "secret2"));
        JSONObject guest = answer(MeetingApi::getReadyMeetings).getJSONArray("data").getJSONObject(0).getJSONArray("participants").getJSONObject(0);
        // The colleague was invited as user u3 with guest set to true.
        assertEquals("u3/true", guest.getString("id") + "/" + guest.getBoolean("guest"));
    }

    @Test
    public void aHostsReadyMeetingsDetailShowsItOffersTheReminderIsEditedAndIsCancelledOnThePortal() throws Exception {
        // At twenty past midnight: the list shows 00:20, not 24:20.
        String atTwentyPast = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L)) + " 00:20:00";
        // The start is tomorrow at 00:20, so the list's time formatting is tested past midnight.
        JSONObject ready = create("zhangwei", body("评审", "common", atTwentyPast));
        IndexActivity index = signIn();
        ListView list = index.findViewById(R.id.mymeeting_list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // Only the ending is checked, because the date part depends on the day the test runs.
        assertTrue(text(list.getAdapter().getView(0, null, list), R.id.meeting_begintime_text).endsWith(" 00:20"));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ConferenceDetailActivity detail = (ConferenceDetailActivity) open(shadowOf(index).getNextStartedActivity());
        assertEquals("评审", text(detail, R.id.meeting_title_text));
        // The detail shows the duration of 30 from body() as minutes.
        assertEquals("30分钟", text(detail, R.id.duration_text));
        assertEquals(ready.getString("number"), text(detail, R.id.vmr_number_text));
        assertEquals("5678", text(detail, R.id.guestpin_text));
        assertEquals("1234", text(detail, R.id.pin_text));
        assertEquals("张伟", text(detail, R.id.name_creater_text));
        // A ready meeting viewed by its host shows the cancel button.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.cancel_meeting_button).getVisibility());

        // Calendar permissions are granted, so the reminder link is expected to open
        // RemindActivity rather than a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        detail.findViewById(R.id.calendar_linear).performClick();
        Intent remind = shadowOf(detail).getNextStartedActivity();
        assertEquals(RemindActivity.class.getName(), remind.getComponent().getClassName());

        detail.findViewById(R.id.edit_text).performClick();
        Intent editIntent = shadowOf(detail).getNextStartedActivity();
        NewMeetingActivity edit = (NewMeetingActivity) open(editIntent);
        // Editing reuses NewMeetingActivity in modify mode, prefilled with the meeting's host PIN.
        assertEquals(app.getString(R.string.str_modify_meeting), text(edit, R.id.type_text));
        assertEquals("1234", text(edit, R.id.dialog_edit));
        ((EditText) edit.findViewById(R.id.meeting_title_edit)).setText("方案评审");
        edit.findViewById(R.id.new_meeting_ok_text).performClick();
        waitFor(edit::isFinishing);
        // The edit result is handed back so the detail screen shows the new title. The portal is
        // then checked for the same change.
        shadowOf(detail).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("方案评审", text(detail, R.id.meeting_title_text));
        assertEquals("方案评审", answer(MeetingApi::getReadyMeetings).getJSONArray("data").getJSONObject(0).getString("name"));

        detail.findViewById(R.id.cancel_meeting_button).performClick();
        // Cancelling asks for confirmation before the portal call.
        clickPositive();
        waitFor(detail::isFinishing);
        assertEquals("会议已取消", ShadowToast.getTextOfLatestToast());
        assertEquals(0, answer(MeetingApi::getReadyMeetings).getJSONArray("data").length());
        // The detail screen finishes with RESULT_MEETING_CHANGED, which tells its caller the data
        // changed.
        assertEquals(ConferenceDetailActivity.RESULT_MEETING_CHANGED, shadowOf(detail).getResultCode());
    }

    @Test
    public void aGoingMeetingsDetailShowsTheWholeAgendaAndJoinsItAndAnEndedOneIsStartedAgain() throws Exception {
        // The agenda has five lines separated by CRLF.
        JSONObject going = create("zhangwei", body("周会", "immediate", "").put("agenda", "一\r\n二\r\n三\r\n四\r\n五"));
        JSONObject ended = create("zhangwei", body("例会", "immediate", ""));
        end(ended);
        IndexActivity index = signIn();
        ListView list = index.findViewById(R.id.mymeeting_list);
        // Only the going meeting is in this list. The ended one appears under history.
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ConferenceDetailActivity detail = (ConferenceDetailActivity) open(shadowOf(index).getNextStartedActivity());

        detail.findViewById(R.id.agenda_group).performClick();
        Intent agenda = shadowOf(detail).getNextStartedActivity();
        assertEquals(AgendaDetailActivity.class.getName(), agenda.getComponent().getClassName());
        // The agenda screen gets all five lines with each "\r\n" turned into "\n".
        assertEquals("一\n二\n三\n四\n五", agenda.getStringExtra(AgendaDetailActivity.agendaContentKey));

        detail.findViewById(R.id.join_meeting_button).performClick();
        Intent video = started(detail, VideoActivity.class);
        // Joining from the detail screen sets the session key and extras the same way attending
        // from the list does.
        assertEquals(going.getString("number"), app.getSessionKey());
        assertEquals(going.getString("id"), ((Conference) video.getSerializableExtra(VideoActivity.EXTRA_CONFERENCE_BEAN)).getTitle());

        MeetingHistoryFragment history = (MeetingHistoryFragment) ((ConferenceFragment) index.getSupportFragmentManager()
                .findFragmentByTag(IndexActivity.MEETING_TAG)).getChildFragmentManager().getFragments().get(1);
        ListView rows = history.getView().findViewById(R.id.mymeeting_list);
        waitFor(() -> rows.getAdapter().getCount() == 1);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        ConferenceDetailActivity endedDetail = (ConferenceDetailActivity) open(shadowOf(index).getNextStartedActivity());
        // An ended meeting hides the going-meeting section and offers rescheduling.
        assertEquals(View.GONE, endedDetail.findViewById(R.id.goingmeeting_relative).getVisibility());
        endedDetail.findViewById(R.id.reschedule_meeting_button).performClick();
        NewMeetingActivity again = (NewMeetingActivity) open(shadowOf(endedDetail).getNextStartedActivity());
        assertEquals(app.getString(R.string.str_initiate_meeting_again), text(again, R.id.type_text));
        // Rescheduling opens the form in "initiate again" mode with the old name prefilled.
        assertEquals("例会", text(again, R.id.meeting_title_edit));
    }

    @Test
    public void aReminderFromTheListWritesTheCalendarEventAndTheLocalRowAndRemovingItDeletesBoth() throws Exception {
        // The in-memory calendar provider is registered under the calendar authority, so the app's
        // calendar reads and writes go to it.
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        JSONObject ready = create("zhangwei", body("评审", "common", inMinutes(120)));
        IndexActivity index = signIn();
        ListView list = index.findViewById(R.id.mymeeting_list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        // Before any reminder exists, the row's calendar link reads as adding one.
        assertEquals(app.getString(R.string.str_calendar_add), ((TextView) row.findViewById(R.id.calendar_text)).getText().toString());

        row.findViewById(R.id.calendar_linear).performClick();
        RemindActivity remind = (RemindActivity) open(shadowOf(index).getNextStartedActivity());
        // Fifteen minutes before is chosen. Save finishes the screen with REQUEST_CODE as its
        // result code.
        remind.findViewById(R.id.fifteen_button).performClick();
        remind.findViewById(R.id.save_button).performClick();
        assertTrue(remind.isFinishing());
        assertEquals(RemindActivity.REQUEST_CODE, shadowOf(remind).getResultCode());
        String[] event = row(Uri.parse("content://com.android.calendar/events"), "_id", "title", "dtstart", "dtend", "hasAlarm");
        assertEquals("评审", event[1]);
        // The event starts at the meeting's start time and lasts its 30 minutes, with hasAlarm 1.
        // A start S gives "S/S+1800000/1".
        assertEquals(ready.getLong("startTime") + "/" + (ready.getLong("startTime") + 30 * 60000) + "/1", event[2] + "/" + event[3] + "/" + event[4]);
        // The single reminder row points at the new event's _id with 15 minutes.
        assertEquals(event[0] + "/15", String.join("/", row(Uri.parse("content://com.android.calendar/reminders"), "event_id", "minutes")));
        // The app's own "event" table keeps the calendar event id, the remind minutes and the
        // meeting id, so it can find and remove the event later.
        assertEquals(event[0] + "/15/" + ready.getString("id"), String.join("/", localRow()));
        row = list.getAdapter().getView(0, null, list);
        // The row is rebuilt, and with a reminder saved its link reads as modifying it.
        assertEquals(app.getString(R.string.str_calendar_modify), ((TextView) row.findViewById(R.id.calendar_text)).getText().toString());

        row.findViewById(R.id.calendar_linear).performClick();
        remind = (RemindActivity) open(shadowOf(index).getNextStartedActivity());
        // Reopening shows the saved fifteen-minute choice as selected.
        assertEquals(View.VISIBLE, remind.findViewById(R.id.fifteen_img).getVisibility());
        // Choosing no reminder and saving must delete the calendar event, its reminders and the
        // local row.
        remind.findViewById(R.id.null_button).performClick();
        remind.findViewById(R.id.save_button).performClick();
        assertTrue(remind.isFinishing());
        assertNull(row(Uri.parse("content://com.android.calendar/events"), "_id"));
        assertNull(localRow());
    }

    /** Stand-in for the phone's calendar (Robolectric has none); deleting an event deletes its reminders. */
    public static class CalendarProvider extends ContentProvider {
        /**
         * This in-memory database is created in onCreate. Each URI's first path segment names the
         * table.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path makes SQLite keep the database in memory, so every provider instance
            // starts empty.
            db = SQLiteDatabase.create(null);
            // The columns have no types, so SQLite stores whatever values the app writes.
            db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, name, account_name, account_type, calendar_displayName, visible,"
                    + " calendar_color, calendar_access_level, sync_events, calendar_timezone, ownerAccount, canOrganizerRespond)");
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, title, calendar_id, dtstart, dtend, hasAlarm, eventLocation, eventTimezone)");
            db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id, minutes, method)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = db.insertOrThrow(uri.getPathSegments().get(0), null, values);
            return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Only the id at the end of the URI is used, and the selection is not read. Reminders
            // are removed first, and the returned count is the number of events deleted.
            String id = uri.getLastPathSegment();
            db.delete("reminders", "event_id = ?", new String[]{id});
            return db.delete("events", "_id = ?", new String[]{id});
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates go to the named table with the caller's selection.
            return db.update(uri.getPathSegments().get(0), values, selection, args);
        }

        @Override
        public String getType(Uri uri) {
            // The type is a directory type named after the table.
            return "vnd.android.cursor.dir/" + uri.getPathSegments().get(0);
        }
    }

    /**
     * This returns the table's only row with the given columns, or null when the table is empty.
     */
    private String[] row(Uri table, String... columns) {
        try (Cursor cursor = app.getContentResolver().query(table, columns, null, null, null)) {
            return read(cursor);
        }
    }

    /**
     * The app's local database is opened read-only, and its "event" row is read as event id,
     * remind time and meeting id.
     */
    private String[] localRow() {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("webrtc_db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.query("event", new String[]{"eventId", "remindTime", "confId"}, null, null, null, null, null)) {
            return read(cursor);
        }
    }

    /**
     * The read fails if the cursor has more than one row and returns null when it is empty. Every
     * column comes back as text, so a long dtstart becomes its decimal digits.
     */
    private static String[] read(Cursor cursor) {
        assertTrue(cursor.getCount() <= 1);
        if (!cursor.moveToFirst()) {
            return null;
        }
        String[] values = new String[cursor.getColumnCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = cursor.getString(i);
        }
        return values;
    }

    private IndexActivity signIn() throws Exception {
        // The host signs in through the login screen. The wait lasts until the app holds a
        // non-empty user id, and the returned intent is the one the login started.
        Intent next = Screens.signIn("zhangwei", "secret1", () -> !app.getUserInfo().getUserId().isEmpty());
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class, next).setup().get();
        // The main screen must see itself as the top task from the start.
        onTop(index, index);
        return index;
    }

    /** Fakes the task list the main screen reads: this screen on top. */
    private static void onTop(IndexActivity index, Activity screen) {
        // The fake task list has a single entry whose top activity is the given screen.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(screen, screen.getClass());
        shadowOf(index.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(top));
    }

    /** Creates a meeting as that user (its sign-in replaces the session). */
    private JSONObject create(String user, JSONObject body) throws Exception {
        // Only the host account uses the first password. Each other account in these tests uses
        // the second.
        app.getUserInfo().setToken(server.portal().login(user, user.equals("zhangwei") ? "secret1" : "secret2"));
        return answer(cb -> MeetingApi.createMeeting(body, cb)).getJSONObject("data");
    }

    /** NewMeetingActivity's body; the portal adds the user as host. */
    private static JSONObject body(String name, String type, String startTime) {
        try {
            // The defaults are a 30-minute meeting with host PIN 1234, guest PIN 5678, guest
            // access on, recording off and no participants. Callers override the fields they need.
            return new JSONObject().put("name", name).put("agenda", "进度").put("title", name).put("duration", 30)
                .put("number", "").put("mcpin", "1234").put("pin", "1234").put("guestPin", "5678").put("guestEnabled", true)
                .put("notifiedMode", new JSONArray()).put("type", type).put("startTime", startTime).put("id", "")
                .put("participants", new JSONArray()).put("record", false).put("confRooms", new JSONArray()).put("rooms", "");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    private Activity fromPopup(Activity from, String text) throws Exception {
        // The looper runs first so the popup is showing before its content view is read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup menu = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getChildCount(); i++) {
            ViewGroup entry = (ViewGroup) menu.getChildAt(i);
            // Each entry is clicked whose first child's text equals the label. The activity the
            // click starts is then opened.
            if (((TextView) entry.getChildAt(0)).getText().toString().equals(text)) {
                entry.performClick();
            }
        }
        return open(shadowOf(from).getNextStartedActivity());
    }

    private void settle() throws Exception {
        waitFor(() -> pending.get() == 0);
    }

    /** The list's refreshes may overlap and then add the going and the ready meetings in either order. */
    private static int row(ListView list, JSONObject meeting) throws Exception {
        // There is no upper bound, so the meeting must be in the list.
        for (int i = 0; ; i++) {
            if (meeting.getString("id").equals(((Conference) list.getAdapter().getItem(i)).getTitle())) {
                return i;
            }
        }
    }

    private static void end(JSONObject meeting) throws Exception {
        // Ending uses the same start-or-end call as starting, chosen by the end action's string
        // resource.
        answer(cb -> MeetingApi.startOrEndMeeting(R.string.api_end_meeting, meeting.optString("id"), cb));
    }

    private static boolean historyRead(JSONObject meeting) {
        try {
            // This reads the first history page. It returns true only when the first row is this
            // meeting and is marked read.
            JSONArray rows = answer(cb -> MeetingApi.getHistoryMeetings(1, cb)).getJSONObject("data").getJSONArray("rows");
            return rows.getJSONObject(0).getString("id").equals(meeting.getString("id")) && rows.getJSONObject(0).getBoolean("readed");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void pullUp(View layout) {
        // One timestamp is reused for every event in the gesture.
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // The touch starts 10 px above the bottom edge, centred horizontally.
        float y = layout.getHeight() - 10;
        // The gesture is down, a move up by 60 px, a move up by 400 px, then up at 400 px. With a
        // height of 800, y goes 790, 730, 390, 390.
        for (float[] step : new float[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 400},
                {MotionEvent.ACTION_UP, 400}}) {
            MotionEvent event = MotionEvent.obtain(t, t, (int) step[0], x, y - step[1], 0);
            layout.dispatchTouchEvent(event);
            // Each event is recycled after dispatch because obtain takes it from a shared pool.
            event.recycle();
        }
        // The looper runs so the load-more request the drag triggers is sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String inMinutes(int minutes) {
        // The time is formatted as local "yyyy-MM-dd HH:mm:ss". The long multiplier keeps minutes
        // times 60000 from overflowing an int.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + minutes * 60000L));
    }
}
