/*
 * Drives a meeting's attachment flow through the real activities under Robolectric. The detail
 * screen shows the file count, and the list screen starts DownLoadActivity. That activity fetches
 * the file over HTTP with the session, saves it under external storage in cci, and starts a
 * viewer, or the list falls back to OpenFileFaileActivity when no viewer resolves. Each test gets
 * a fresh server and logged-in user from StandIns in startServer, and stopServer stops that
 * server. Downloads run on worker threads, so tests wait with waitFor, or join those threads and
 * then idle the main looper, before asserting. Two tests point the portal URL at their own
 * HttpServer to control the connection.
 */
package com.torlatec.webrtcclient.conference;

import static com.torlatec.webrtcclient.Screens.open;
import static com.torlatec.webrtcclient.Screens.waitFor;
import static com.torlatec.webrtcclient.StandIns.going;
import static com.torlatec.webrtcclient.StandIns.meeting;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.StandIns;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Portal;
import standin.StandInServer;

/** Job 18: a meeting's attachments, listed, downloaded and opened. */
@RunWith(RobolectricTestRunner.class)
public class FileListActivityTest {
    private StandInServer server;
    private MyApplication app;
    /**
     * The session's portal user. Tests change its fields, such as expiresAt, to alter how the
     * server answers.
     */
    private Portal.User user;

    @Before
    public void startServer() throws Exception {
        app = MyApplication.getInstance();
        server = StandIns.start(app);
        user = StandIns.session(server, "zhangwei", "secret1");
        // Granted before any screen opens, since downloads save under external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopServer() {
        // A new server per test keeps meetings and sessions from carrying over between tests.
        server.stop();
    }

    @Test
    public void attachmentIsDownloadedWithTheSessionAndOpenedElseTheFailurePageShowsIt() throws Exception {
        // meeting() creates the meeting on the server, and attach adds a PDF whose bytes include
        // non-ASCII text, so the byte-for-byte check below would catch any re-encoding.
        String id = meeting().getString("id");
        byte[] pdf = "%PDF-1.4 议程".getBytes(StandardCharsets.UTF_8);
        server.meetings().attach(id, "议程 v1.pdf", pdf);
        // going() reads the meeting back through the app's parsing, so its first member is this
        // attachment.
        Conference meeting = going();

        Activity detail = open(new Intent(app, ConferenceDetailActivity.class).putExtra(ConferenceFragment.CONFERENCE_DETAIL_ACTION, meeting));
        // The detail screen shows 1 because exactly one file was attached.
        assertEquals("1", ((TextView) detail.findViewById(R.id.file_num_text)).getText().toString());
        detail.findViewById(R.id.accessory_relative).performClick();
        Activity list = open(shadowOf(detail).getNextStartedActivity());
        ListView files = list.findViewById(R.id.fiie_listview);
        assertEquals(1, files.getAdapter().getCount());

        // Clicking position 0 is what a tap on the row does. The list then starts the download
        // screen, which is captured as the next started activity.
        files.performItemClick(files, 0, 0);
        Activity download = open(shadowOf(list).getNextStartedActivity());
        assertEquals(DownLoadActivity.class, download.getClass());
        assertEquals("议程 v1.pdf", ((TextView) download.findViewById(R.id.filename_text)).getText().toString());
        // DownLoadActivity finishes itself once it has saved the file and started the viewer, so
        // waiting for isFinishing waits for the whole download.
        waitFor(download::isFinishing);
        Intent view = shadowOf(download).getNextStartedActivity();
        // The saved name is the file item's name followed by the display file name, inside the cci
        // folder of external storage.
        File saved = new File(Environment.getExternalStorageDirectory() + "/cci/", meeting.getMembers().get(0).getName() + "议程 v1.pdf");
        assertArrayEquals(pdf, Files.readAllBytes(saved.toPath()));
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());

