package com.torlatec.webrtcclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.commonutils.NetworkChangeReceiver;
import com.torlatec.webrtcclient.conference.ScreenStatusReceiver;
import com.torlatec.webrtcclient.conference.VideoActivity;
import com.torlatec.webrtcclient.login.MeetingLoginActivity;
import com.torlatec.webrtcclient.login.UserLoginActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SystemEntriesJobsTest {

    /**
     * The manifest's receivers get the system's broadcasts: a lost network is told to the user and
     * to the screens, the screen going off is logged.
     */
    @Test
    public void manifestReceiversHearNetworkAndScreen() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(NetworkChangeReceiver.class.getName(), receiverOf(app, ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(ScreenStatusReceiver.class.getName(), receiverOf(app, Intent.ACTION_SCREEN_OFF));
        List<String> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, new IntentFilter(BroadcastActions.networkDisconnectAction));

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.str_network_error), ShadowToast.getTextOfLatestToast());
        assertEquals(BroadcastActions.networkDisconnectAction, heard.get(0));
        assertTrue(ShadowLog.getLogsForTag("ScreenStatusReceiver").get(0).msg.equals("SCREEN OFF"));
    }

    /**
     * A join link opens the join screen, which asks before joining and then joins the meeting of
     * the link with its PIN and name.
     */
    @Test
    public void joinLinkOpensTheJoinScreenAndJoins() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer server = StandIns.start(app);
        server.conferences().create("1001", "1234", "");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/meeting/join?conference=1001&pin=1234&name=Dana"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(link, 0);
        assertEquals(MeetingLoginActivity.class.getName(), target.activityInfo.name);

        MeetingLoginActivity join = Robolectric.buildActivity(MeetingLoginActivity.class, link).setup().get();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("1001", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1234", ((EditText) join.findViewById(R.id.meeting_pin_edit)).getText().toString());
        Intent video = waitFor(() -> shadowOf(join).getNextStartedActivity());
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        server.stop();
    }

    /** A push notification's click opens the login screen with the message it carried. */
    @Test
    public void notificationClickReachesTheLoginScreen() {
        Intent click = new Intent(RuntimeEnvironment.getApplication(), UserLoginActivity.class).putExtra("body", "{\"title\":\"Meeting at 10\"}");
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class, click).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(login.findViewById(R.id.login_button));
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logged |= "{\"title\":\"Meeting at 10\"}".equals(item.msg);
        }
        assertTrue(logged);
    }

    private static String receiverOf(Application app, String action) {
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(new Intent(action), 0);
        return receivers.get(0).activityInfo.name;
    }

    private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        T result;
        while ((result = value.get()) == null) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result;
    }
}
