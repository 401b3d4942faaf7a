/*
 * Drives the live-stream screens under Robolectric against a local portal server. The tests create
 * a live from a meeting row, run it through pause, resume, end, share and delete from the row's
 * popup, and remove an intro image while modifying. Before each test, startServer signs in a user,
 * writes two small files into the cache directory, and registers Gallery under the MediaStore
 * authority so the image picker lists them. Helpers open the meeting list in a bare
 * FragmentActivity and pass results back from pickers with answered. Saved state is read back
 * through LiveApi, so the assertions check what the portal stored and not only what the screen
 * shows.
 */
package com.torlatec.webrtcclient.conference.view;

import static com.torlatec.webrtcclient.Screens.answer;
import static com.torlatec.webrtcclient.Screens.open;
import static com.torlatec.webrtcclient.Screens.reply;
import static com.torlatec.webrtcclient.Screens.tap;
import static com.torlatec.webrtcclient.Screens.text;
import static com.torlatec.webrtcclient.Screens.waitFor;
import static com.torlatec.webrtcclient.StandIns.meeting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.luck.picture.lib.entity.LocalMedia;
import com.squareup.picasso.PicassoProvider;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.StandIns;
import com.torlatec.webrtcclient.conference.MeetingApi;
import com.torlatec.webrtcclient.conference.MyMeetingFragment;
import com.torlatec.webrtcclient.conference.api.ImageApi;
import com.torlatec.webrtcclient.conference.api.LiveApi;
import com.torlatec.webrtcclient.myhomepage.WebBrowserActivity;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Portal;
import standin.StandInServer;