        // From here on, Robolectric throws when no activity resolves an intent. Opening the same
        // attachment therefore cannot reach a viewer, and the list must start the failure page
        // instead.
        shadowOf(app).checkActivities(true);
        files.performItemClick(files, 0, 0);
        Activity failed = open(shadowOf(list).getNextStartedActivity());
        assertEquals(OpenFileFaileActivity.class, failed.getClass());
        assertEquals("议程 v1.pdf", ((TextView) failed.findViewById(R.id.filename_text)).getText().toString());
    }

    @Test
    public void downloadRefusedOnceTheAccountEndedWritesNothingAndStays() throws Exception {
        String id = meeting().getString("id");
        server.meetings().attach(id, "纪要.txt", "纪要".getBytes(StandardCharsets.UTF_8));
        ConferenceItem file = going().getMembers().get(0);
        // An expiresAt of 0 makes the server treat the account as ended, so it refuses the
        // download.
        user.expiresAt = 0;

        // The download screen is opened directly with the file item, skipping the list.
        Activity download = open(new Intent(app, DownLoadActivity.class).putExtra(DownLoadActivity.fileBeanKey, file));
        // Joining the worker and then idling the main looper lets anything the worker posted run
        // before the asserts. That way "nothing happened" really means nothing, not just "not
        // yet".
        joinDownloadWorkers();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(Environment.getExternalStorageDirectory() + "/cci/", file.getName() + "纪要.txt").exists());
        // A refused download leaves the screen open with progress at 0 instead of finishing.
        assertFalse(download.isFinishing());
        assertEquals(0, ((ProgressBar) download.findViewById(R.id.download_progressbar)).getProgress());
    }

    @Test
    public void aDownloadThatCanNotConnectSaysSoAndOneCancelledStopsWithoutAFileOrAViewer() throws Exception {
        // The item is built by hand. Its name and email form the saved file name f9录像.bin, and
        // 4096 equals the length the second server declares.
        ConferenceItem file = new ConferenceItem();
        file.setName("f9");
        file.setEmail("录像.bin");
        file.setRole("p9");
        file.setTimestamp(4096);
        // Binding to port 0 takes a free port. Starting and then stopping the server leaves
        // nothing listening there, so the download's connection fails.
        HttpServer portal = portalAt(HttpServer.create(new InetSocketAddress("localhost", 0), 0));
        portal.start();
        portal.stop(0);
        open(new Intent(app, DownLoadActivity.class).putExtra(DownLoadActivity.fileBeanKey, file));
        // A failed connection shows the str_error_request toast.
        waitFor(() -> app.getString(R.string.str_error_request).equals(ShadowToast.getTextOfLatestToast()));

        portal = portalAt(HttpServer.create(new InetSocketAddress("localhost", 0), 0));
        CountDownLatch cancelled = new CountDownLatch(1);
        // The handler declares 4096 bytes but sends only 2048, then blocks on the latch for up to
        // 10 s before sending the rest. This holds the download half done while the test cancels
        // it.
        portal.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 4096);
            exchange.getResponseBody().write(new byte[2048]);
            exchange.getResponseBody().flush();
            try {
                cancelled.await(10, TimeUnit.SECONDS);
                exchange.getResponseBody().write(new byte[2048]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        portal.start();
        Activity download = open(new Intent(app, DownLoadActivity.class).putExtra(DownLoadActivity.fileBeanKey, file));
        // Progress above 0 proves the first 2048 bytes arrived.
        waitFor(() -> ((ProgressBar) download.findViewById(R.id.download_progressbar)).getProgress() > 0);
        download.findViewById(R.id.cancle_text).performClick();
        // Releasing the latch after the cancel click lets the handler finish and the worker end,
        // so the join below does not have to wait out its timeout.
        cancelled.countDown();
        joinDownloadWorkers();
        shadowOf(Looper.getMainLooper()).idle();
        portal.stop(0);
        // A cancelled download leaves no file, partial or whole, and starts no viewer.
        assertFalse(new File(Environment.getExternalStorageDirectory() + "/cci/", "f9录像.bin").exists());
        assertNull(shadowOf(download).getNextStartedActivity());
    }

    @Test
    public void theFailurePageShowsTheTypeIconByExtensionAndTheUnknownOneForANameWithoutIt() throws Exception {
        // Expected icon per name: .docx gives word, while the upper-case .PDF and a name without a
        // dot both give unknow. With this data, the extension match behaves as case-sensitive.
        String[][] shown = {{"报告.docx", String.valueOf(R.drawable.word)}, {"纪要.PDF", String.valueOf(R.drawable.unknow)},
                {"纪要", String.valueOf(R.drawable.unknow)}};
        for (String[] file : shown) {
            ConferenceItem item = new ConferenceItem();
            item.setEmail(file[0]);
            Activity failed = open(new Intent(app, OpenFileFaileActivity.class).putExtra(DownLoadActivity.fileBeanKey, item));
            assertEquals(file[0], ((TextView) failed.findViewById(R.id.filename_text)).getText().toString());
            // getCreatedFromResId reports which drawable resource the image view was set from.
            assertEquals(Integer.parseInt(file[1]), shadowOf(((ImageView) failed.findViewById(R.id.filetype_img)).getDrawable()).getCreatedFromResId());
        }
    }

    /**
     * Stores the server's actual bound port as portal_server_url in the app preferences. commit
     * writes synchronously, so the next activity opened already reads the new address.
     */
    private HttpServer portalAt(HttpServer portal) {
        app.getSharedPreferences(app.getString(R.string.PREF_NAME), Context.MODE_PRIVATE).edit()
                .putString("portal_server_url", "http://localhost:" + portal.getAddress().getPort()).commit();
        return portal;
    }

    /**
     * Joins every live thread whose class name starts with DownLoadActivity's class name, which
     * covers Thread subclasses nested in that class, waiting at most 10 s for each. A worker of
     * any other class is not waited for.
     */
    private static void joinDownloadWorkers() throws InterruptedException {
        for (Thread worker : Thread.getAllStackTraces().keySet()) {
            if (worker.getClass().getName().startsWith(DownLoadActivity.class.getName())) {
                worker.join(10000);
            }
        }
    }
}
