/*
 * Checks that a meeting created through MeetingApi is listed among going meetings, can be joined
 * with the SDK, and is then reported by the portal with the joined terminal as a connected
 * non-guest. Before each test a fresh server is started and the host account is signed in. After
 * each test the server is stopped. The JSON body sent to createMeeting carries every field the
 * form sends.
 */
package com.torlatec.webrtcclient.conference;

import static com.torlatec.webrtcclient.Screens.answer;
import static com.torlatec.webrtcclient.TestMyApplication.client;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelmenix.webrtcsdk.CCIWebRTCSdk;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.StandIns;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Portal;
import standin.StandInServer;

/** A meeting created on the portal is a conference the SDK joins; the portal lists who joined. */
@RunWith(RobolectricTestRunner.class)
public class MeetingApiTest {
    private StandInServer server;
    private MyApplication app;

    @Before
    public void startServer() throws Exception {
        app = MyApplication.getInstance();
        server = StandIns.start(app);
        // The session has to exist before the test runs, because each MeetingApi call in the test
        // runs under it.
        StandIns.session(server, "zhangwei", "secret1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void createdMeetingIsJoinedThroughTheSdkAndListedGoingWithItsParticipant() throws Exception {
        // answer turns the callback API into a returned response, so the test reads the created
        // meeting straight from its "data" object.
        JSONObject meeting = answer(cb -> MeetingApi.createMeeting(newMeeting(), cb)).getJSONObject("data");
        String id = meeting.getString("id");
        // The SDK dials "<number>@<domain>" with the meeting's PIN and a display name. The test
        // needs connect to return 0 before it goes on.
        assertEquals(0, client(new CCIWebRTCSdk(app)).connect(meeting.getString("number") + "@" + Portal.DOMAIN, meeting.getString("pin"), "Alice"));

        // The meeting just created must be the only going one, matched by id.
        JSONArray going = answer(MeetingApi::getGoingMeetings).getJSONArray("data");
        assertEquals(1, going.length());
        assertEquals(id, going.getJSONObject(0).getString("id"));

        JSONObject alice = null;
        // The poll runs for up to ten seconds, because the terminal may show up on the portal only
        // after connect has returned. The loop stops as soon as a terminal with the display name
        // given to connect is found.
        for (long deadline = System.currentTimeMillis() + 10000; alice == null && System.currentTimeMillis() < deadline; ) {
            JSONArray terminals = answer(cb -> MeetingApi.queryMeetStatusById(id, cb)).getJSONObject("data").getJSONArray("terminals");
            for (int i = 0; i < terminals.length(); i++) {
                // A non-matching entry keeps the earlier match, so a later terminal in the same
                // array cannot reset the result to null.
                alice = terminals.getJSONObject(i).getString("name").equals("Alice") ? terminals.getJSONObject(i) : alice;
            }
        }
        assertTrue("Alice is no terminal", alice != null);
        assertEquals("connected", alice.getString("status"));
        // The SDK joined with the value in "pin", which equals the host PIN here and not the guest
        // PIN, so the terminal must not be marked as a guest.
        assertEquals(false, alice.getBoolean("guest"));
    }

    /** NewMeetingActivity's body: immediate, host PIN 1234, guest PIN 5678. */
    private static JSONObject newMeeting() {
        try {
            JSONObject self = new JSONObject().put("name", "张伟").put("id", "u1").put("phone", "13800000001")
                    .put("email", "zhangwei@example.com").put("address", "").put("guest", false);
            return new JSONObject().put("name", "周会").put("agenda", "进度\r\n计划").put("title", "周会").put("duration", 30)
                    .put("number", "").put("mcpin", "1234").put("pin", "1234").put("guestPin", "5678").put("guestEnabled", true)
                    .put("notifiedMode", new JSONArray().put("email").put("message").put("IM").put("wechat"))
                    .put("type", "immediate").put("startTime", "").put("id", "").put("participants", new JSONArray().put(self))
                    .put("record", false).put("confRooms", new JSONArray()).put("rooms", "");
        } catch (org.json.JSONException e) {
            // A JSONException is turned into an AssertionError, so the helper needs no throws
            // clause and a bad body fails the test at once.
            throw new AssertionError(e);
        }
    }
}
