package com.torlatec.webrtcclient.commonutils;

import static com.torlatec.webrtcclient.Screens.reply;
import static com.torlatec.webrtcclient.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.StandIns;
import com.torlatec.webrtcclient.contact.ContactInfo;
import com.torlatec.webrtcclient.myhomepage.ApiRequests;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The session across network changes, via the manifest's connectivity receiver. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest {
    /**
     * These fields are set again before each test by signIn().
     */
    private Application app;
    private StandInServer server;
    private ContactInfo user;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StandIns.start(app);
        // Makes an account that never expires and gives the app a valid token for it.
        StandIns.session(server, "alice", "Secret1");
        user = MyApplication.getInstance().getUserInfo();
        // These are the same credentials the account was made with, stored where a fresh login can
        // read them.
        user.setPhoneNumber("alice");
        user.setPassword("Secret1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void reconnectRefreshesTheSessionAndDisconnectTellsTheScreens() throws Exception {
        // The first token is kept so the wait below can see it being replaced.
        String first = user.getToken();
        networkChanged();
        waitFor(() -> !first.equals(user.getToken()));
        // reply() fails the test on onFailure, so a success shows the new token is accepted.
        reply(ApiRequests::getCurrentUserInfo); // the session works

        List<String> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, new IntentFilter(BroadcastActions.networkDisconnectAction));
        // No active network reads as a disconnect.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        networkChanged();
        // Exactly one disconnect broadcast was delivered to this receiver.
        assertEquals(1, heard.size());
        assertEquals(app.getString(R.string.str_network_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDeadSessionLogsInAgainUnlessTheAccountExpired() throws Exception {
        // The portal does not know this token, so the receiver has to log in again.
        user.setToken("stale");
        networkChanged();
        waitFor(() -> !"stale".equals(user.getToken()));
        assertTrue(MyApplication.getInstance().getLoggedIn());
        reply(ApiRequests::getCurrentUserInfo); // the session works

        // Re-makes the account with an expiry one second in the past, so the next login is
        // refused.
        server.portal().account("alice", "Secret1", System.currentTimeMillis() - 1000);
        user.setToken("stale");
        // Allows drawing over other apps, for the expiry dialog that follows.
        ShadowSettings.setCanDrawOverlays(true);
        // the next change comes after the receiver's 2 s debounce
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("LASTTIMECONNECTED").commit();
        networkChanged();
        // The dialog appears only after the portal's refusal comes back, so the test waits for it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog expired = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.str_login_expired_error),
                ((TextView) expired.findViewById(android.R.id.message)).getText().toString());
        // The user ends up logged out, and the stale token is left as it was.
        assertFalse(MyApplication.getInstance().getLoggedIn());
        assertEquals("stale", user.getToken());
    }

    private void networkChanged() {
        // sendBroadcast reaches the receiver declared in the manifest. idle() delivers it and runs
        // the work it posts.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
