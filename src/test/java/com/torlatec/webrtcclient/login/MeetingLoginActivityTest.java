/*
 * Tests joining a meeting by number through MeetingLoginActivity under Robolectric: guests asked
 * for the PIN, a PIN typed in the form, a wrong PIN and the role question, deep links, scanned
 * codes, the portal's shared page, and a signed-in user's own room including leaving and joining
 * again. Each test starts a StandInServer holding conference 7000001 with the PINs "1111" and
 * "2222", and the tests join as guests with "2222". Tests click through the screens and wait on
 * dialogs and toasts. They read the Conference that VideoActivity receives in the started intent.
 * isAlertShowing checks the latest dialog, and selfRole finds this client in the SDK's participant
 * list.
 */
package com.torlatec.webrtcclient.login;

import static com.torlatec.webrtcclient.Screens.clickPositive;
import static com.torlatec.webrtcclient.Screens.enterInDialog;
import static com.torlatec.webrtcclient.Screens.open;
import static com.torlatec.webrtcclient.Screens.signIn;
import static com.torlatec.webrtcclient.Screens.started;
import static com.torlatec.webrtcclient.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelmenix.webrtcsdk.Participant;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.StandIns;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.conference.Conference;
import com.torlatec.webrtcclient.conference.VideoActivity;
import com.torlatec.webrtcclient.myhomepage.WebBrowserActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Portal;
import standin.StandInServer;

/** Joining a meeting by number: as guest or signed-in user, from a link or a scanned code. */
@RunWith(RobolectricTestRunner.class)
public class MeetingLoginActivityTest {
    /**
     * Started before and stopped after every test.
     */
    private StandInServer server;
    private MyApplication app;

