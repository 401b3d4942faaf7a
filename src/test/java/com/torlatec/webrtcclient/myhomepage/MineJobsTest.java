/*
 * Robolectric tests drive the Mine tab and the screens it opens, against the server that
 * StandIns.start launches in setUp and tearDown stops. Each test that needs a user signs in
 * through mine(). mine() creates the account, waits for the user's personal room number, opens the
 * main screen and switches to the setup tab. A child screen is reached by popping the intent the
 * click queued on the parent's shadow and opening it with open(), which first copies the intent
 * through a Parcel. An editor's result is handed back to its parent by hand with receiveResult.
 * Work that goes over the network is awaited with waitFor or waitForValue rather than asserted at
 * once.
 */
package com.torlatec.webrtcclient.myhomepage;

import static com.torlatec.webrtcclient.Screens.idle;
import static com.torlatec.webrtcclient.Screens.signIn;
import static com.torlatec.webrtcclient.Screens.started;
import static com.torlatec.webrtcclient.Screens.text;
import static com.torlatec.webrtcclient.Screens.waitFor;
import static com.torlatec.webrtcclient.Screens.waitForValue;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.webkit.WebView;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.Screens;
import com.torlatec.webrtcclient.StandIns;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.login.IndexActivity;
import com.torlatec.webrtcclient.login.UserLoginActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MineJobsTest {

    private Application app;
    /**
     * Each test reaches this server through portalUrl(), portal(), conferences() and appStore(); a
     * fresh one is started in setUp and stopped in tearDown.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Started before any screen opens, since mine() registers the account on it and sign-in
        // talks to it.
        server = StandIns.start(app);
    }

    @After
    public void tearDown() {
        // JUnit runs this even when a test fails, so the server never outlives its test.
        server.stop();
    }

    /** Robolectric tells a file's type only when decoding streams, so files are decoded as streams. */
    @Implements(BitmapFactory.class)
    public static class FileTypeBitmapFactory extends ShadowBitmapFactory {
        /**
         * Takes the place of BitmapFactory.decodeFile while this shadow is active: the path is
         * opened and passed to decodeStream with the caller's options unchanged, so a bounds-only
         * request still fills the options' size fields. A file that can't be opened yields null
         * instead of an exception.
         */
        @Implementation
        protected static Bitmap decodeFile(String path, BitmapFactory.Options options) {
            // Try-with-resources closes the stream whether decoding succeeds or throws.
            try (InputStream in = new FileInputStream(path)) {
                return BitmapFactory.decodeStream(in, null, options);
            } catch (IOException e) {
                return null;
            }
        }
    }

    /** My info renames on the portal; a camera photo becomes the head, which opens full screen. */
    @Test
    @Config(shadows = FileTypeBitmapFactory.class)
    public void profileIsShownEditedAndGivenAHead() throws Exception {
        // Held for the wait further down, where this count of pending requests must fall to zero
        // before the photo step starts.
        AtomicInteger pending = Screens.pendingRequests();
        IndexActivity index = mine();
        // These are the values the portal returns for the account mine() creates; the room number
        // is the one sign-in waited for.
        assertEquals("Alice Smith", text(index, R.id.cur_name_text));
        assertEquals("alice@example.com", text(index, R.id.cur_email_text));
        assertEquals("6000006", text(index, R.id.cloud_room_text));

        index.findViewById(R.id.head_image).performClick();
        // getNextStartedActivity pops the intent the click queued, and open builds that screen
        // from a parcelled copy.
        Activity info = open(shadowOf(index).getNextStartedActivity());
        assertEquals("Architect", text(info, R.id.post_text));
        assertEquals("研发部", text(info, R.id.dept_text));
        info.findViewById(R.id.nickname_relative).performClick();
        Intent edit = shadowOf(info).getNextStartedActivity();
        // The editor gets a copy, while the original intent is kept so receiveResult can match the
        // result to this request.
        Activity editor = open(edit);
        ((EditText) editor.findViewById(R.id.user_info_edit)).setText("Ali");
        editor.findViewById(R.id.ok_text).performClick();
        // Saving goes to the server, so the editor finishes only when the answer arrives; polling
        // isFinishing waits for that.
        waitFor(() -> editor.isFinishing());
        // Nothing routes results between screens opened by hand, so the editor's code and a
        // parcelled copy of its data are delivered to the info screen here.
        shadowOf(info).receiveResult(edit, shadowOf(editor).getResultCode(), delivered(shadowOf(editor).getResultIntent()));
        assertEquals("Ali", text(info, R.id.nickname_text));
        // The screens ask for the user again, and an answer from before the photo mustn't come last.
        waitFor(() -> pending.get() == 0);

        // Camera permission and mounted external storage are both set before the head is clicked,
        // so the take-photo path finds them when it checks.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        info.findViewById(R.id.head_relative).performClick();
        // The head click shows a popup rather than a new screen; the latest popup on the
        // application shadow is that one.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.takephoto_relative).performClick();
        Intent camera = shadowOf(info).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The screen tells the camera where to save through EXTRA_OUTPUT; writing a 64 by 64 JPEG
        // to that path plays the camera's part.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // A null data intent means the result carries nothing but the saved file.
        shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
        // Uploading is asynchronous, so the test waits until the latest toast is exactly this
        // text.
        waitFor(() -> "头像上传成功".equals(ShadowToast.getTextOfLatestToast()));
        // The main screen's head fills in only after it hears of the upload; waiting for a
        // drawable keeps the check from running before that.
        waitFor(() -> ((android.widget.ImageView) index.findViewById(R.id.head_image)).getDrawable() != null);

        index.findViewById(R.id.head_image).performClick();
        // Reopened after the photo, the info screen must still show the renamed nickname and the
        // post, so no older user data has overwritten them.
        Activity again = open(shadowOf(index).getNextStartedActivity());
        assertEquals("Ali", text(again, R.id.nickname_text));
        assertEquals("Architect", text(again, R.id.post_text));
        again.findViewById(R.id.head_relative).performClick();
        Intent head = shadowOf(again).getNextStartedActivity();
        // The head screen receives the head's URL as an extra; it must be the server's /file/head
        // address with a path starting with f.
        String headUrl = head.getStringExtra(BroadcastActions.extraHeadPath);
        assertTrue(headUrl, headUrl.startsWith(server.portalUrl() + "/file/head?path=f"));
        // Fetching the URL directly must return HTTP 200, so the uploaded file is actually served.
        assertEquals(200, ((HttpURLConnection) new URL(headUrl).openConnection()).getResponseCode());
        Activity headScreen = open(head);
        assertEquals(View.VISIBLE, headScreen.findViewById(R.id.change_head_text).getVisibility());
    }

    /** A camera that answers with an empty intent, not none, still gives the head. */
    @Test
    @Config(shadows = FileTypeBitmapFactory.class)
    public void aCameraPhotoReturnedWithAnEmptyIntentStillBecomesTheHead() throws Exception {
        IndexActivity index = mine();
        index.findViewById(R.id.head_image).performClick();
        Activity info = open(shadowOf(index).getNextStartedActivity());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        info.findViewById(R.id.head_relative).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.takephoto_relative).performClick();
        Intent camera = shadowOf(info).getNextStartedActivity();
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // Unlike the null in the test above, this is a non-null intent with no data, and the photo
        // must still be read from the EXTRA_OUTPUT file.
        shadowOf(info).receiveResult(camera, Activity.RESULT_OK, new Intent());
        waitFor(() -> "头像上传成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A host PIN must be four characters; the saved one admits the host to the room. */
    @Test
    public void cloudRoomIsRenamedAndGetsANewPin() throws Exception {
        IndexActivity index = mine();
        index.findViewById(R.id.cloud_room_relative).performClick();
        Activity room = open(shadowOf(index).getNextStartedActivity());
        // The room number matches the Mine tab, and the room name starts out as the user's full
        // name.
        assertEquals("6000006", text(room, R.id.cloud_room_num_text));
        assertEquals("Alice Smith", text(room, R.id.cloud_room_name_text));

        room.findViewById(R.id.cloud_room_name_relative).performClick();
        Intent rename = shadowOf(room).getNextStartedActivity();
        Activity nameEditor = open(rename);
        ((EditText) nameEditor.findViewById(R.id.cloud_room_name_edit)).setText("Project room");
        nameEditor.findViewById(R.id.ok_text).performClick();
        waitFor(() -> nameEditor.isFinishing());
        // As with the nickname, the result is delivered by hand to the room screen.
        shadowOf(room).receiveResult(rename, shadowOf(nameEditor).getResultCode(), delivered(shadowOf(nameEditor).getResultIntent()));
        assertEquals("Project room", text(room, R.id.cloud_room_name_text));

        room.findViewById(R.id.cloud_room_pwd_relative).performClick();
        Intent repin = shadowOf(room).getNextStartedActivity();
        Activity pinEditor = open(repin);
        EditText pin = pinEditor.findViewById(R.id.cloud_room_pin_edit);
        // Three characters fail the four-character rule: the toast shows the str_must4numbers text
        // and the editor stays open.
        pin.setText("123");
        pinEditor.findViewById(R.id.ok_text).performClick();
        assertEquals(app.getString(R.string.str_must4numbers), ShadowToast.getTextOfLatestToast());
        assertFalse(pinEditor.isFinishing());
        pin.setText("4321");
        pinEditor.findViewById(R.id.ok_text).performClick();
        // Four digits pass, so the editor saves and finishes once the server has answered.
        waitFor(() -> pinEditor.isFinishing());
        shadowOf(room).receiveResult(repin, shadowOf(pinEditor).getResultCode(), delivered(shadowOf(pinEditor).getResultIntent()));
        assertEquals("4321", text(room, R.id.cloud_room_pin_text));
        // The PIN is read back from the server's conference record, so it must have been sent, not
        // only shown on screen.
        assertEquals("4321", server.conferences().conference("6000006").hostPin);
    }

    /** Pages open from the stand-in; empty feedback is refused; logout returns to the login screen. */
    @Test
    public void pagesFeedbackHotlineAndLogout() throws Exception {
        IndexActivity index = mine();
        // Help, About and register each start the browser screen, checked by assertPage; the PC
        // guide instead opens a screen with an image.
        index.findViewById(R.id.help_support_relative).performClick();
        Activity help = open(shadowOf(index).getNextStartedActivity());
        help.findViewById(R.id.help_quick_attend_relative).performClick();
        assertPage(shadowOf(help).getNextStartedActivity(), "快速入会");
        help.findViewById(R.id.pc_guide_relative).performClick();
        assertNotNull(open(shadowOf(help).getNextStartedActivity()).findViewById(R.id.pc_guide_image));
        index.findViewById(R.id.about_relative).performClick();
        Activity about = open(shadowOf(index).getNextStartedActivity());
        about.findViewById(R.id.about_cloud_room_relative).performClick();
        assertPage(shadowOf(about).getNextStartedActivity(), "云会议");
        index.findViewById(R.id.register_relative).performClick();
        // The expected text holds the account's name and email, so the page must reflect the
        // signed-in user.
        assertPage(shadowOf(index).getNextStartedActivity(), "企业：示例科技，申请人：Alice Smith，邮箱：alice@example.com");

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        index.findViewById(R.id.help_quick_feedback_relative).performClick();
        Activity feedback = open(shadowOf(index).getNextStartedActivity());
        // A send with the box empty must show a toast and leave the screen open.
        feedback.findViewById(R.id.send_btn).performClick();
        waitFor(() -> "反馈内容不能为空".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(feedback.isFinishing());
        ((EditText) feedback.findViewById(R.id.content_edit)).setText("Works well");
        feedback.findViewById(R.id.send_btn).performClick();
        // Once the text is filled in, the send finishes the screen and the thanks toast becomes
        // the latest one.
        waitFor(() -> feedback.isFinishing());
        assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());

        index.findViewById(R.id.help_customer_hotline_relative).performClick();
        // The hotline entry shows a support-library AlertDialog, and its positive button leads to
        // the dialer.
        AlertDialog hotline = (AlertDialog) ShadowDialog.getLatestDialog();
        hotline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dial intent is started from posted work, so the main looper is run before the intent
        // is read.
        idle();
        Intent dial = shadowOf(index).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // ACTION_DIAL with a tel: URI only opens the dialer with the number filled in, so no call
        // permission is involved.
        assertEquals("tel:" + app.getString(R.string.str_customer_hotline_number), dial.getDataString());

        // The token is read before logout so the server can be asked about this same token
        // afterwards.
        String token = MyApplication.getInstance().getUserInfo().getToken();
        index.findViewById(R.id.logout_text).performClick();
        assertEquals(UserLoginActivity.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
        assertTrue(index.isFinishing());
        assertFalse(MyApplication.getInstance().loginSucceeded);
        // Logout reaches the server asynchronously, so the current-user endpoint is polled until
        // its reply contains 507.
        waitFor(() -> get(server.portalUrl() + "/api/user/current?token=" + token).contains("507"));
    }

    /** Screens with translated titles are told; after a restart the start screen uses the saved language. */
    @Test
    public void languageIsSwitchedAndSaved() throws Exception {
        // Collects the action of every language-change broadcast sent during the test.
        List<String> heard = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, new IntentFilter(BroadcastActions.languageChangeAction));
        Activity language = open(new Intent(app, LanguageActivity.class));
        language.findViewById(R.id.btn_chinese).performClick();
        idle();
        // After the Chinese button, the application's configuration locale must be simplified
        // Chinese, and the choice is saved as zh_CN.
        assertEquals(Locale.SIMPLIFIED_CHINESE, app.getResources().getConfiguration().locale);
        SharedPreferences settings = app.getSharedPreferences(app.getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
        assertEquals("zh_CN", settings.getString(app.getString(R.string.PREF_LANGUAGE), ""));
        // Setting US English qualifiers and calling onCreate again acts as a restart; the saved
        // Chinese must still win over the system language.
        RuntimeEnvironment.setQualifiers("+en-rUS");
        app.onCreate();
        Activity start = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The start screen is opened from the launch intent, and its text must be the Chinese
        // string, not the English one the qualifiers would give.
        assertEquals("轻松组织会议", text(start, R.id.pic_text));
        // Turning the phone brings the system's language back, and the saved one is applied again.
        RuntimeEnvironment.setQualifiers("+en-rUS-land");
        app.onConfigurationChanged(app.getResources().getConfiguration());
        assertEquals("轻松组织会议", text(open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())), R.id.pic_text));
        language.findViewById(R.id.btn_english).performClick();
        idle();
        assertEquals(Locale.ENGLISH, app.getResources().getConfiguration().locale);
        assertEquals("en", settings.getString(app.getString(R.string.PREF_LANGUAGE), ""));
        // Exactly two broadcasts are expected across the two button clicks, the restart and the
        // rotation.
        assertEquals(2, heard.size());
    }

    /** Up to date with the installed version; a newer one is offered, downloaded and handed to the installer. */
    @Test
    public void aboutChecksTheStoreForUpdates() throws Exception {
        Activity about = open(new Intent(app, AboutActivity.class));
        about.findViewById(R.id.current_version_relative).performClick();
        // The store check finishes asynchronously, so the test polls until a dialog exists.
        Dialog latest = waitForValue(ShadowDialog::getLatestDialog);
        String message = ((TextView) latest.findViewById(android.R.id.message)).getText().toString();
        // With nothing published yet, the message must say the installed version is the newest.
        assertTrue(message, message.contains(app.getString(R.string.str_update_isnewest)));
        latest.dismiss();

        Properties build = new Properties();
        // Robolectric's test_config.properties names the resource APK built for the tests; its
        // bytes become the published package so the download can be compared byte for byte.
        build.load(getClass().getResourceAsStream("/com/android/tools/test_config.properties"));
        byte[] apk = Files.readAllBytes(Paths.get(build.getProperty("android_resource_apk")));
        // Version code 2 and name 2.0 are published with release notes, and the offer must show
        // them as 2.0/2 along with the notes.
        server.appStore().publish(app.getPackageName(), 2, "2.0", "Faster calls", apk);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Clears the first dialog, so the wait below returns only the new offer.
        ShadowDialog.reset();
        about.findViewById(R.id.current_version_relative).performClick();
        // This offer is a framework AlertDialog, unlike the support-library one the hotline shows.
        android.app.AlertDialog offer = (android.app.AlertDialog) waitForValue(ShadowDialog::getLatestDialog);
        message = ((TextView) offer.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("2.0/2") && message.contains("Faster calls"));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent install = started(about);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent views the downloaded file as an APK, and its bytes must equal the
        // published ones.
        assertArrayEquals(apk, Files.readAllBytes(Paths.get(install.getData().getPath())));
    }

    /** The browser screen the intent starts loads a stand-in page with that text. */
    private void assertPage(Intent intent, String text) throws Exception {
        // The URL must lie under the server's /h5/ path, the WebView must have loaded exactly it,
        // and a direct fetch must contain the text.
        String url = intent.getStringExtra(WebBrowserActivity.EXTRA_URL);
        assertTrue(url, url.startsWith(server.portalUrl() + "/h5/"));
        Activity browser = open(intent);
        assertEquals(url, shadowOf((WebView) browser.findViewById(R.id.web_view)).getLastLoadedUrl());
        String page = get(url);
        assertTrue(page, page.contains(text));
    }

    /**
     * Reads the whole body as UTF-8; an IO failure is rethrown unchecked so the method can be
     * called inside lambdas.
     */
    private static String get(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Creates the portal account, signs in and waits for a non-empty personal room number, so the
     * Mine tab's fields are already filled when the tests read them.
     */
    private IndexActivity mine() throws Exception {
        server.portal().account("alice", "alice-pass", Long.MAX_VALUE);
        Intent main = signIn("alice", "alice-pass", () -> !MyApplication.getInstance().getUserInfo().getPersonalVmr().getNumber().isEmpty());
        IndexActivity index = (IndexActivity) open(main);
        index.findViewById(R.id.menu_setup_relative).performClick();
        // Runs posted work so the setup tab is showing before the screen is returned.
        idle();
        return index;
    }

    /** Opens the intent's screen with a copy of the intent, as the system passes it. */
    private static Activity open(Intent intent) throws ClassNotFoundException {
        return Screens.open(delivered(intent));
    }

    /**
     * Writes the intent to a Parcel and reads it back, which yields a copy holding only what
     * survives parcelling. setDataPosition(0) rewinds the parcel before reading, and recycle hands
     * it back to the pool.
     */
    private static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }
}
