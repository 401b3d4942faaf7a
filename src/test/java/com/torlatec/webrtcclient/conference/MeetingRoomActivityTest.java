/*
 * Runs the meeting-room screen end to end under Robolectric. The test signs in, then opens the
 * room screen from the index popup. A call with no room chosen should fail. Next it picks a room
 * and a contact on their picker screens, passing each picker's result back by hand. Last it calls,
 * hangs up, and hangs up again on the now idle terminal. Each step waits with waitFor for the view
 * or toast it should produce before it asserts.
 */
package com.torlatec.webrtcclient.conference;

import static com.torlatec.webrtcclient.Screens.open;
import static com.torlatec.webrtcclient.Screens.text;
import static com.torlatec.webrtcclient.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.Screens;
import com.torlatec.webrtcclient.StandIns;
import com.torlatec.webrtcclient.contact.ChooseFromContactActivity;
import com.torlatec.webrtcclient.login.IndexActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Job 22: a meeting-room terminal called into a colleague's room. */
@RunWith(RobolectricTestRunner.class)
public class MeetingRoomActivityTest {
    private StandInServer server;
    private MyApplication app;

    @Before
    public void signIn() throws Exception {
        app = MyApplication.getInstance();
        server = StandIns.start(app);
        server.portal().account("zhangwei", "secret1", Long.MAX_VALUE);
        // Sign-in counts as finished once the application's user id reads "u1".
        Screens.signIn("zhangwei", "secret1", () -> "u1".equals(app.getUserInfo().getUserId()));
        // Clears the activities started during sign-in, so later getNextStartedActivity calls
        // return only intents this test causes.
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void stopServer() {
        // Stops the server after each test so the next @Before starts a fresh one.
        server.stop();
    }

    @Test
    public void roomTerminalIsCalledToTheChosenContactAndHungUp() throws Exception {
        Activity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        index.findViewById(R.id.more_button).performClick();
        // The meeting-room entry sits in the popup that the more button opens, so it is reached
        // through the application's latest popup window.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.meeting_room_relative).performClick();
        Activity room = open(shadowOf(index).getNextStartedActivity());

        // Without a room the portal finds no terminal to call.
        room.findViewById(R.id.call_button).performClick();
        waitFor(() -> "终端不存在".equals(ShadowToast.getTextOfLatestToast()));

        room.findViewById(R.id.room_image).performClick();
        // Robolectric does not launch a started activity, so the intent is opened here and the
        // picker's result is handed back with receiveResult.
        Intent pickRoom = shadowOf(room).getNextStartedActivity();
        Activity rooms = open(pickRoom);
        ListView roomList = rooms.findViewById(R.id.meetingroom_list);
        // The server lists two rooms; clicking position 1 picks the second, whose name must then
        // fill the room field.
        waitFor(() -> roomList.getAdapter().getCount() == 2);
        shadowOf(roomList).performItemClick(1);
        shadowOf(room).receiveResult(pickRoom, shadowOf(rooms).getResultCode(), shadowOf(rooms).getResultIntent());
        assertEquals("二号会议室终端", text(room, R.id.meeting_room_edit));

        room.findViewById(R.id.contact_image).performClick();
        Intent pickContact = shadowOf(room).getNextStartedActivity();
        Activity contacts = open(pickContact);
        ListView contactList = contacts.findViewById(R.id.contact_company_list);
        // Waits for all ten contacts; position 0 is the one whose address must appear in the name
        // field.
        waitFor(() -> contactList.getAdapter().getCount() == 10);
        shadowOf(contactList).performItemClick(0);
        shadowOf(room).receiveResult(pickContact, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        assertEquals(ChooseFromContactActivity.class.getName(), pickContact.getComponent().getClassName());
        assertEquals("alice@example.com", text(room, R.id.meeting_name_edit));

        room.findViewById(R.id.call_button).performClick();
        // The hangup panel turning visible marks the call as placed.
        waitFor(() -> room.findViewById(R.id.hangup_relative).getVisibility() == View.VISIBLE);
        assertEquals("正在呼叫", ShadowToast.getTextOfLatestToast());
        // A duration starting "00:00:0" means the call timer is running and still under ten
        // seconds.
        waitFor(() -> text(room, R.id.duration_text).startsWith("00:00:0"));
        assertEquals(View.GONE, room.findViewById(R.id.enter_relative).getVisibility());

        room.findViewById(R.id.hangup_button).performClick();
        // After the hangup the enter panel comes back, and a second hangup on the idle terminal
        // must raise the not-in-a-call toast.
        waitFor(() -> room.findViewById(R.id.enter_relative).getVisibility() == View.VISIBLE);
        room.findViewById(R.id.hangup_button).performClick();
        waitFor(() -> "终端未在通话中".equals(ShadowToast.getTextOfLatestToast()));
    }
}
