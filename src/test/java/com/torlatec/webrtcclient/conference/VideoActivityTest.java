package com.torlatec.webrtcclient.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelmenix.webrtcsdk.CCIWebRTCSdk;
import com.pelmenix.webrtcsdk.EnumUtils;
import com.pelmenix.webrtcsdk.OnCCIWebRTCEvent;
import com.pelmenix.webrtcsdk.Participant;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.StandIns;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.Portal;
import standin.StandInServer;

/**
 * The in-meeting screen, opened as the join screens open it after a successful connect, with a
 * second SDK client (Bob) in the same conference of the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    private StandInServer server;
    private MyApplication app;
    private ActivityController<VideoActivity> controller;
    private CCIWebRTCSdk bob;
    /** What Bob's SDK reported: event name and arguments. */
    private final List<String> bobEvents = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        app = MyApplication.getInstance();
        server = StandIns.start(app);
        server.conferences().create("7001", "1234", "5678");
    }

    @After
    public void stopServer() throws Exception {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (popup != null) {
            popup.dismiss();
        }
        if (controller != null) {
            controller.destroy();
        }
        if (bob != null) {
            bob.disconnect();
        }
        waitFor(() -> !app.getSdk().isLoggedIn() && (bob == null || !bob.isLoggedIn()), "hang-up");
        server.stop();
    }

    @Test
    public void ownMediaTogglesGoThroughTheSdk() throws Exception {
        VideoActivity screen = joinAsMeetingLoginActivityDoes("7001", "1234", "Alice");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        screen.findViewById(R.id.mic_image).performClick();
        assertEquals("Unmute", text(screen, R.id.mic_text));
        screen.findViewById(R.id.video_image).performClick();
        assertEquals("Camera on", text(screen, R.id.video_text));
        boolean speakerOn = audio.isSpeakerphoneOn();
        screen.findViewById(R.id.speaker_image).performClick();
        assertEquals(!speakerOn, audio.isSpeakerphoneOn());
        screen.findViewById(R.id.selfview_image).performClick();
        assertEquals("Show my video", text(screen, R.id.selfview_text));

        screen.findViewById(R.id.audio_image).performClick();
        waitFor(() -> screen.findViewById(R.id.audie_notice_text).getVisibility() == View.VISIBLE, "audio-only mode");
        assertTrue(app.getSdk().isAudioOnly());
        assertEquals("Video mode", text(screen, R.id.audio_text));
        assertFalse(screen.findViewById(R.id.video_image).isEnabled());
    }

    @Test
    public void chairControlsEachParticipantOnTheOtherClient() throws Exception {
        VideoActivity screen = joinAsMeetingLoginActivityDoes("7001", "1234", "Alice");
        bobJoins("7001", "5678");
        screen.findViewById(R.id.members_relative).performClick();
        ListView list = popup().findViewById(R.id.meetingcontrol_participants_list);
        assertEquals(2, list.getCount());
        assertEquals("(2)", text(screen, R.id.meeting_members_text));

        // The only chair can't give up the role.
        list.performItemClick(list.getChildAt(0), 0, 0);
        View detail = popup();
        assertEquals("Alice", text(detail, R.id.particpant_uri_text));
        detail.findViewById(R.id.hostCheckbox).performClick();
        assertEquals(screen.getString(R.string.str_confirm_only_host), ShadowToast.getTextOfLatestToast());
        detail.findViewById(R.id.member_return_text).performClick();

        list = popup().findViewById(R.id.meetingcontrol_participants_list);
        list.performItemClick(list.getChildAt(1), 1, 1);
        detail = popup();
        assertEquals("Bob", text(detail, R.id.particpant_uri_text));
        detail.findViewById(R.id.muteCheckbox).performClick();
        waitFor(() -> bobSelf().isMuted, "Bob muted");
        detail.findViewById(R.id.hostCheckbox).performClick();
        waitFor(() -> "chair".equals(bobSelf().role), "Bob a chair");
        detail.findViewById(R.id.spotlightCheckbox).performClick();
        waitFor(() -> bobSelf().spotlight != 0, "Bob in the spotlight");
        detail.findViewById(R.id.rxPresentationCheckbox).performClick();
        waitFor(() -> "DENY".equals(bobSelf().rxPresentationPolicy), "Bob denied the presentation");
        detail.findViewById(R.id.participant_disconnbtn_text).performClick();
        waitFor(() -> !bob.isLoggedIn(), "Bob disconnected");
        waitFor(() -> app.getSdk().getParticipants().length == 1, "Bob gone from the list");
    }

    @Test
    public void chairLocksMutesAllAndSetsTheLayoutForEveryone() throws Exception {
        VideoActivity screen = joinAsMeetingLoginActivityDoes("7001", "1234", "Alice");
        bobJoins("7001", "5678");
        screen.findViewById(R.id.members_relative).performClick();
        View members = popup();
        members.findViewById(R.id.mc_lock_text).performClick();
        waitFor(() -> bob.isLocked(), "lock");
        assertEquals(screen.getString(R.string.str_mc_unlocking), text(members, R.id.mc_lock_text));
        members.findViewById(R.id.mc_mute_text).performClick();
        waitFor(() -> bob.isAllGuestMuted() && bobSelf().isMuted, "guests muted");

        members.findViewById(R.id.mc_splitscreen_image).performClick();
        popup().findViewById(R.id.screenmode2_image).performClick();
        waitFor(() -> bobEvents.contains("onConferenceLayoutUpdated[" + EnumUtils.LAYOUT_MODE.LAYOUT_MODE_4_0 + "]"), "layout 4:0");
        assertEquals(EnumUtils.LAYOUT_MODE.LAYOUT_MODE_4_0, app.getLayoutMode());
    }

    /** Connects the app's SDK and opens the meeting screen with the extras MeetingLoginActivity gives it. */
    private VideoActivity joinAsMeetingLoginActivityDoes(String number, String pin, String name) throws Exception {
        app.getSdk().connect(number + app.getDefaultDomain(), pin, name);
        waitFor(() -> app.getSdk().isLoggedIn(), "connection");
        app.setSessionKey(number);
        Conference conference = new Conference();
        conference.setConferenceNumber(number + app.getDefaultDomain());
        conference.setPin(pin);
        Intent intent = new Intent(app, VideoActivity.class).putExtra(VideoActivity.EXTRA_CONFERENCE_BEAN, conference)
                .putExtra("MUTEMIC", false).putExtra("MUTEVIDEO", false);
        controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    /** Bob joins the conference with the guest PIN from his own SDK. */
    private void bobJoins(String number, String pin) throws Exception {
        bob = new CCIWebRTCSdk(app);
        bob.setEvent((OnCCIWebRTCEvent) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{OnCCIWebRTCEvent.class},
                (proxy, method, args) -> bobEvents.add(method.getName() + Arrays.toString(args)) ? null : null));
        bob.connect(number + "@" + Portal.DOMAIN, pin, "Bob");
        waitFor(() -> app.getSdk().getParticipants().length == 2 && bob.isLoggedIn() && bobSelf() != null, "Bob in the meeting");
    }

    private Participant bobSelf() {
        for (Participant p : bob.getParticipants()) {
            if (p.uuid.equals(bob.getUUID())) {
                return p;
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(VideoActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View popup() {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        for (long deadline = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("no " + what, System.currentTimeMillis() < deadline);
            idle();
        }
    }
}
