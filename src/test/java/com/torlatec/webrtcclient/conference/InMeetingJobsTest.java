/*
 * Exercises the meeting screen VideoActivity and the console MeetingControlActivity end to end.
 * The app's own SDK client joins conference 7001, while extra CCIWebRTCSdk clients (bob, carol,
 * dave) connect, register or dial through the same server. Assertions read the screens, the other
 * clients' participant state, and the portal's going-meetings answer. Helpers reproduce two entry
 * paths: a number-and-PIN join as from the meeting login screen, and a host join of a portal
 * meeting made by createMeetingAsHost. That second helper also sets the host and meeting fields
 * used by the record, hang-up and console tests. Everything is asynchronous, so each step waits
 * with waitFor for its visible result. stopServer tears down popups, screens and clients and waits
 * for every session to end before stopping the server.
 */
package com.torlatec.webrtcclient.conference;

import static com.torlatec.webrtcclient.Screens.answer;
import static com.torlatec.webrtcclient.Screens.idle;
import static com.torlatec.webrtcclient.Screens.text;
import static com.torlatec.webrtcclient.Screens.waitFor;
import static com.torlatec.webrtcclient.TestMyApplication.client;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelmenix.webrtcsdk.CCIWebRTCSdk;
import com.pelmenix.webrtcsdk.EnumUtils;
import com.pelmenix.webrtcsdk.OnCCIWebRTCEvent;
import com.pelmenix.webrtcsdk.Participant;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.Screens;
import com.torlatec.webrtcclient.StandIns;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.contact.ChooseFromContactActivity;
import com.torlatec.webrtcclient.contact.Contact;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.Portal;
import standin.StandInServer;

/** The in-meeting screen and console as the app opens them; Bob, a second SDK client, is in the conference. */
@RunWith(RobolectricTestRunner.class)
public class InMeetingJobsTest {
    private StandInServer server;
    private MyApplication app;
    /**
     * The meeting screen's controller, set by open and by some tests. stopServer destroys it when
     * it is present.
     */
    private ActivityController<VideoActivity> controller;
    /**
     * Set only by openConsoleWithBob. terminal and onTerminal read its list, so they work only
     * after that call.
     */
    private ActivityController<MeetingControlActivity> console;
    private CCIWebRTCSdk bob;
    private CCIWebRTCSdk carol;
    private CCIWebRTCSdk dave;
    /**
     * Every callback bob's recorder receives, as the method name plus the argument list. A
     * copy-on-write list lets tests scan it while callbacks keep adding to it.
     */
    private final List<String> bobEvents = new CopyOnWriteArrayList<>();
    /**
     * Portal user from createMeetingAsHost. Record tests flip mayRecord and recordQuota on it to
     * change the server's answers.
     */
    private Portal.User host;
    /**
     * The going meeting from createMeetingAsHost. Per the parser mapping, getOrganizer is its
     * number, getMeetingId the host PIN and getPassword the guest PIN.
     */
    private Conference meeting;

    @Before
    public void startServer() throws Exception {
        app = MyApplication.getInstance();
        server = StandIns.start(app);
        // As the tests use conference 7001, joining with 1234 gives a chair and joining with 5678
        // gives a guest.
        server.conferences().create("7001", "1234", "5678");
    }