    @Before
    public void startServer() throws Exception {
        // The test uses MyApplication's instance for its session key, user info and SDK.
        app = MyApplication.getInstance();
        server = StandIns.start(app);
        // The arguments are the number, then the PIN not used by these guests, then the one they
        // use; 7000002 below passes an empty third value for a room without a guest PIN.
        server.conferences().create("7000001", "1111", "2222");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aGuestFromTheStartScreenIsAskedForThePinAndJoinsTheVideoScreen() throws Exception {
        // The start screen is built directly through Robolectric rather than from the launcher
        // intent.
        Activity start = Robolectric.buildActivity(MeetingGuideActivity.class).setup().get();
        start.findViewById(R.id.mobile_attend_btn).performClick();
        MeetingLoginActivity join = (MeetingLoginActivity) open(shadowOf(start).getNextStartedActivity());
        ((EditText) join.findViewById(R.id.meeting_name_edit)).setText("Alice");
        ((EditText) join.findViewById(R.id.meeting_number_edit)).setText("7000001");
        join.findViewById(R.id.login_button).performClick();

        // Without a PIN in the form, joining asks for one in an alert whose message is the
        // str_input_pin text.
        waitFor(() -> isAlertShowing(app.getString(R.string.str_input_pin)));
        enterInDialog("2222");
        // The join screen starts VideoActivity once the PIN is accepted.
        Intent video = started(join, VideoActivity.class);
        Conference conference = (Conference) video.getSerializableExtra(VideoActivity.EXTRA_CONFERENCE_BEAN);
        assertEquals("7000001@" + Portal.DOMAIN, conference.getOrganizer());
        assertEquals("2222", conference.getPin());
        // The defaults are the opposite of the expected values, so both extras must be present:
        // microphone on, camera off.
        assertFalse(video.getBooleanExtra("MUTEMIC", true));
        assertTrue(video.getBooleanExtra("MUTEVIDEO", false));
        // The session key and the saved MEETINGNUM are both the meeting number.
        assertEquals("7000001", app.getSessionKey());
        assertEquals("Alice", PreferenceManager.getDefaultSharedPreferences(app).getString("DISPLAYNAME", ""));
        assertEquals("7000001", PreferenceManager.getDefaultSharedPreferences(app).getString("MEETINGNUM", ""));
        // The broadcast checked is the last one the application sent.
        assertEquals(BroadcastActions.widgetTestAction, shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        // A join made from the form leaves the join screen open, unlike the link join below.
        assertFalse(join.isFinishing());
    }

    @Test
    public void aPinTypedInTheFormJoinsWithoutBeingAskedForIt() throws Exception {
        MeetingLoginActivity join = Robolectric.buildActivity(MeetingLoginActivity.class).setup().get();
        ((EditText) join.findViewById(R.id.meeting_name_edit)).setText("Dave");
        ((EditText) join.findViewById(R.id.meeting_number_edit)).setText("7000001");
        ((EditText) join.findViewById(R.id.meeting_pin_edit)).setText("2222");
        // With the PIN in the form, VideoActivity starts with no PIN prompt.
        join.findViewById(R.id.login_button).performClick();
        Intent video = started(join, VideoActivity.class);
        assertEquals("2222", ((Conference) video.getSerializableExtra(VideoActivity.EXTRA_CONFERENCE_BEAN)).getPin());
    }

    @Test
    public void aWrongPinIsToldAndAConferenceWithoutGuestPinAsksTheRoleWhereAGuestJoinsWithHash() throws Exception {
        MeetingLoginActivity join = Robolectric.buildActivity(MeetingLoginActivity.class).setup().get();
        ((EditText) join.findViewById(R.id.meeting_name_edit)).setText("Bob");
        ((EditText) join.findViewById(R.id.meeting_number_edit)).setText("7000001");
        join.findViewById(R.id.login_button).performClick();
        waitFor(() -> isAlertShowing(app.getString(R.string.str_input_pin)));
        // 9999 matches neither PIN of 7000001.
        enterInDialog("9999");
        // The toast is the login-failure text followed directly by the invalid-PIN text.
        waitFor(() -> (app.getString(R.string.err_LoginFailure) + app.getString(R.string.err_PinInvalid)).equals(ShadowToast.getTextOfLatestToast()));

        server.conferences().create("7000002", "3333", "");
        ((EditText) join.findViewById(R.id.meeting_number_edit)).setText("7000002");
        join.findViewById(R.id.login_button).performClick();
        // The role question has no message to compare, so any showing alert is accepted.
        waitFor(() -> isAlertShowing(null));
        AlertDialog role = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.role_meeting_control_host), role.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Choosing host leads to the PIN prompt, since the host role needs a PIN.
        role.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(isAlertShowing(app.getString(R.string.str_input_pin)));
        ShadowDialog.getLatestDialog().dismiss();
        // After the prompt is dismissed, a second click asks the role again.
        join.findViewById(R.id.login_button).performClick();
        waitFor(() -> isAlertShowing(null));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent video = started(join, VideoActivity.class);
        assertEquals("7000002@" + Portal.DOMAIN, ((Conference) video.getSerializableExtra(VideoActivity.EXTRA_CONFERENCE_BEAN)).getOrganizer());
        // The role shows up in the SDK's participant list only after the join, so the test waits
        // for it.
        waitFor(() -> "guest".equals(selfRole()));
    }

    @Test
    public void aLinkFillsTheFormAndJoinsAfterConfirmingAndAScannedCodeOpensInTheBrowser() throws Exception {
        // The link carries the number, the PIN and the display name as query parameters.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("meeting://join?conference=7000001&pin=2222&name=Carol"));
        MeetingLoginActivity join = Robolectric.buildActivity(MeetingLoginActivity.class, link).setup().get();
        // The confirmation alert's message must be exactly the meeting number.
        waitFor(() -> isAlertShowing("7000001"));
        clickPositive();
        Intent video = started(join, VideoActivity.class);
        assertEquals("2222", ((Conference) video.getSerializableExtra(VideoActivity.EXTRA_CONFERENCE_BEAN)).getPin());
        assertEquals("Carol", ((TextView) join.findViewById(R.id.meeting_name_edit)).getText().toString());
        // A join started from a link finishes the join screen.
        assertTrue(join.isFinishing());

        MeetingLoginActivity scan = Robolectric.buildActivity(MeetingLoginActivity.class).setup().get();
        scan.findViewById(R.id.qrscan_image).performClick();
        Intent capture = shadowOf(scan).getNextStartedActivity();
        // The scan result comes back with result code 3 and a ScanResult extra holding the
        // portal's quick-attend URL.
        shadowOf(scan).receiveResult(capture, 3, new Intent().putExtra("ScanResult", server.portalUrl() + "/h5/help/quick-attend"));
        Intent browser = shadowOf(scan).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), browser.getComponent().getClassName());
        // A portal URL opens in WebBrowserActivity and not in the join screen.
        assertEquals(server.portalUrl() + "/h5/help/quick-attend", browser.getStringExtra(WebBrowserActivity.EXTRA_URL));
        // The page's own links stay in it; its join link goes to the join screen.
        Activity page = open(browser);
        WebView web = page.findViewById(R.id.web_view);
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.portalUrl() + "/h5/help"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "meeting://join?conference=7000001&pin=2222&name=Carol"));
        assertEquals(MeetingLoginActivity.class.getName(), app.getPackageManager().resolveActivity(shadowOf(page).getNextStartedActivity(), 0).activityInfo.name);
    }

    @Test
    public void theSharedLinkIsThePortalsPageWhoseJoinLinkOpensTheJoinScreenAndJoins() throws Exception {
        // Sets up a portal session and a meeting whose JSON gives the share code and the number.
        StandIns.session(server, "zhangwei", "secret1");
        JSONObject meeting = StandIns.meeting();
        String code = meeting.getString("extractedCode");
        Intent shared = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(app.getString(R.string.api_share), code))).addCategory(Intent.CATEGORY_BROWSABLE);
        // The share link resolves to no app activity, so it opens in a browser and not in the app.
        assertNull(app.getPackageManager().resolveActivity(shared, 0));
        String page;
        // The same page is fetched over HTTP through getNoticeUrl.
        try (InputStream in = new URL(String.format(app.getNoticeUrl(R.string.api_share), code)).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The first href on the page is taken as the join link.
        Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        assertTrue(page, href.find());
        // The href is HTML-escaped, so &amp; is turned back into & before it is parsed as a URI.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(href.group(1).replace("&amp;", "&"))).addCategory(Intent.CATEGORY_BROWSABLE);
        // With the BROWSABLE category, the join link resolves to MeetingLoginActivity.
        assertEquals(MeetingLoginActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        MeetingLoginActivity join = Robolectric.buildActivity(MeetingLoginActivity.class, link).setup().get();
        waitFor(() -> isAlertShowing(meeting.getString("number")));
        clickPositive();
        Intent video = started(join, VideoActivity.class);
        assertEquals(meeting.getString("number") + "@" + Portal.DOMAIN, ((Conference) video.getSerializableExtra(VideoActivity.EXTRA_CONFERENCE_BEAN)).getOrganizer());
    }

    @Test
    public void aSignedInUserJoinsTheirOwnRoomWithItsSavedPin() throws Exception {
        server.portal().account("zhangwei", "secret1", Long.MAX_VALUE);
        // Signs in as zhangwei; the condition passed is that the personal room number is known.
        Intent next = signIn("zhangwei", "secret1", () -> !app.getUserInfo().getPersonalVmr().getNumber().isEmpty());
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class, next).setup().get();

        index.findViewById(R.id.begin_mobile_relative).performClick();
        MeetingLoginActivity join = (MeetingLoginActivity) open(shadowOf(index).getNextStartedActivity());
        String room = app.getUserInfo().getPersonalVmr().getNumber();
        assertEquals(room, ((TextView) join.findViewById(R.id.meeting_number_edit)).getText().toString());
        assertEquals("zhangwei@" + Portal.DOMAIN, ((TextView) join.findViewById(R.id.meeting_name_edit)).getText().toString());
        join.findViewById(R.id.login_button).performClick();
        Intent video = started(join, VideoActivity.class);
        // The room's saved PIN is used, so no prompt is shown.
        assertEquals(app.getUserInfo().getPersonalVmr().getPin(), ((Conference) video.getSerializableExtra(VideoActivity.EXTRA_CONFERENCE_BEAN)).getPin());
        waitFor(app::isChairInConference);

        // Hanging up on the meeting screen ends the call, so joining again isn't refused, even when the
        // server answers the media setup only after the leave was asked.
        ActivityController<VideoActivity> meeting;
        // The meeting is opened and the leave confirmed while the test holds the monitor of
        // server.conferences().
        synchronized (server.conferences()) {
            meeting = Robolectric.buildActivity(VideoActivity.class, video).setup();
            meeting.get().onBackPressed();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Polls every 5 ms for up to ten seconds until the SDK reports an active call, failing
        // with "no media".
        for (long end = System.currentTimeMillis() + 10000; !app.getSdk().isCallActive(); Thread.sleep(5)) {
            assertTrue("no media", System.currentTimeMillis() < end);
        }
        // Main-looper tasks run one at a time until the meeting screen finishes.
        while (!meeting.get().isFinishing()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The meeting screen is taken to destroyed, so its teardown has run before joining again.
        meeting.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        join.findViewById(R.id.login_button).performClick();
        // A second join must start VideoActivity again.
        started(join, VideoActivity.class);
    }

    private String selfRole() {
        // A null participant list is treated as empty; the participant whose uuid matches the
        // SDK's own UUID gives the role, and null is returned when none matches.
        for (Participant participant : app.getSdk().getParticipants() == null ? new Participant[0] : app.getSdk().getParticipants()) {
            if (participant.uuid.equals(app.getSdk().getUUID())) {
                return participant.role;
            }
        }
        return null;
    }

    /** Whether an alert with this message (any, for null) is showing. */
    private static boolean isAlertShowing(String message) {
        // Only an AlertDialog that is showing counts. For a non-null message, the dialog must also
        // have an android.R.id.message view with exactly that text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
            return false;
        }
        TextView text = dialog.findViewById(android.R.id.message);
        return message == null || text != null && message.equals(text.getText().toString());
    }
}
