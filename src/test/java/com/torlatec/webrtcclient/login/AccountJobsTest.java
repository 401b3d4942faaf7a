/*
 * Drives the account flows of the login package under Robolectric: launch and remembered login,
 * the guide carousel, form login and its history, refused logins, SMS registration, password reset
 * and change, and the main screen's tabs and begin menu. Before each test a StandInServer is
 * started through StandIns.start with an account "alice" / "Secret1", and it is stopped after the
 * test. Tests move between screens with the Screens helpers. They steer the login code by writing
 * the shared preferences that a remembered login reads (remember, prefs). Results are checked on
 * started intents, toasts, dialogs, MyApplication's user state and the portal's own records.
 */
package com.torlatec.webrtcclient.login;

import static com.torlatec.webrtcclient.Screens.open;
import static com.torlatec.webrtcclient.Screens.started;
import static com.torlatec.webrtcclient.Screens.text;
import static com.torlatec.webrtcclient.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.baozi.Zxing.CaptureActivity;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.StandIns;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.conference.NewMeetingActivity;
import com.torlatec.webrtcclient.p2pcall.juphone.a.b.CallEvent;

import java.time.Duration;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Portal;
import standin.StandInServer;

/** Account jobs from the start screen on, against the stand-in portal. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * The Robolectric application for the current test, used for resources, intents, preferences
     * and the history database.
     */
    private Application app;
    /**
     * Replaced before every test and stopped after it, so no portal or conference state carries
     * from one test to the next.
     */
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StandIns.start(app);
        // An expiry of Long.MAX_VALUE keeps the account valid in every test;
        // refusedLoginsStayOnTheFormWithTheReason overwrites it with an expiry in the past.
        server.portal().account("alice", "Secret1", Long.MAX_VALUE);
    }

    @After
    public void stopServer() {
        // As an @After method this runs even when the test fails.
        server.stop();
    }

    @Test
    public void rememberedLoginGoesFromTheStartScreenToTheMainScreen() throws Exception {
        // The preferences must be written before the launcher intent is opened so the login screen
        // finds a remembered name and password; no button is clicked later in this test.
        remember("alice", "Secret1");
        // The intent comes from the package manager, so this checks which activity the manifest
        // declares as the launcher.
        Activity start = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals(MeetingGuideActivity.class, start.getClass());
        Activity login = open(shadowOf(start).getNextStartedActivity());
        assertEquals(UserLoginActivity.class, login.getClass());

        // The app reaches IndexActivity with isAutoLogin set, which shows it took the remembered
        // path and not the form.
        Intent next = started(login);
        assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isAutoLogin", false));
        // The user id arrives after the intent is started, so the test waits for it before it
        // checks the login flag and the personal room number.
        waitFor(() -> "u6".equals(MyApplication.getInstance().getUserInfo().getUserId()));
        assertTrue(MyApplication.getInstance().getLoggedIn());
        assertEquals("6000006", MyApplication.getInstance().getUserInfo().getPersonalVmr().getNumber());
        waitFor(() -> server.conferences().isRegistered("alice@" + Portal.DOMAIN));
        FragmentActivity index = (FragmentActivity) open(next);
        // On first open the meeting tab is the visible fragment.
        assertTrue(index.getSupportFragmentManager().findFragmentByTag(IndexActivity.MEETING_TAG).isVisible());
    }

    @Test
    public void guideCarouselTurnsItsPagesAndCloses() throws Exception {
        // The guide is reached from the register screen's more group, not from the start screen.
        Activity register = open(new Intent(app, RegisterActivity.class));
        register.findViewById(R.id.more_viewgroup).performClick();
        Activity guide = open(shadowOf(register).getNextStartedActivity());
        assertEquals(AppGuideActivity.class, guide.getClass());
        ViewPager pager = guide.findViewById(R.id.viewpager);
        int first = pager.getCurrentItem();
        // Only the first page's position modulo 4 is checked, matching the four indicator points
        // indexed below; a pager that starts at any multiple of 4 passes.
        assertEquals(0, first % 4);
        // Three seconds of main-looper time must turn exactly one page: for example 0 becomes 1,
        // or 400 becomes 401.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        int shown = pager.getCurrentItem();
        assertEquals(first + 1, shown);
        // The point at shown % 4 must be enabled; with shown = 1 that is child 1 of group_point.
        assertTrue(((ViewGroup) guide.findViewById(R.id.group_point)).getChildAt(shown % 4).isEnabled());
        // Page 1's title is on page 1 only, no caption under the pages keeps it.
        ArrayList<View> withFirstTitle = new ArrayList<>();
        // The search covers the whole decor view, including pages the pager keeps attached off
        // screen, so a single match shows the title text appears once.
        guide.getWindow().getDecorView().findViewsWithText(withFirstTitle, app.getString(R.string.str_experience_conference), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, withFirstTitle.size());
        guide.findViewById(R.id.close_img).performClick();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void formLoginSavesTheAccountAndTheHistoryFillsTheFormAgain() throws Exception {
        // Three names go in oldest first; after alice logs in there are four, and the popup is
        // expected to show three of them with alice first.
        for (String earlier : new String[]{"ann", "bob", "cat"}) { // the oldest gives way, the newest shows first
            // The rows are written straight through HistoryDao before the login screen opens, so
            // the screen only reads them.
            new HistoryDao(app).insert(new LoginHistoryItem(earlier, "pw"));
        }
        Activity login = open(new Intent(app, UserLoginActivity.class));
        type(login, R.id.username_edit, "alice");
        type(login, R.id.password_edit, "Secret1");
        login.findViewById(R.id.login_button).performClick();
        // A form login starts the next screen without waiting on anything the test has to poll.
        Intent next = started(login);
        assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
        // The default is true, so a missing extra fails the check just as a wrong value does.
        assertFalse(next.getBooleanExtra("isAutoLogin", true));
        assertTrue(prefs().getBoolean(app.getString(R.string.PREF_WEBRTC_REMEMBER_ME), false));
        // The password is stored DES-encrypted through AppHelper, and decrypting it gives back the
        // typed text.
        assertEquals("Secret1", AppHelper.decryptDes(prefs().getString(app.getString(R.string.PREF_WEBRTC_USERPASSWORD), "")));

        // Only the preferences are cleared; the history lives in HistoryDao's storage, so the
        // popup still has entries while the form opens empty.
        prefs().edit().clear().commit(); // as after logging out
        Activity again = open(new Intent(app, UserLoginActivity.class));
        assertEquals("", text(again, R.id.username_edit));
        again.findViewById(R.id.history_image).performClick();
        ListPopupWindow popup = shadowOf(app).getLatestListPopupWindow();
        // Four logins were recorded (ann, bob, cat, alice), and three rows are expected.
        assertEquals(3, popup.getListView().getCount());
        // Item 0 is the newest entry, alice; picking it fills both the name and the password, so
        // history keeps the password too.
        popup.performItemClick(0);
        assertEquals("alice", text(again, R.id.username_edit));
        assertEquals("Secret1", text(again, R.id.password_edit));
    }

    @Test
    public void refusedLoginsStayOnTheFormWithTheReason() throws Exception {
        Activity login = open(new Intent(app, UserLoginActivity.class));
        type(login, R.id.username_edit, "alice");
        type(login, R.id.password_edit, "wrong1");
        login.findViewById(R.id.login_button).performClick();
        // The refusal comes back from the portal asynchronously, so the test waits for the toast
        // text.
        waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));

        // Re-adding alice with an expiry one second in the past keeps the password right and makes
        // the account expired.
        server.portal().account("alice", "Secret1", System.currentTimeMillis() - 1000);
        type(login, R.id.password_edit, "Secret1");
        login.findViewById(R.id.login_button).performClick();
        // The latest dialog may not yet be the one with a message view, so the condition requires
        // a showing dialog that has android.R.id.message.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        Dialog expired = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.str_login_expired_error), text(expired.getWindow().getDecorView(), android.R.id.message));
        // An expired account shows the dialog but starts no activity and does not mark the app
        // logged in.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(MyApplication.getInstance().getLoggedIn());
    }

    @Test
    public void rememberedLoginWithoutAPasswordShowsTheForm() throws Exception {
        // With a remembered name but an empty password, the screen stays on the form and only the
        // name is filled from the preferences.
        remember("alice", "");
        Activity login = open(new Intent(app, UserLoginActivity.class));
        assertNotNull(login.findViewById(R.id.login_button));
        assertEquals("alice", text(login, R.id.username_edit));
    }

    @Test
    public void registrationWithTheSmsCodeSignsInAndShowsThePersonalRoom() throws Exception {
        Activity register = open(new Intent(app, RegisterActivity.class));
        type(register, R.id.phone_number_edit, "13912345678");
        register.findViewById(R.id.validate_code_get_text).performClick();
        // The test takes the code the portal recorded for the phone number, once requesting it has
        // reached the portal.
        waitFor(() -> server.portal().code("13912345678") != null);
        type(register, R.id.validate_code_edit, server.portal().code("13912345678"));
        type(register, R.id.password_edit, "Secret2");
        register.findViewById(R.id.next_btn).performClick();

        Intent perfect = started(register);
        assertEquals(PerfectInfoActivity.class.getName(), perfect.getComponent().getClassName());
        // Registration also writes the phone number as the newest login history row.
        assertEquals("13912345678", new HistoryDao(app).queryAll().get(0).getUsername());
        // The user id is set asynchronously after PerfectInfoActivity is started, so the test
        // waits before opening it.
        waitFor(() -> !AppHelper.isInvalidString(MyApplication.getInstance().getUserInfo().getUserId()));
        Activity info = open(perfect);
        assertEquals(app.getString(R.string.str_user_email_input), ((TextView) info.findViewById(R.id.email_edit)).getHint().toString());
        type(info, R.id.email_edit, "new.user@example.com");
        // Confirming stores the typed email on MyApplication's user info and starts
        // RegisterSuccessActivity.
        info.findViewById(R.id.ok_btn).performClick();
        Activity success = open(started(info));
        assertEquals(RegisterSuccessActivity.class, success.getClass());
        // A portal login with the new password proves the account was created with it.
        assertNotNull(server.portal().login("13912345678", "Secret2"));
        assertEquals(MyApplication.getInstance().getUserInfo().getPersonalVmr().getNumber(), text(success, R.id.personal_room_text));
        assertEquals("new.user@example.com", MyApplication.getInstance().getUserInfo().getEmail());

        success.findViewById(R.id.experience_btn).performClick();
        Intent index = shadowOf(success).getNextStartedActivity();
        assertEquals(IndexActivity.class.getName(), index.getComponent().getClassName());
        // The default is true, so only an explicit false extra passes.
        assertFalse(index.getBooleanExtra("isGoToCloudRoom", true));
    }

    @Test
    public void registrationRefusesAWrongCodeATakenPhoneAndAShortPassword() throws Exception {
        Activity register = open(new Intent(app, RegisterActivity.class));
        // Each row holds a phone number, a code, a password and the toast expected for that input.
        String[][] cases = {
                {"13912345678", "000000", "Secret2", "验证码错误"},
                {"13800000006", "000000", "Secret2", "该手机号已注册"},
                {"13912345678", "000000", "abc", app.getString(R.string.str_password_format_error)},
        };
        // The rows reuse one register screen; each field is overwritten before each click, and
        // waitFor lets toasts that come from the portal arrive.
        for (String[] c : cases) {
            type(register, R.id.phone_number_edit, c[0]);
            type(register, R.id.validate_code_edit, c[1]);
            type(register, R.id.password_edit, c[2]);
            register.findViewById(R.id.next_btn).performClick();
            waitFor(() -> c[3].equals(ShadowToast.getTextOfLatestToast()));
        }
        // None of the three attempts starts a screen or signs in.
        assertNull(shadowOf(register).getNextStartedActivity());
        assertFalse(MyApplication.getInstance().getLoggedIn());
    }

    @Test
    public void forgottenPasswordIsResetWithTheMailedCodeAndTheAppStartsAgain() throws Exception {
        Activity login = open(new Intent(app, UserLoginActivity.class));
        // The email typed as the user name is carried into the forget-password screen.
        type(login, R.id.username_edit, "alice@example.com");
        login.findViewById(R.id.pwd_find_edit).performClick();
        Activity forget = open(shadowOf(login).getNextStartedActivity());
        assertEquals(ForgetPasswordActivity.class, forget.getClass());
        assertEquals("alice@example.com", text(forget, R.id.email_edit));
        // Verifying makes the portal record a code for the email, which the reset screen then
        // needs.
        forget.findViewById(R.id.vertify_btn).performClick();
        Activity reset = open(started(forget));
        assertEquals(NewPasswordActivity.class, reset.getClass());

        type(reset, R.id.validate_edit, server.portal().code("alice@example.com"));
        type(reset, R.id.new_pwd_edit, "Newpass1");
        reset.findViewById(R.id.ok_btn).performClick();
        waitFor(() -> "密码已重置".equals(ShadowToast.getTextOfLatestToast()));
        // The restart is posted after the toast, so one second of main-looper time lets it start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent restart = shadowOf(reset).getNextStartedActivity();
        assertEquals(MeetingGuideActivity.class.getName(), restart.getComponent().getClassName());
        // The default is true, so the flag must have been written false.
        assertFalse(prefs().getBoolean(app.getString(R.string.PREF_WEBRTC_LOGIN), true));
        // The new password works on the portal, so the reset reached it.
        assertNotNull(server.portal().login("alice", "Newpass1"));
    }

    @Test
    public void resetRefusesAWrongCodeAndAWeakPassword() throws Exception {
        // The reset screen is opened directly with the emailOrPhone extra that
        // ForgetPasswordActivity would pass.
        Intent intent = new Intent(app, NewPasswordActivity.class).putExtra("emailOrPhone", "alice@example.com");
        Activity reset = open(intent);
        // No code was requested in this test, so the portal refuses this one.
        type(reset, R.id.validate_edit, "000000");
        type(reset, R.id.new_pwd_edit, "Newpass1");
        reset.findViewById(R.id.ok_btn).performClick();
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        type(reset, R.id.new_pwd_edit, "newpass");
        reset.findViewById(R.id.ok_btn).performClick();
        // No waitFor here: the assertion follows the click at once, so the format refusal is shown
        // synchronously.
        assertEquals(app.getString(R.string.str_password_format_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(reset).getNextStartedActivity());
        // Neither attempt changed the portal password.
        assertNotNull(server.portal().login("alice", "Secret1"));
    }

    @Test
    public void passwordChangeReachesThePortalAndStartsTheAppAgain() throws Exception {
        // Opening the signed-in main screen first gives the change screen a signed-in user.
        open(signIn());
        Activity change = open(new Intent(app, ChangePasswordActivity.class));
        type(change, R.id.old_pwd_edit, "Secret1");
        type(change, R.id.new_pwd_edit, "Changed1");
        type(change, R.id.new_pwd_again_edit, "Changed1");
        change.findViewById(R.id.ok_text).performClick();
        waitFor(() -> "密码修改成功".equals(ShadowToast.getTextOfLatestToast()));
        // The restart is posted after the toast, so the main looper is run for one second before
        // reading it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent restart = shadowOf(change).getNextStartedActivity();
        assertEquals(MeetingGuideActivity.class.getName(), restart.getComponent().getClassName());
        // The default is true, so the remember-me flag must have been cleared.
        assertFalse(prefs().getBoolean(app.getString(R.string.PREF_WEBRTC_REMEMBER_ME), true));
        assertNotNull(server.portal().login("alice", "Changed1"));
    }

    @Test
    public void passwordChangeChecksTheInputAndOffersTheResetByCode() throws Exception {
        open(signIn());
        Activity change = open(new Intent(app, ChangePasswordActivity.class));
        String[][] cases = {
                {"Wrong11", "Changed1", "Changed1", "原密码有误！"},
                {"Secret1", "Changed1", "Changed2", "两次密码不同！"},
                {"Secret1", "changed", "changed", app.getString(R.string.str_password_format_error)},
        };
        // Each row holds the old password, the new one, its repeat and the expected toast; the
        // toast is read right after the click, so each refusal is shown synchronously.
        for (String[] c : cases) {
            type(change, R.id.old_pwd_edit, c[0]);
            type(change, R.id.new_pwd_edit, c[1]);
            type(change, R.id.new_pwd_again_edit, c[2]);
            change.findViewById(R.id.ok_text).performClick();
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // None of the refused attempts changed the portal password.
        assertNotNull(server.portal().login("alice", "Secret1"));
        // the reset code goes to the signed-in user's email
        change.findViewById(R.id.others_text).performClick();
        assertEquals("alice@example.com", text(open(shadowOf(change).getNextStartedActivity()), R.id.email_edit));
    }

    @Test
    public void mainScreenSwitchesTabsAndItsBeginMenuOpensNewJoinAndScan() throws Exception {
        // Without a login, IndexActivity finishes itself and starts the login screen.
        Activity signedOut = open(new Intent(app, IndexActivity.class));
        assertTrue(signedOut.isFinishing());
        assertEquals(UserLoginActivity.class.getName(), shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());

        FragmentActivity index = (FragmentActivity) open(signIn());
        // tags[i] is the fragment that tabs[i] should show; the order ends on the meeting tab.
        String[] tags = {IndexActivity.P2PCALL_TAG, IndexActivity.CONTACT_TAG, IndexActivity.SETTING_TAG, IndexActivity.MEETING_TAG};
        int[] tabs = {R.id.menu_call_relative, R.id.menu_directories_relative, R.id.menu_setup_relative, R.id.menu_meeting_relative};
        for (int i = 0; i < tabs.length; i++) {
            index.findViewById(tabs[i]).performClick();
            // Idling the main looper lets the fragment transaction from the click finish before
            // visibility is read.
            shadowOf(Looper.getMainLooper()).idle();
            for (String tag : tags) {
                Fragment tab = index.getSupportFragmentManager().findFragmentByTag(tag);
                // Only the chosen tab's fragment may be visible; a fragment not yet created counts
                // as hidden. The tag is the failure message.
                assertEquals(tag, tag.equals(tags[i]), tab != null && tab.isVisible());
            }
        }

        // the cloud call service's login result shows or hides the warning on the Calls tab
        EventBus.getDefault().post(new CallEvent(CallEvent.CallEventType.LOGINFAIL));
        // The visibility is asserted right after the post, so the event is delivered and handled
        // before post returns.
        assertEquals(View.VISIBLE, index.findViewById(R.id.p2p_warning_img).getVisibility());
        EventBus.getDefault().post(new CallEvent(CallEvent.CallEventType.LOGINSUCCESS));
        assertEquals(View.GONE, index.findViewById(R.id.p2p_warning_img).getVisibility());

        ShadowActivity shadow = shadowOf(index);
        index.findViewById(R.id.begin_new_relative).performClick();
        Intent create = shadow.getNextStartedActivity();
        // The default 0 is not the expected value 2, so the extra must be set.
        assertEquals(2, create.getIntExtra(NewMeetingActivity.MEETING_MODEL_EXTRA, 0));
        assertEquals(NewMeetingActivity.class, open(create).getClass());
        index.findViewById(R.id.begin_mobile_relative).performClick();
        assertEquals(MeetingLoginActivity.class, open(shadow.getNextStartedActivity()).getClass());
        index.findViewById(R.id.begin_scan_relative).performClick();
        // Scanning starts CaptureActivity for a result with request code 3.
        ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
        assertEquals(3, scan.requestCode);
        assertEquals(CaptureActivity.class, open(scan.intent).getClass());
        // A scan result carrying the portal's quick-attend URL leads to the join screen.
        shadow.receiveResult(scan.intent, 3, new Intent().putExtra("ScanResult", server.portalUrl() + "/h5/help/quick-attend"));
        assertEquals(MeetingLoginActivity.class, open(shadow.getNextStartedActivity()).getClass());
        // After 400 ms of main-looper time the begin menu group is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, index.findViewById(R.id.begin_relative).getVisibility());
    }

    @Test
    public void mainScreenRecreatedOnTheContactsTabHoldsOneMeetingTabAndShowsOneTab() throws Exception {
        signIn();
        // The activity is built through a controller so that it can be recreated below.
        ActivityController<IndexActivity> controller = Robolectric.buildActivity(IndexActivity.class).setup();
        controller.get().findViewById(R.id.menu_directories_relative).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Recreating while the contacts tab is shown restores the fragments that were added
        // before.
        FragmentManager fragments = controller.recreate().get().getSupportFragmentManager();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one fragment with the meeting tag may exist after recreation, and exactly one
        // fragment may be visible.
        assertEquals(1, fragments.getFragments().stream().filter(f -> IndexActivity.MEETING_TAG.equals(f.getTag())).count());
        assertEquals(1, fragments.getFragments().stream().filter(Fragment::isVisible).count());
    }

    /** Signs in through the remembered login. */
    private Intent signIn() throws Exception {
        // Same remembered-login path as the launch test; the IndexActivity intent is returned
        // unopened, and the method returns only after the user id "u6" is set.
        remember("alice", "Secret1");
        Activity login = open(new Intent(app, UserLoginActivity.class));
        Intent next = started(login);
        waitFor(() -> "u6".equals(MyApplication.getInstance().getUserInfo().getUserId()));
        return next;
    }

    private void remember(String user, String password) throws Exception {
        // Sets the login and remember-me flags with the name and the DES-encrypted password;
        // commit writes synchronously, so the next screen opened reads them.
        prefs().edit().putBoolean(app.getString(R.string.PREF_WEBRTC_LOGIN), true)
                .putBoolean(app.getString(R.string.PREF_WEBRTC_REMEMBER_ME), true)
                .putString(app.getString(R.string.PREF_WEBRTC_USERNAME), user)
                .putString(app.getString(R.string.PREF_WEBRTC_USERPASSWORD), AppHelper.encryptDes(password)).commit();
    }

    private SharedPreferences prefs() {
        // The same named preferences file the app's login settings are written to and asserted on
        // in these tests.
        return app.getSharedPreferences(app.getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
    }

    /**
     * Sets the text directly, without key events; the id must name a TextView or a subclass such
     * as EditText.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