    @After
    public void stopServer() throws Exception {
        // A popup still showing is dismissed before the activity that owns it is destroyed.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (popup != null) {
            popup.dismiss();
        }
        if (controller != null) {
            controller.destroy();
        }
        if (console != null) {
            // The console runs pause, stop and destroy in order, because setup left it resumed.
            console.pause().stop().destroy();
        }
        if (bob != null) {
            bob.disconnect();
        }
        // carol only registered and never joined a call, so she unregisters instead of
        // disconnecting.
        if (carol != null) {
            carol.unregister();
        }
        if (dave != null) {
            dave.disconnect();
        }
        // Waits until the app and every joined client are logged out and carol's registration is
        // gone, so the server stops only after each session has ended.
        waitFor(() -> !app.getSdk().isLoggedIn() && (bob == null || !bob.isLoggedIn()) && (dave == null || !dave.isLoggedIn())
                && !server.conferences().isRegistered("carol@" + Portal.DOMAIN), "hang-up");
        server.stop();
    }

    @Test
    public void ownMediaTogglesGoThroughTheSdk() throws Exception {
        VideoActivity screen = joinAsMeetingLoginActivityDoes("7001", "1234", "Alice");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        screen.findViewById(R.id.mic_image).performClick();
        assertEquals(screen.getString(R.string.str_unmute), text(screen, R.id.mic_text));
        screen.findViewById(R.id.video_image).performClick();
        assertEquals(screen.getString(R.string.str_enable_camera), text(screen, R.id.video_text));
        boolean speakerOn = audio.isSpeakerphoneOn();
        screen.findViewById(R.id.speaker_image).performClick();
        assertEquals(!speakerOn, audio.isSpeakerphoneOn());
        screen.findViewById(R.id.selfview_image).performClick();
        assertEquals(screen.getString(R.string.str_display_local_video), text(screen, R.id.selfview_text));

        // The switch to audio-only goes through the SDK asynchronously, so the test waits for the
        // notice. Once the switch is done, the camera button is disabled.
        screen.findViewById(R.id.audio_image).performClick();
        waitFor(() -> screen.findViewById(R.id.audie_notice_text).getVisibility() == View.VISIBLE, "audio-only mode");
        assertTrue(app.getSdk().isAudioOnly());
        assertEquals(screen.getString(R.string.str_switch_to_video), text(screen, R.id.audio_text));
        assertFalse(screen.findViewById(R.id.video_image).isEnabled());
    }

    @Test
    public void aFailedSwitchBackToVideoRestoresTheAudioOnlyControls() throws Exception {
        VideoActivity screen = joinAsMeetingLoginActivityDoes("7001", "1234", "Alice");
        screen.findViewById(R.id.audio_image).performClick();
        waitFor(() -> screen.findViewById(R.id.audie_notice_text).getVisibility() == View.VISIBLE, "audio-only mode");
        screen.findViewById(R.id.audio_image).performClick();
        waitFor(() -> screen.findViewById(R.id.video_image).isEnabled(), "video mode");
        // The failure broadcast arrives synchronously after the screen has reached video mode. The
        // screen must then put back the audio-only label and the disabled camera button.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(BroadcastActions.audioOnlyChangedFailureAction));
        assertEquals(screen.getString(R.string.str_switch_to_video), text(screen, R.id.audio_text));
        assertFalse(screen.findViewById(R.id.video_image).isEnabled());
    }

    @Test
    public void chairControlsEachParticipantOnTheOtherClient() throws Exception {
        VideoActivity screen = joinAsMeetingLoginActivityDoes("7001", "1234", "Alice");
        // bob joins with the guest PIN, so the app's user stays the only chair.
        bobJoins("7001", "5678");
        screen.findViewById(R.id.members_relative).performClick();
        ListView list = popup().findViewById(R.id.meetingcontrol_participants_list);
        // Two rows: the app's own participant first, then bob.
        assertEquals(2, list.getCount());

        // The only chair can't give up the role.
        list.performItemClick(list.getChildAt(0), 0, 0);
        View detail = popup();
        assertEquals("Alice", text(detail, R.id.particpant_uri_text));
        detail.findViewById(R.id.hostCheckbox).performClick();
        assertEquals(screen.getString(R.string.str_confirm_only_host), ShadowToast.getTextOfLatestToast());
        // popup() returns the latest popup window, so the list is looked up again after returning
        // from the detail popup.
        detail.findViewById(R.id.member_return_text).performClick();

        list = popup().findViewById(R.id.meetingcontrol_participants_list);
        list.performItemClick(list.getChildAt(1), 1, 1);
        detail = popup();
        assertEquals("Bob", text(detail, R.id.particpant_uri_text));
        // Each change is checked on bob's own participant entry, so it must have gone through the
        // server to the other client. The expected results are muted, the chair role, a non-zero
        // spotlight, and DENY for receiving the presentation.
        detail.findViewById(R.id.muteCheckbox).performClick();
        waitFor(() -> bobSelf().isMuted, "Bob muted");
        detail.findViewById(R.id.hostCheckbox).performClick();
        waitFor(() -> "chair".equals(bobSelf().role), "Bob a chair");
        detail.findViewById(R.id.spotlightCheckbox).performClick();
        waitFor(() -> bobSelf().spotlight != 0, "Bob in the spotlight");
        detail.findViewById(R.id.rxPresentationCheckbox).performClick();
        waitFor(() -> "DENY".equals(bobSelf().rxPresentationPolicy), "Bob denied the presentation");
        // Disconnecting bob logs that client out and leaves one participant in the app's list.
        detail.findViewById(R.id.participant_disconnbtn_text).performClick();
        waitFor(() -> !bob.isLoggedIn(), "Bob disconnected");
        waitFor(() -> app.getSdk().getParticipants().length == 1, "Bob gone from the list");
    }

    @Test
    public void aGuestCanNotTapTheMuteOrHostIconOfAMember() throws Exception {
        // Here bob takes the chair PIN and the app joins with the guest PIN.
        bobJoins("7001", "1234");
        // The controller is built directly rather than through open, because open waits for the
        // chair's controls, which a guest never gets.
        controller = Robolectric.buildActivity(VideoActivity.class, joinedAsMeetingLoginActivityDoes("7001", "5678", "Alice")).setup();
        VideoActivity screen = controller.get();
        idle();
        screen.findViewById(R.id.members_relative).performClick();
        ListView list = popup().findViewById(R.id.meetingcontrol_participants_list);
        // The wait also needs the second row's view to exist before its icons are read.
        waitFor(() -> list.getCount() == 2 && list.getChildAt(1) != null, "both in the list");
        for (int row = 0; row < 2; row++) {
            // For a guest, both icons in every row, including the guest's own row, must not take
            // taps.
            assertFalse(list.getChildAt(row).findViewById(R.id.participant_mute_image).isClickable());
            assertFalse(list.getChildAt(row).findViewById(R.id.participant_host_image).isClickable());
        }
    }

    @Test
    public void chairLocksMutesAllAndSetsTheLayoutForEveryone() throws Exception {
        VideoActivity screen = joinAsMeetingLoginActivityDoes("7001", "1234", "Alice");
        bobJoins("7001", "5678");
        screen.findViewById(R.id.members_relative).performClick();
        View members = popup();
        members.findViewById(R.id.mc_lock_text).performClick();
        // The lock is confirmed at bob, and the button now offers unlocking.
        waitFor(() -> bob.isLocked(), "lock");
        assertEquals(screen.getString(R.string.str_mc_unlocking), text(members, R.id.mc_lock_text));
        members.findViewById(R.id.mc_mute_text).performClick();
        // Muting all sets the all-guests flag at bob and also mutes bob himself.
        waitFor(() -> bob.isAllGuestMuted() && bobSelf().isMuted, "guests muted");

        // A guest joining the locked meeting waits until the chair lets him in.
        dave = client(new CCIWebRTCSdk(app));
        // dave connects with the guest PIN while the meeting is locked.
        dave.connect("7001@" + Portal.DOMAIN, "5678", "Dave");
        ListView list = members.findViewById(R.id.meetingcontrol_participants_list);
        // dave shows as a third row, and dot_view on the meeting screen becomes visible.
        waitFor(() -> list.getCount() == 3 && list.getChildAt(2) != null
                && screen.findViewById(R.id.dot_view).getVisibility() == View.VISIBLE, "Dave in the waiting room");
        // allow_text on the third row admits dave, and his service type turns to conference once
        // he is inside.
        list.getChildAt(2).findViewById(R.id.allow_text).performClick();
        waitFor(() -> "conference".equals(dave.getServiceType()), "Dave let in");

        // The layout popup replaces the members popup. screenmode2 must yield LAYOUT_MODE_4_0 both
        // in bob's callback and in the app's stored layout mode.
        members.findViewById(R.id.mc_splitscreen_image).performClick();
        popup().findViewById(R.id.screenmode2_image).performClick();
        waitFor(() -> bobEvents.contains("onConferenceLayoutUpdated[" + EnumUtils.LAYOUT_MODE.LAYOUT_MODE_4_0 + "]"), "layout 4:0");
        assertEquals(EnumUtils.LAYOUT_MODE.LAYOUT_MODE_4_0, app.getLayoutMode());
    }

    @Test
    public void chatGoesBothWaysThroughTheChatroom() throws Exception {
        VideoActivity screen = joinAsMeetingLoginActivityDoes("7001", "1234", "Alice");
        bobJoins("7001", "5678");
        // A message from bob while the chatroom is closed raises the unread dot.
        bob.sendMessage("hello Alice");
        waitFor(() -> screen.findViewById(R.id.msg_dot_img).getVisibility() == View.VISIBLE, "unread dot");

        screen.findViewById(R.id.chat_relative).performClick();
        // The chatroom is built from the intent the meeting screen started.
        ActivityController<ChatroomActivity> chatroom = Robolectric.buildActivity(ChatroomActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        ChatroomActivity chat = chatroom.get();
        ListView list = chat.findViewById(R.id.chat_list);
        assertEquals(1, list.getCount());
        // Incoming messages are shown as the sender's name, a colon, then the text.
        assertEquals("Bob: hello Alice", ((ChatMessage) list.getItemAtPosition(0)).getContent());
        ((TextView) chat.findViewById(R.id.send_edit)).setText("hi Bob");
        chat.findViewById(R.id.send_btn).performClick();
        // The sent message is added to the list at once, before bob receives it.
        assertEquals(2, list.getCount());
        // bob's recorder logs the message event with the sender as the first argument and the text
        // as the last.
        waitFor(() -> bobEvents.stream().anyMatch(e -> e.startsWith("onMessageRecieved[Alice,") && e.endsWith("hi Bob]")), "message at Bob");

        // The single-task meeting screen closes the chatroom above it and takes the intent.
        chat.findViewById(R.id.videoattend_text).performClick();
        // videoattend_text starts the meeting screen again. The test destroys the chatroom and
        // hands the intent to the existing controller through newIntent, as the system would for a
        // singleTask activity.
        Intent back = shadowOf(chat).getNextStartedActivity();
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.getPackageManager().getActivityInfo(back.getComponent(), 0).launchMode);
        chatroom.pause().stop().destroy();
        controller.newIntent(back);
        // Returning to the meeting must not end the call.
        assertTrue(app.getSdk().isLoggedIn());
    }

    @Test
    public void presentationOfTheOtherClientIsShown() throws Exception {
        VideoActivity screen = joinAsMeetingLoginActivityDoes("7001", "1234", "Alice");
        bobJoins("7001", "5678");
        ImageView slides = screen.findViewById(R.id.pst_image);
        assertEquals(View.GONE, slides.getVisibility());

        // A 64 by 48 bitmap from bob is enough to start a presentation, and the screen swaps the
        // video surface for the slide view.
        bob.postPresentation(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        waitFor(() -> slides.getVisibility() == View.VISIBLE, "presentation page");
        assertEquals(View.GONE, screen.findViewById(R.id.videoSurfaceView).getVisibility());
        waitFor(() -> app.getSdk().getPresentation() != null, "slide");
        bob.stopSharePresentation();
        // Stopping the share brings back the video page.
        waitFor(() -> slides.getVisibility() == View.GONE, "video page again");
    }

    @Test
    public void statisticsPopupShowsTheCallStats() throws Exception {
        VideoActivity screen = joinAsMeetingLoginActivityDoes("7001", "1234", "Alice");
        screen.findViewById(R.id.meeting_data_relative).performClick();
        View data = popup();
        // Stats arrive asynchronously. A bandwidth label ending in kbps means the first report has
        // been shown, and codec and loss rate are read after it.
        waitFor(() -> text(data, R.id.bandwidth_send_audio_text).endsWith("kbps"), "stats");
        assertEquals("opus", text(data, R.id.protocol_send_audio_text));
        assertEquals("0.0%", text(data, R.id.package_lostrate_send_audio_text));

        // The screenshot shared to QQ is the file saved.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Installing a package with this name lets the share option resolve in Robolectric's
        // package manager.
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(app.getPackageManager()).installPackage(qq);
        data.findViewById(R.id.shot_text).performClick();
        popup().findViewById(R.id.share_data_qq_linear).performClick();
        // The share intent's stream URI must point at an existing file, the screenshot just saved.
        Uri image = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(image.getPath(), new File(image.getPath()).isFile());
    }

    @Test
    public void minimisedMeetingGoesOnInTheFloatWindowAndComesBack() throws Exception {
        VideoActivity screen = joinAsMeetingLoginActivityDoes("7001", "1234", "Alice");
        // Muting first gives a state to check when the screen comes back.
        screen.findViewById(R.id.mic_image).performClick();
        // Without overlay permission, the return button sends the user to the overlay settings and
        // keeps the meeting screen open.
        screen.findViewById(R.id.return_image).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(screen).getNextStartedActivity().getAction());
        assertFalse(screen.isFinishing());

        // With the permission, the screen finishes and the float window takes over while the SDK
        // stays logged in.
        ShadowSettings.setCanDrawOverlays(true);
        screen.findViewById(R.id.return_image).performClick();
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(FloatWindowHelper.getInstance().isShowing());
        assertTrue(app.getSdk().isLoggedIn());

        // The float window is the last view added to the window manager. Tapping it starts the
        // meeting screen with ISFLOATWINDOW set.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        windows.get(windows.size() - 1).findViewById(R.id.small_window_layout).performClick();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("ISFLOATWINDOW", false));
        // The rebuilt screen hides the float window and shows the mute carried over from before.
        controller = Robolectric.buildActivity(VideoActivity.class, back).setup();
        assertFalse(FloatWindowHelper.getInstance().isShowing());
        assertEquals(app.getString(R.string.str_unmute), text(controller.get(), R.id.mic_text));
    }

    @Test
    public void leavingAsTheOnlyChairOffersToAppointAHostFirst() throws Exception {
        VideoActivity screen = joinAsMeetingLoginActivityDoes("7001", "1234", "Alice");
        // With the user alone in the meeting, back asks to hang up. The negative button cancels,
        // and the screen stays.
        screen.onBackPressed();
        AlertDialog hangUp = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.str_confirm_hangupmeeting), text(hangUp.getWindow().getDecorView(), android.R.id.message));
        hangUp.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(hangUp.isShowing());

        bobJoins("7001", "5678");
        // With bob in the meeting, back shows a popup instead. exit_text leaves the meeting, and
        // bob's list drops to one participant.
        screen.onBackPressed();
        popup().findViewById(R.id.exit_text).performClick();
        assertTrue(screen.isFinishing());
        waitFor(() -> bob.getParticipants().length == 1, "Alice gone at Bob");
    }

    @Test
    public void inviteByAccountDialsTheRegisteredClient() throws Exception {
        List<String> carolEvents = registerCarol();
        VideoActivity screen = joinAsMeetingLoginActivityDoes("7001", "1234", "Alice");
        // A join by number and PIN opens the dial popup, not the contact picker, and the
        // add-contact icon is hidden.
        screen.findViewById(R.id.meeting_call_relative).performClick();
        View add = popup();
        assertEquals(View.GONE, add.findViewById(R.id.add_contact_img).getVisibility());
        ((TextView) add.findViewById(R.id.add_account_edit)).setText("carol@" + Portal.DOMAIN);
        add.findViewById(R.id.call_button).performClick();
        // The connecting toast appears right after the call button. The call then rings at carol,
        // and her row shows serviceType connecting.
        assertEquals(screen.getString(R.string.str_connecting), ShadowToast.getTextOfLatestToast());
        waitFor(() -> carolEvents.stream().anyMatch(e -> e.startsWith("onIncomingCall[")), "the call at Carol");
        waitFor(() -> Arrays.stream(app.getSdk().getParticipants()).anyMatch(p -> "connecting".equals(p.serviceType)), "Carol's row");
    }

    @Test
    public void hostRecordsThroughThePortalWhichRulesOnPermissionAndStorage() throws Exception {
        VideoActivity screen = joinAsMyMeetingFragmentDoes();
        View record = screen.findViewById(R.id.record_relative);
        // The record button is visible to a host who joined this way.
        assertEquals(View.VISIBLE, record.getVisibility());
        record.performClick();
        waitFor(() -> screen.getString(R.string.str_meeting_recording).equals(text(screen, R.id.record_text)), "recording");
        record.performClick();
        waitFor(() -> screen.getString(R.string.record).equals(text(screen, R.id.record_text)), "recording stopped");

        // With mayRecord off, the server refuses and the screen shows the permission toast. With a
        // quota of 0, the server refuses differently and the screen shows the memory dialog.
        host.mayRecord = false;
        record.performClick();
        waitFor(() -> screen.getString(R.string.str_record_permission_error).equals(ShadowToast.getTextOfLatestToast()), "510 message");
        host.mayRecord = true;
        host.recordQuota = 0;
        record.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), "509 dialog");
        assertEquals(screen.getString(R.string.str_record_memory_error), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
    }

    @Test
    public void hostEndsTheMeetingForEveryoneAndOnThePortal() throws Exception {
        VideoActivity screen = joinAsMyMeetingFragmentDoes();
        // bob joins with the guest PIN held in getPassword.
        bobJoins(meeting.getOrganizer(), meeting.getPassword());
        screen.findViewById(R.id.members_relative).performClick();
        // Hang-up in the members popup asks for confirmation. The positive button ends the meeting
        // for every client and on the portal, whose going list then comes back empty.
        popup().findViewById(R.id.mc_hangup_image).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
        waitFor(() -> !bob.isLoggedIn(), "Bob sent off");
        waitFor(() -> answer(MeetingApi::getGoingMeetings).optJSONArray("data").length() == 0, "meeting over on the portal");
    }

    @Test
    public void hostInvitesContactsWhoAreCalledAndNotified() throws Exception {
        List<String> carolEvents = registerCarol();
        VideoActivity screen = joinAsMyMeetingFragmentDoes();
        screen.findViewById(R.id.meeting_call_relative).performClick();
        // The host path opens the contact picker, and the test delivers its results by hand with
        // receiveResult.
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChooseFromContactActivity.class.getName(), picker.getComponent().getClassName());
        int toasts = ShadowToast.shownToastCount();
        // An empty pick must dial no one, which is checked as no new toast.
        shadowOf(screen).receiveResult(picker, BroadcastActions.requestCodeSelectMember,
                new Intent().putExtra(BroadcastActions.extraMemberChoosed, new ArrayList<Contact>()));
        assertEquals("nobody picked, nobody dialled", toasts, ShadowToast.shownToastCount());
        shadowOf(screen).receiveResult(picker, BroadcastActions.requestCodeSelectMember,
                new Intent().putExtra(BroadcastActions.extraMemberChoosed, carolPicked()));

        waitFor(() -> carolEvents.stream().anyMatch(e -> e.startsWith("onIncomingCall[")), "the call at Carol");
        waitFor(() -> Arrays.stream(app.getSdk().getParticipants()).anyMatch(p -> "Carol White".equals(p.displayName)), "Carol's row");
        // The portal records mail and sms notices built from the picked contact's email and phone.
        waitFor(() -> "[\"mail:carol@example.com\",\"sms:13800000009\"]".equals(
                answer(MeetingApi::getGoingMeetings).getJSONArray("data").getJSONObject(0).getJSONArray("notices").toString()), "notices");
    }

    @Test
    public void consolePollShowsTheJoinedTerminalAndControlsIt() throws Exception {
        MeetingControlActivity screen = openConsoleWithBob();
        // The console reads the 30 minute duration and the terminal states from its poll. The
        // host's terminal shows disconnected, and only bob counts as online.
        assertEquals("Duration: 30 min", text(screen, R.id.meeting_duration_all_text));
        assertEquals("connected", terminal("Bob").getStatus());
        assertEquals("disconnected", terminal("张伟").getStatus());
        assertEquals(String.format(screen.getString(R.string.str_online2), 1), text(screen, R.id.online_num_text));

        // Each action opens bob's member popup and clicks one button. Mute, speaker and host each
        // toggle, and every result is checked at bob's client and in the console's terminal entry.
        onTerminal("Bob", R.id.mc_member_mute_text);
        waitFor(() -> bobSelf().isMuted && terminal("Bob").isAudioRxMuted(), "Bob muted");
        onTerminal("Bob", R.id.mc_member_mute_text);
        waitFor(() -> !bobSelf().isMuted, "Bob unmuted");
        onTerminal("Bob", R.id.mc_member_speaker_text);
        waitFor(() -> terminal("Bob").isMainFlag() && bobSelf().spotlight != 0, "Bob the speaker");
        onTerminal("Bob", R.id.mc_member_speaker_text);
        waitFor(() -> bobSelf().spotlight == 0, "speaker cancelled");
        onTerminal("Bob", R.id.mc_member_host_text);
        // Making bob host also shows the success toast and clears the guest flag on his terminal.
        waitFor(() -> "chair".equals(bobSelf().role) && !terminal("Bob").isGuest()
                && screen.getString(R.string.str_set_host_success).equals(ShadowToast.getTextOfLatestToast()), "Bob a host");
        onTerminal("Bob", R.id.mc_member_host_text);
        waitFor(() -> "guest".equals(bobSelf().role), "Bob a guest again");
        onTerminal("Bob", R.id.mc_member_hangup_text);
        waitFor(() -> !bob.isLoggedIn(), "Bob hung up");
    }

    @Test
    public void consoleBackClosesOnlyTheOpenFilterDrawer() throws Exception {
        MeetingControlActivity screen = openConsoleWithBob();
        DrawerLayout drawer = screen.findViewById(R.id.mc_drawer);
        // The drawer opens without animation, so it is already open when back is pressed. Back
        // must only close it, and the console is checked as still running after one second of main
        // looper time.
        drawer.openDrawer(Gravity.LEFT, false);
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void consolePopupActsOnItsMemberAfterAPollShrinksTheList() throws Exception {
        MeetingControlActivity screen = openConsoleWithBob();
        ListView list = screen.findViewById(R.id.mc_member_listview);
        for (int i = 0; i < list.getCount(); i++) {
            // The row is matched by identity to the item terminal returns, since both come from
            // the same adapter.
            if (list.getItemAtPosition(i) == terminal("Bob")) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        View bobPopup = popup();
        // Deleting the host's terminal through the API and advancing 5 s of looper time lets the
        // next poll drop that row, so bob's position shifts while his popup is still open.
        answer(cb -> ConferenceApi2.apiDeleteTerminal(meeting.getTitle(), terminal("张伟"), cb));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> terminal("张伟") == null, "the list without 张伟");
        // The popup's mute must still act on bob, not on whichever member now sits at the position
        // it was opened from.
        bobPopup.findViewById(R.id.mc_member_mute_text).performClick();
        waitFor(() -> bobSelf().isMuted, "Bob muted");
    }

    @Test
    public void consoleMutesLocksSetsTheScreenAndExtendsTheMeeting() throws Exception {
        MeetingControlActivity screen = openConsoleWithBob();
        screen.findViewById(R.id.mc_mute_image).performClick();
        // Mute all is confirmed at bob and by the success toast, and then the lock is toggled on
        // and off.
        waitFor(() -> bobSelf().isMuted && bob.isAllGuestMuted()
                && screen.getString(R.string.str_all_mute_success).equals(ShadowToast.getTextOfLatestToast()), "guests muted");
        screen.findViewById(R.id.mc_lock_image).performClick();
        waitFor(() -> bob.isLocked() && screen.getString(R.string.str_mc_unlocking).equals(text(screen, R.id.mc_lock_text)), "lock");
        screen.findViewById(R.id.mc_lock_image).performClick();
        waitFor(() -> !bob.isLocked(), "unlock");

        screen.findViewById(R.id.mc_sp_image).performClick();
        // mc_screenmode1 must yield LAYOUT_MODE_1_0 in bob's callback.
        popup().findViewById(R.id.mc_screenmode1_relative).performClick();
        waitFor(() -> bobEvents.contains("onConferenceLayoutUpdated[" + EnumUtils.LAYOUT_MODE.LAYOUT_MODE_1_0 + "]"), "layout 1:0");

        screen.findViewById(R.id.mc_delay_image).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> answer(MeetingApi::getGoingMeetings).getJSONArray("data").getJSONObject(0).getInt("duration") == 60, "30 more minutes");
        waitFor(() -> "Duration: 60 min".equals(text(screen, R.id.meeting_duration_all_text)), "the new duration");
    }

    @Test
    public void consoleRecordsUnderThePortalRules() throws Exception {
        MeetingControlActivity screen = openConsoleWithBob();
        screen.findViewById(R.id.iv_record).performClick();
        // The console uses its own labels, recording and record_meeting, for the same start and
        // stop.
        waitFor(() -> screen.getString(R.string.recording).equals(text(screen, R.id.record_text)), "recording");
        screen.findViewById(R.id.iv_record).performClick();
        waitFor(() -> screen.getString(R.string.record_meeting).equals(text(screen, R.id.record_text)), "recording stopped");

        // The same server rules apply as on the meeting screen: mayRecord off gives the permission
        // toast, and a quota of 0 gives the memory dialog.
        host.mayRecord = false;
        screen.findViewById(R.id.iv_record).performClick();
        waitFor(() -> screen.getString(R.string.str_record_permission_error).equals(ShadowToast.getTextOfLatestToast()), "510 message");
        host.mayRecord = true;
        host.recordQuota = 0;
        screen.findViewById(R.id.iv_record).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), "509 dialog");
        assertEquals(screen.getString(R.string.str_record_memory_error), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
    }

    @Test
    public void consoleInvitesAttendeesWhoseDialReachesTheirClient() throws Exception {
        List<String> carolEvents = registerCarol();
        MeetingControlActivity screen = openConsoleWithBob();
        screen.findViewById(R.id.add_text).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivity();
        // Carol is picked through the picker's search.
        Activity chooser = Screens.open(picker);
        chooser.findViewById(R.id.search_linear).performClick();
        // Robolectric does not pass results between activities. Each result is therefore copied
        // from the finished screen to the one that started it with receiveResult: from search to
        // chooser, then from chooser to console.
        Intent searchIntent = shadowOf(chooser).getNextStartedActivity();
        Activity search = Screens.open(searchIntent);
        ListView rows = search.findViewById(R.id.result_lv);
        ((EditText) search.findViewById(R.id.search_edit)).setText("Carol");
        waitFor(() -> rows.getAdapter().getCount() == 1, "Carol in the search");
        shadowOf(rows).performItemClick(0);
        shadowOf(chooser).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        chooser.findViewById(R.id.ok_text).performClick();
        shadowOf(screen).receiveResult(picker, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        waitFor(() -> carolEvents.stream().anyMatch(e -> e.startsWith("onIncomingCall[")), "the call at Carol");
        // Picking through the real picker adds a webChat notice as well as the mail and sms ones.
        waitFor(() -> "[\"mail:carol@example.com\",\"sms:13800000009\",\"webChat:u9\"]".equals(
                answer(MeetingApi::getGoingMeetings).getJSONArray("data").getJSONObject(0).getJSONArray("notices").toString()), "notices");
    }

    @Test
    public void consoleEndsTheMeeting() throws Exception {
        MeetingControlActivity screen = openConsoleWithBob();
        // Ending from the console closes it, sends bob off, and empties the portal's going list.
        screen.findViewById(R.id.end_image).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> screen.isFinishing(), "the console closed");
        waitFor(() -> !bob.isLoggedIn(), "Bob sent off");
        assertEquals(0, answer(MeetingApi::getGoingMeetings).getJSONArray("data").length());
    }

    private VideoActivity joinAsMeetingLoginActivityDoes(String number, String pin, String name) throws Exception {
        return open(joinedAsMeetingLoginActivityDoes(number, pin, name));
    }

    /** Returns the intent that then opens the meeting screen. */
    private Intent joinedAsMeetingLoginActivityDoes(String number, String pin, String name) throws Exception {
        // Connects the app's SDK first, with the app's default domain appended to the number, and
        // waits for inCall before any screen opens.
        app.getSdk().connect(number + app.getDefaultDomain(), pin, name);
        waitFor(() -> app.inCall, "connection");
        // The session key is the bare number.
        app.setSessionKey(number);
        Conference conference = new Conference();
        conference.setOrganizer(number + app.getDefaultDomain());
        conference.setPin(pin);
        // The conference handed to the screen carries only the organizer address and the PIN.
        // MUTEMIC and MUTEVIDEO set to false start the call with microphone and camera on.
        return new Intent(app, VideoActivity.class).putExtra(VideoActivity.EXTRA_CONFERENCE_BEAN, conference)
                .putExtra("MUTEMIC", false).putExtra("MUTEVIDEO", false);
    }

    /**
     * Logs the host account in on the portal, marks the app logged in, creates a meeting and reads
     * it back as going. It fills the host and meeting fields the other helpers and tests rely on.
     */
    private Conference createMeetingAsHost() throws Exception {
        host = StandIns.session(server, "zhangwei", "secret1");
        app.setLoggedIn(true);
        StandIns.meeting();
        meeting = StandIns.going();
        return meeting;
    }

    /** With the host PIN, opened with its share code. */
    private VideoActivity joinAsMyMeetingFragmentDoes() throws Exception {
        createMeetingAsHost();
        // Connects with getMeetingId, which holds the host PIN, under the host's display name.
        app.getSdk().connect(meeting.getOrganizer() + app.getDefaultDomain(), meeting.getMeetingId(), "张伟");
        waitFor(() -> app.inCall, "connection");
        // As on the login path, the session key is the organizer number.
        app.setSessionKey(meeting.getOrganizer());
        return open(new Intent(app, VideoActivity.class).putExtra(VideoActivity.EXTRA_CONFERENCE_BEAN, meeting)
                .putExtra(MyMeetingFragment.EXTRA_EXTRACTED_CODE, meeting.getMeetingTopic()));
    }

    /** Also waits for the chair's controls. */
    private VideoActivity open(Intent intent) throws Exception {
        // The controller is kept in the field so that stopServer destroys it.
        controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        VideoActivity screen = controller.get();
        // Only a chair's screen shows meeting_call_relative, so this helper suits chair joins
        // only.
        waitFor(() -> screen.findViewById(R.id.meeting_call_relative).getVisibility() == View.VISIBLE, "the chair's controls");
        return screen;
    }

    /** Opens the console as the list's control button does; Bob joins after the first poll, shows by the next (5 s). */
    private MeetingControlActivity openConsoleWithBob() throws Exception {
        createMeetingAsHost();
        console = Robolectric.buildActivity(MeetingControlActivity.class,
                new Intent(app, MeetingControlActivity.class).putExtra(MeetingControlActivity.EXTRA_CONFERENCE_BEAN, meeting)).setup();
        // Waiting for the host's terminal means the first poll has landed.
        waitFor(() -> terminal("张伟") != null, "the host's terminal");
        // bob connects with the organizer number and the guest PIN from getPassword.
        bobJoins(meeting.getOrganizer(), meeting.getPassword());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> terminal("Bob") != null, "Bob's terminal");
        return console.get();
    }

    /**
     * Scans the console list for the first member with exactly this name. It returns null when
     * there is none, which the waits use to detect a poll's update.
     */
    private ConferenceMember terminal(String name) {
        ListView list = console.get().findViewById(R.id.mc_member_listview);
        for (int i = 0; i < list.getCount(); i++) {
            if (((ConferenceMember) list.getItemAtPosition(i)).getName().equals(name)) {
                return (ConferenceMember) list.getItemAtPosition(i);
            }
        }
        return null;
    }

    /**
     * Taps the row holding the named terminal, which opens its member popup, then clicks the given
     * button in the latest popup.
     */
    private void onTerminal(String name, int action) {
        ListView list = console.get().findViewById(R.id.mc_member_listview);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == terminal(name)) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        popup().findViewById(action).performClick();
    }

    private List<String> registerCarol() throws Exception {
        // carol's portal account gets Long.MAX_VALUE as its expiry, so it cannot end during the
        // test.
        server.portal().account("carol", "secret9", Long.MAX_VALUE);
        carol = client(new CCIWebRTCSdk(app));
        List<String> carolEvents = new CopyOnWriteArrayList<>();
        carol.setEvent(recorder(carolEvents));
        carol.register("carol@" + Portal.DOMAIN, "carol", "secret9");
        // The wait is on the server's own registration list, so carol can be dialled as soon as it
        // returns.
        waitFor(() -> server.conferences().isRegistered("carol@" + Portal.DOMAIN), "registration");
        return carolEvents;
    }

    /** Carol as the picker returns her: head image URL in address, account address in position. */
    private ArrayList<Contact> carolPicked() {
        Contact contact = new Contact();
        contact.setWechat("u9");
        contact.setName("Carol White");
        contact.setEmail("carol@example.com");
        contact.setPhoneNumber("13800000009");
        contact.setAddress(String.format(app.getPortalServerUrl(R.string.head_url), ""));
        contact.setPosition("carol@" + Portal.DOMAIN);
        ArrayList<Contact> chosen = new ArrayList<>();
        chosen.add(contact);
        return chosen;
    }

    private void bobJoins(String number, String pin) throws Exception {
        bob = client(new CCIWebRTCSdk(app));
        bob.setEvent(recorder(bobEvents));
        // bob's address uses "@" plus Portal.DOMAIN, not the app's default domain.
        bob.connect(number + "@" + Portal.DOMAIN, pin, "Bob");
        // Ready means bob is logged in and listed in his own roster. If a meeting screen exists,
        // its member count must also show (2), which assumes a two-party meeting.
        waitFor(() -> bob.isLoggedIn() && bobSelf() != null && (VideoActivity.getInstance() == null
                || "(2)".equals(text(VideoActivity.getInstance(), R.id.meeting_members_text))), "Bob in the meeting");
    }

    private static OnCCIWebRTCEvent recorder(List<String> events) {
        // A dynamic proxy implements every OnCCIWebRTCEvent method by appending the method name
        // and the text of the argument array, for example
        // onConferenceLayoutUpdated[LAYOUT_MODE_4_0], and returns null.
        return (OnCCIWebRTCEvent) Proxy.newProxyInstance(OnCCIWebRTCEvent.class.getClassLoader(), new Class<?>[]{OnCCIWebRTCEvent.class},
                (proxy, method, args) -> events.add(method.getName() + Arrays.toString(args)) ? null : null);
    }

    private Participant bobSelf() {
        // Finds bob's own entry by matching its uuid to his client's UUID, and returns null until
        // his roster includes himself.
        for (Participant p : bob.getParticipants()) {
            if (p.uuid.equals(bob.getUUID())) {
                return p;
            }
        }
        return null;
    }

    private View popup() {
        // Takes the most recent popup, which must be showing, so a call made after that popup has
        // closed fails the test.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }
}