/** Job 20: a meeting's live stream, set up and controlled from the meeting list. */
@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {
    /**
     * Started in startServer and stopped in stopServer, once for each test.
     */
    private StandInServer server;
    private MyApplication app;
    /**
     * Paths of the files written in startServer. The field is static because Robolectric creates
     * the Gallery instance and Gallery reads the paths from here; the two entries become the
     * picker's rows.
     */
    private static final String[] gallery = new String[2];

    /** Stand-in for MediaStore's images, which the picker reads. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The uri, projection and selection are all ignored. Every query returns a single DATA
            // column with one row per gallery path, in array order.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (String path : gallery) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }

    @Before
    public void startServer() throws Exception {
        // Each test signs a user into the server and copies the user's id into the app before any
        // screen opens.
        app = MyApplication.getInstance();
        server = StandIns.start(app);
        Portal.User user = StandIns.session(server, "zhangwei", "secret1");
        app.getUserInfo().setUserId(user.id);
        // Granted here so that any screen checking WRITE_EXTERNAL_STORAGE finds it already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int i = 0; i < gallery.length; i++) {
            File image = new File(app.getCacheDir(), "IMG_" + i + ".png");
            // Each file holds a short text tagged with its index rather than real image data.
            Files.write(image.toPath(), ("png " + i).getBytes());
            gallery[i] = image.getPath();
        }
        // After this call, queries to MediaStore's authority reach Gallery.query.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // Picasso's provider, which the system creates at app start.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void stopServer() {
        // @After runs even when the test fails, so the server is stopped after every test.
        server.stop();
    }

    @Test
    public void liveIsCreatedWithItsCoverImagesAndTypesSavedOnThePortalAndShownWithItsQrCode() throws Exception {
        // The meeting's id is used at the end to read the saved live back from the portal.
        String id = meeting().getString("id");
        FragmentActivity list = meetingList();
        // The list loads asynchronously, so the test waits for the single row before it reads
        // child 0.
        waitFor(() -> rows(list).getChildCount() == 1);
        View row = rows(list).getChildAt(0);
        tap(row, R.id.live_linear);
        Activity live = open(shadowOf(list).getNextStartedActivity());
        assertEquals(app.getString(R.string.str_live_create), text(live, R.id.title_text));

        ((EditText) live.findViewById(R.id.live_title_text1)).setText("新品发布");
        ((EditText) live.findViewById(R.id.live_content_edit)).setText("发布会直播");

        tap(live, R.id.content_type_relative);
        // Only the request intent is kept. answered needs it to deliver the type screen's result
        // back to the live screen.
        Intent typeRequest = shadowOf(live).getNextStartedActivityForResult().intent;
        Activity types = open(typeRequest);
        ((RecyclerView) types.findViewById(R.id.content_recyview)).getChildAt(2).performClick();
        // Row 2 of the types list is the lecture type that the next assertion expects.
        tap(types, R.id.back_button);
        answered(live, typeRequest, types);
        assertEquals(app.getString(R.string.str_live_type_lecture), text(live, R.id.content_type_text));
        tap(live, R.id.content_type_relative);
        typeRequest = shadowOf(live).getNextStartedActivityForResult().intent;
        types = open(typeRequest);
        RecyclerView typeRows = types.findViewById(R.id.content_recyview);
        // A second pick replaces the first. Row 3 is the choice that the portal later stores as
        // contentType 4.
        typeRows.getChildAt(3).performClick();
        // Runs the posted UI updates so the check images reflect the new pick before row 2 is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, typeRows.getChildAt(2).findViewById(R.id.check_img).getVisibility());
        tap(types, R.id.back_button);
        answered(live, typeRequest, types);

        tap(live, R.id.pay_type_viewgroup);
        Activity pay = open(shadowOf(live).getNextStartedActivity());
        tap(pay, R.id.live_pay_viewgroup);
        // The paid option opens the portal's /h5/live/paid page in WebBrowserActivity and does not
        // change the pay type, which is why payType is still 0 when saved.
        assertEquals(server.portalUrl() + "/h5/live/paid", shadowOf(pay).getNextStartedActivity().getStringExtra(WebBrowserActivity.EXTRA_URL));

        tap(live, R.id.warm_up_img);
        // The warm-up image opens a popup, found through the application shadow.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        tap(popup.getContentView(), R.id.change_img_relative);
        // pick returns the live screen's next request after the picker closes. Here that request
        // is the crop screen, which is opened and confirmed.
        Intent cropRequest = pick(live, 0);
        Activity crop = open(cropRequest);
        tap(crop, R.id.ok_btn);
        answered(live, cropRequest, crop);
        tap(live, R.id.add_img);
        // Rows 0 and 1 are picked as intro images. No further request follows, so the return value
        // is ignored.
        pick(live, 0, 1);
        // The grid holds one cell per image plus one extra, so two images give three children, and
        // subtracting one leaves 2.
        assertEquals(2, ((ViewGroup) live.findViewById(R.id.gridview)).getChildCount() - 1);

        ((EditText) live.findViewById(R.id.live_password)).setText("12345");
        // A five-digit PIN is refused with str_live_pin_error and the screen stays open. The
        // four-digit PIN set next is accepted.
        tap(live, R.id.ok_text);
        assertEquals(app.getString(R.string.str_live_pin_error), ShadowToast.getTextOfLatestToast());
        assertFalse(live.isFinishing());
        ((EditText) live.findViewById(R.id.live_password)).setText("1234");
        tap(live, R.id.ok_text);
        // Saving goes to the portal asynchronously, and the screen finishes once it is done.
        waitFor(live::isFinishing);
        // The success screen's intent is taken now and opened after the portal checks.
        Intent done = shadowOf(live).getNextStartedActivity();
        // answer turns the callback call into its JSON reply; "data" holds the saved live.
        JSONObject saved = answer(cb -> LiveApi.queryLiveAttribute(id, cb)).getJSONObject("data");
        assertEquals("新品发布", saved.getString("title"));
        assertEquals("发布会直播", saved.getString("introduce"));
        assertEquals("1234", saved.getString("password"));
        assertEquals(4, saved.getInt("contentType"));
        assertEquals(0, saved.getInt("payType"));
        assertTrue(saved.getString("imgUrl").startsWith("f"));
        // introduceImgs is a semicolon-separated list, so the two picked images give two parts.
        assertEquals(2, saved.getString("introduceImgs").split(";").length);

        Activity success = open(done);
        assertEquals(app.getString(R.string.str_create_live_success), text(success, R.id.success_text));
        assertNotNull(((ImageView) success.findViewById(R.id.qr_code_img)).getDrawable());
        // Android's temporary folder is the cache, where "More" writes the card it shares.
        String tmp = System.getProperty("java.io.tmpdir");
        // The old value is put back right after the tap, so the rest of the JVM writes to its
        // usual temporary folder.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        tap(success, R.id.invite_more_img);
        System.setProperty("java.io.tmpdir", tmp);
        // The started intent is a chooser, so the real share intent sits in its EXTRA_INTENT.
        Intent more = shadowOf(success).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", more.getType());
        assertNotNull(more.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void listPopupPausesResumesEndsSharesAndDeletesTheLiveOnThePortal() throws Exception {
        String id = meeting().getString("id");
        // Saving attributes for the meeting is enough for the portal to report the live. Across
        // this test liveStatus reads 1 for running, 2 paused, 3 ended and 4 deleted.
        answer(cb -> LiveApi.saveLiveAttribute(new JSONObject().put("conferenceId", id).put("title", "新品发布"), cb));
        waitFor(() -> liveStatus(id) == 1);

        // liveButton opens a fresh list each time, so the button label follows the portal's
        // current status.
        assertEquals(app.getString(R.string.str_pause), popupText(liveButton(), R.id.live_operate_text));
        tap(popup(), R.id.live_operate_btn);
        // The request is asynchronous. The test waits for its toast before reading the status so
        // the check does not race the reply.
        waitFor(() -> "直播已暂停".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, liveStatus(id));

        assertEquals(app.getString(R.string.str_recover), popupText(liveButton(), R.id.live_operate_text));
        tap(popup(), R.id.live_operate_btn);
        waitFor(() -> "直播已开始".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, liveStatus(id));

        tap(liveButton(), R.id.live_linear);
        tap(popup(), R.id.live_finish_btn);
        // Ending is confirmed with the dialog's negative button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> "直播已结束".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, liveStatus(id));

        View ended = liveButton();
        tap(ended, R.id.live_linear);
        // Once a live has ended, its pause/resume button is hidden.
        assertEquals(View.GONE, popup().findViewById(R.id.live_operate_btn).getVisibility());
        tap(popup(), R.id.live_share_btn);
        // Sharing replaces the popup, so the test waits until the latest popup carries the QR
        // image.
        waitFor(() -> popup().findViewById(R.id.qr_code_img) != null);
        View share = popup();
        assertNotNull(((ImageView) share.findViewById(R.id.qr_code_img)).getDrawable());

        // The row's context is the list activity, and the modify screen is started from it.
        FragmentActivity list = (FragmentActivity) ended.getContext();
        tap(ended, R.id.live_linear);
        tap(popup(), R.id.live_modify_btn);
        Activity live = open(shadowOf(list).getNextStartedActivity());
        // end_view is shown when an ended live is modified, and it holds the delete button.
        assertEquals(View.VISIBLE, live.findViewById(R.id.end_view).getVisibility());
        tap(live, R.id.delete_live_btn);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(live::isFinishing);
        assertEquals("直播已删除", ShadowToast.getTextOfLatestToast());
        assertEquals(4, liveStatus(id));
    }

    @Test
    public void anIntroImageDeletedWhileModifyingIsGoneFromTheLiveAndThePortal() throws Exception {
        // One hour (3600000 ms) after now, in the date format the meeting API takes.
        String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 3600000));
        String id = answer(cb -> MeetingApi.createMeeting(new JSONObject().put("name", "周会").put("duration", 30)
                .put("type", "common").put("startTime", start).put("participants", new JSONArray()), cb)).getJSONObject("data").getString("id");
        LocalMedia image = new LocalMedia();
        image.setCompressPath(gallery[0]);
        // The upload's "data" is the stored image's id, which becomes the live's only intro image.
        String pid = new JSONObject((String) reply(cb -> ImageApi.uploadImages(new ArrayList<>(Arrays.asList(image)), cb))).getString("data");
        answer(cb -> LiveApi.saveLiveAttribute(new JSONObject().put("conferenceId", id).put("title", "新品发布").put("introduceImgs", pid), cb));

        View row = liveButton();
        tap(row, R.id.live_linear);
        tap(popup(), R.id.live_modify_btn);
        Activity live = open(shadowOf((Activity) row.getContext()).getNextStartedActivity());
        GridView grid = live.findViewById(R.id.gridview);
        // One intro image plus the extra cell gives two children.
        waitFor(() -> grid.getChildCount() == 2);
        // Tapping the image starts the preview for a result.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent request = shadowOf(live).getNextStartedActivityForResult().intent;
        Activity preview = open(request);
        tap(preview, R.id.delete_img);
        answered(live, request, preview);
        // add_img shows again once the grid has room for an image.
        assertEquals(View.VISIBLE, live.findViewById(R.id.add_img).getVisibility());

        tap(live, R.id.ok_text);
        waitFor(live::isFinishing);
        // After saving, the live has no intro images left, and the uploaded file is removed as
        // well, so a HEAD query for its id ends in 404.
        assertEquals("", answer(cb -> LiveApi.queryLiveAttribute(id, cb)).getJSONObject("data").getString("introduceImgs"));
        waitFor(() -> status(server.portalUrl() + "/file/head?path=" + pid) == 404);
    }

    /**
     * Returns the HTTP status for url. IOException is rethrown as AssertionError, so the method
     * can be called inside a waitFor lambda without a throws clause.
     */
    private static int status(String url) {
        try {
            return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The one meeting's live button, in a newly opened list. */
    private static View liveButton() throws Exception {
        FragmentActivity list = meetingList();
        waitFor(() -> { // the list reloads every 5 s, as on a phone
            // Advancing the main looper 100 ms on each poll lets the list's timed reloads run
            // while waitFor keeps checking.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return rows(list).getChildCount() > 0;
        });
        return rows(list).getChildAt(0);
    }

    /** Taps the row's live button; returns that popup view's text. */
    private static String popupText(View row, int id) {
        tap(row, R.id.live_linear);
        return text(popup(), id);
    }

    private static View popup() {
        // Returns the latest popup the app showed, whichever screen opened it.
        return shadowOf(MyApplication.getInstance()).getLatestPopupWindow().getContentView();
    }

    private static int liveStatus(String id) {
        try {
            // Checked exceptions become AssertionError, so waitFor lambdas can call this method.
            return answer(cb -> LiveApi.queryLiveAttribute(id, cb)).getJSONObject("data").getInt("liveStatus");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Ticks the images in the picker the screen asked for; returns the screen's next request, if any. */
    private static Intent pick(Activity screen, int... images) throws Exception {
        // The screen must have just started the picker for a result. Otherwise
        // getNextStartedActivityForResult returns null and the test fails here.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity picker = open(request);
        // Child 0 of the picker's layout is the image list and child 1 is its confirm button.
        ViewGroup layout = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) layout.getChildAt(0);
        for (int image : images) {
            // Both the position and the id passed are the row index.
            list.performItemClick(list.getChildAt(image), image, image);
        }
        layout.getChildAt(1).performClick();
        // The caller handles the result and may start its next screen, such as the crop screen,
        // which the lines below pick up.
        answered(screen, request, picker);
        org.robolectric.shadows.ShadowActivity.IntentForResult next;
        next = shadowOf(screen).getNextStartedActivityForResult();
        return next == null ? null : next.intent;
    }

    private static void answered(Activity screen, Intent request, Activity answering) {
        // Hands the answering screen's result code and intent to screen as the result of request.
        // The idle then lets the screen finish handling the result before the next step.
        shadowOf(screen).receiveResult(request, shadowOf(answering).getResultCode(), shadowOf(answering).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static FragmentActivity meetingList() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment at once, and the idle that follows lets its first load
        // start.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MyMeetingFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    private static ListView rows(Activity list) {
        // Both the list screens and the meeting row helpers read rows from this ListView.
        return list.findViewById(R.id.mymeeting_list);
    }
}
