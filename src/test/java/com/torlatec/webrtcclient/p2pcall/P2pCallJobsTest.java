/*
 * Robolectric tests of one-to-one calls, with peers running in the same process. One path uses
 * cloud-call clients and CallActivity; the other uses registration with the conference server, an
 * SDK client, IncomingCallActivity and P2pVideoActivity. setUp grants camera and audio
 * permissions, and each test signs in through login(). tearDown logs out CloudManager's client,
 * runs pending work and only then stops the server. Screens the app starts by itself are taken
 * from its started intents, built with Robolectric controllers and destroyed by the test after
 * use. Results are checked in the server's call log and in CallHistoryDao.
 */
package com.torlatec.webrtcclient.p2pcall;

import static com.torlatec.webrtcclient.Screens.idle;
import static com.torlatec.webrtcclient.Screens.open;
import static com.torlatec.webrtcclient.Screens.signIn;
import static com.torlatec.webrtcclient.Screens.started;
import static com.torlatec.webrtcclient.Screens.waitFor;
import static com.torlatec.webrtcclient.Screens.waitForValue;
import static com.torlatec.webrtcclient.TestMyApplication.client;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.juphoon.cloud.JCCall;
import com.pelmenix.webrtcsdk.CCIWebRTCSdk;
import com.pelmenix.webrtcsdk.Participant;
import com.juphoon.cloud.JCCallCallback;
import com.juphoon.cloud.JCCallItem;
import com.juphoon.cloud.JCClient;
import com.juphoon.cloud.JCClientCallback;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.StandIns;
import com.torlatec.webrtcclient.commonutils.PermissionConstants;
import com.torlatec.webrtcclient.login.IndexActivity;
import com.torlatec.webrtcclient.p2pcall.juphone.CallActivity;
import com.torlatec.webrtcclient.p2pcall.juphone.a.CallItemUtils;
import com.torlatec.webrtcclient.p2pcall.juphone.a.CloudManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.Portal;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class P2pCallJobsTest {

    private Application app;
    private StandInServer server;

    /** The other user: its own cloud-service client in this process. */
    static class Peer implements JCClientCallback, JCCallCallback {
        final JCClient client;
        final JCCall call;
        /**
         * Call items in the order this peer's client reports them, so index 0 is its first call in
         * the test, 1 the next, and so on.
         */
        final List<JCCallItem> items = new ArrayList<>();
        /**
         * One reason for each call item removed, so its size counts the calls that have ended on
         * this side.
         */
        final List<Integer> removed = new ArrayList<>();

        /**
         * Creates a client and a call object, then logs in; login completes asynchronously, so
         * tests run the looper before this peer calls.
         */
        Peer(Application app, String userId, String name) {
            client = JCClient.create(app, "YOUR_JUPHOON_APP_KEY", this, null);
            client.displayName = name;
            call = JCCall.create(client, null, this);
            client.login(userId, "CLOUD_PASSWORD");
        }

        /**
         * The other callbacks are left empty; only item additions and removals are recorded.
         */
        public void onClientStateChange(int newState, int oldState) {
        }

        public void onLogin(boolean result, int reason) {
        }

        public void onLogout(int reason) {
        }

        public void onCallItemAdd(JCCallItem item) {
            items.add(item);
        }

        public void onCallItemUpdate(JCCallItem item) {
        }

        public void onCallItemRemove(JCCallItem item, int reason, String description) {
            removed.add(reason);
        }

        public void onMessageReceive(String type, String content, JCCallItem item) {
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StandIns.start(app);
        // Granted before any screen opens, in every test.
        shadowOf(app).grantPermissions(PermissionConstants.CAMERA_AUDIO_PERMISSIONS);
    }

    @After
    public void tearDown() {
        // The app's client logs out and queued work runs before the server stops, so the logout is
        // handled while the server still answers.
        CloudManager.getInstance().client.logout();
        idle();
        server.stop();
    }

    /** Bob calls in; the call screen rings, answers, mutes, hangs up; the Calls tab calls Bob back by video. */
    @Test
    public void cloudCallIsAnsweredLoggedAndCalledBack() throws Exception {
        IndexActivity index = login("alice", "alice-pass");
        // The call log keeps the full id cci_u7, while the history row shows u7 and local records
        // are stored under u6.
        Peer bob = new Peer(app, "cci_u7", "Bob Brown");
        // Lets Bob's login finish before he places the call.
        idle();
        // The false flag makes it an audio call, which matches the audio-in layout the ringing
        // screen must show.
        assertTrue(bob.call.call("cci_u6", false));

        // The incoming call makes the app start CallActivity by itself; started(app) takes that
        // intent, and setup runs the screen through its start-up.
        ActivityController<CallActivity> ringingScreen = Robolectric.buildActivity(CallActivity.class,
                started(app)).setup();
        CallActivity ringing = ringingScreen.get();
        assertEquals(View.VISIBLE, ringing.findViewById(R.id.layoutAudioIn).getVisibility());
        ringing.findViewById(R.id.btnAnswerAudioIn).performClick();
        idle();
        JCCallItem bobSide = bob.items.get(0);
        assertEquals(3, bobSide.getState());
        ringing.findViewById(R.id.btnMuteVideoInCall).performClick();
        idle();
        // Muting on the call screen must show on the active call item.
        assertTrue(CallItemUtils.getActiveCallItem().getMute());
        // Without the overlay permission, back asks for it and the call stays on its screen.
        ringing.onBackPressed();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(ringing).getNextStartedActivity().getAction());
        assertFalse(ringing.isFinishing());
        ringing.findViewById(R.id.btnTermVideoInCall).performClick();
        idle();
        assertTrue(ringing.isFinishing());
        // The screen is destroyed by the test, and by then Bob has seen exactly one call item
        // removed.
        ringingScreen.pause().stop().destroy();
        assertEquals(1, bob.removed.size());

        Portal.User alice = server.portal().account("alice", "alice-pass", Long.MAX_VALUE);
        // The call log is written asynchronously, so the test polls until it has an entry and
        // takes the first one.
        JSONObject logged = waitForValue(() -> server.portal().callLog(alice).isEmpty() ? null : server.portal().callLog(alice).get(0));
        assertEquals("income", logged.getString("callType"));
        assertEquals("success", logged.getString("callResult"));
        assertEquals("cci_u7", logged.getString("telphone"));

        index.findViewById(R.id.menu_call_relative).performClick();
        idle();
        ListView history = index.findViewById(R.id.history_list);
        // getView with no recycled view builds the first row, which holds the latest call.
        View row = history.getAdapter().getView(0, null, history);
        assertEquals("Bob Brown", ((TextView) row.findViewById(R.id.name_text)).getText().toString());
        assertEquals("u7", ((TextView) row.findViewById(R.id.address_text)).getText().toString());
        history.performItemClick(row, 0, 0);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.popup_video_call_relative).performClick();

        ActivityController<CallActivity> callingScreen = Robolectric.buildActivity(CallActivity.class,
                shadowOf(index).getNextStartedActivity()).setup();
        CallActivity calling = callingScreen.get();
        idle();
        // Alice's video call back is Bob's second item, and it must carry video.
        JCCallItem incoming = bob.items.get(1);
        assertTrue(incoming.getVideo());
        assertEquals(View.VISIBLE, calling.findViewById(R.id.outcoming_text).getVisibility());
        bob.call.answer(incoming, true);
        idle();
        assertEquals(View.VISIBLE, calling.findViewById(R.id.layoutVideoInCall).getVisibility());
        // Bob answering Carol holds this call: his picture goes, and comes back once when she hangs up.
        ViewGroup large = calling.findViewById(R.id.layoutCall_large);
        assertEquals(1, large.getChildCount());
        Peer carol = new Peer(app, "cci_u8", "Carol");
        // Raised to two before Carol calls, so Bob's client can take a second call while on this
        // one.
        bob.call.maxCallNum = 2;
        idle();
        assertTrue(carol.call.call("cci_u7", false));
        idle();
        bob.call.answer(bob.items.get(2), false);
        idle();
        assertEquals(0, large.getChildCount());
        carol.call.term(carol.items.get(0), 4, null);
        idle();
        assertEquals(1, large.getChildCount());
        // Carol logs out before Bob ends the first call, so no client of hers is left running.
        carol.client.logout();
        bob.call.term(incoming, 4, null);
        idle();
        assertTrue(calling.isFinishing());
        // A call ended by Bob must not be reported as a network failure.
        assertFalse(ShadowToast.showedToast(app.getString(R.string.str_reason_network)));
        callingScreen.pause().stop().destroy();
        // Newest first: the call back is the outgoing record, and Bob's first call is the incoming
        // one that succeeded.
        List<CallRecord> records = new CallHistoryDao(app).queryRecords("u6");
        assertEquals(CallDirection.outgoing, records.get(0).getDirection());
        assertEquals(CallDirection.Incoming, records.get(1).getDirection());
        assertEquals(CallResult.Success, records.get(1).getResult());

        assertTrue(bob.call.call("cci_u6", false));
        ActivityController<CallActivity> declinedScreen = Robolectric.buildActivity(CallActivity.class, started(app)).setup();
        // Declining from the ringing screen stores Declined as the newest record.
        declinedScreen.get().findViewById(R.id.btnTermAudioIn).performClick();
        idle();
        declinedScreen.pause().stop().destroy();
        assertEquals(CallResult.Declined, new CallHistoryDao(app).queryRecords("u6").get(0).getResult());
        bob.client.logout();
    }

    /** Calls to the registered conference account: answered into video, declined, given up; all in the history. */
    @Test
    public void registeredAccountAnswersIntoVideoAndDeclines() throws Exception {
        // Alice's address on the conference server, which Bob calls.
        String alice = "alice@" + Portal.DOMAIN;
        login("alice", "alice-pass");
        waitFor(() -> server.conferences().isRegistered(alice));
        // Room 1001 with PIN 1234 is the account Bob connects with.
        server.conferences().create("1001", "1234", "");
        CCIWebRTCSdk bob = client(new CCIWebRTCSdk(app));
        bob.connect("1001@" + Portal.DOMAIN, "1234", "Bob");
        waitFor(() -> bob.isLoggedIn());

        bob.callParticipant(alice, "Alice");
        ActivityController<IncomingCallActivity> ringing = Robolectric.buildActivity(IncomingCallActivity.class,
                started(app)).setup();
        ringing.get().findViewById(R.id.answer_linear).performClick();
        // Answering starts the video screen's intent and finishes the ringing screen.
        Intent video = started(ringing.get());
        assertTrue(ringing.get().isFinishing());
        ringing.pause().stop().destroy();
        ActivityController<P2pVideoActivity> talking = Robolectric.buildActivity(P2pVideoActivity.class, video).setup();
        // The call is up once Bob sees two participants and the second one is named alice.
        waitFor(() -> bob.getParticipants().length == 2 && "alice".equals(bob.getParticipants()[1].displayName));
        talking.get().findViewById(R.id.hangup_image).performClick();
        talking.pause().stop().destroy();
        // After Alice hangs up, Bob must be alone again.
        waitFor(() -> bob.getParticipants().length == 1);

        bob.callParticipant(alice, "Alice");
        ActivityController<IncomingCallActivity> second = Robolectric.buildActivity(IncomingCallActivity.class,
                started(app)).setup();
        // Waits until the call is ringing with Alice as a participant before she declines.
        waitFor(() -> bob.getParticipants().length == 2);
        second.get().findViewById(R.id.exit_linear).performClick();
        assertTrue(second.get().isFinishing());
        second.pause().stop().destroy();
        waitFor(() -> bob.getParticipants().length == 1);

        bob.callParticipant(alice, "Alice");
        ActivityController<IncomingCallActivity> third = Robolectric.buildActivity(IncomingCallActivity.class,
                started(app)).setup();
        Participant ringingAlice = waitForValue(() -> bob.getParticipants().length == 2 ? bob.getParticipants()[1] : null);
        // Bob drops Alice while it still rings, so the ringing screen finishes by itself and shows
        // the cancelled toast.
        bob.disconnectParticipant(ringingAlice);
        waitFor(() -> third.get().isFinishing());
        idle();
        assertEquals("对方已取消通话", ShadowToast.getTextOfLatestToast());
        third.pause().stop().destroy();

        // Newest first: the call Bob gave up is Missed, the declined one is Declined, and the
        // answered one is Success under the name Bob gave.
        List<CallRecord> records = new CallHistoryDao(app).queryRecords("u6");
        assertEquals(CallResult.Missed, records.get(0).getResult());
        assertEquals(CallResult.Declined, records.get(1).getResult());
        assertEquals(CallResult.Success, records.get(2).getResult());
        assertEquals("Bob", records.get(2).getName());
        bob.disconnect();
    }

    /** A call to an offline user ends at once, telling why; when logged out the Contacts tab's banner logs in again. */
    @Test
    public void emptyHistoryAndCallToAnOfflineUser() throws Exception {
        IndexActivity index = login("alice", "alice-pass");
        index.findViewById(R.id.menu_call_relative).performClick();
        idle();
        // With no calls yet, the Calls tab shows its empty view.
        assertEquals(View.VISIBLE, index.findViewById(R.id.nodata_relative).getVisibility());

        index.findViewById(R.id.call_text).performClick();
        ((TextView) index.findViewById(R.id.p2p_alias_edit)).setText("u7");
        index.findViewById(R.id.voice_call_relative).performClick();
        Intent call = started(index);
        assertEquals("audio", call.getStringExtra("calltype"));
        ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class, call).setup();
        idle();
        // The screen finishes right after setup and toasts the offline reason.
        assertTrue(screen.get().isFinishing());
        assertEquals(app.getString(R.string.str_reason_user_offline), ShadowToast.getTextOfLatestToast());
        screen.pause().stop().destroy();

        index.findViewById(R.id.menu_directories_relative).performClick();
        // The cloud client is logged out while the Contacts tab is showing, so its error banner
        // appears.
        CloudManager.getInstance().client.logout();
        idle();
        View banner = index.findViewById(R.id.p2p_error);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Clicking the banner logs in again, and once that completes the banner is hidden.
        banner.performClick();
        idle();
        assertEquals(View.GONE, banner.getVisibility());
    }

    private IndexActivity login(String user, String password) throws Exception {
        server.portal().account(user, password, Long.MAX_VALUE);
        // Sign-in counts as done once loginSucceeded is set.
        Intent main = signIn(user, password, () -> MyApplication.getInstance().loginSucceeded);
        return (IndexActivity) open(main);
    }
}
