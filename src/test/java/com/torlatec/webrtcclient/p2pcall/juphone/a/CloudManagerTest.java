package com.torlatec.webrtcclient.p2pcall.juphone.a;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.juphoon.cloud.JCCall;
import com.juphoon.cloud.JCCallCallback;
import com.juphoon.cloud.JCCallItem;
import com.juphoon.cloud.JCClient;
import com.juphoon.cloud.JCClientCallback;
import com.torlatec.webrtcclient.p2pcall.juphone.a.b.CallEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudManagerTest {

    /** Subscribes as the call screen and the contacts tab do. */
    public static class Subscriber {
        final List<CallEvent.CallEventType> types = new ArrayList<>();

        @Subscribe
        public void onEvent(CallEvent event) {
            types.add(event.getEventType());
        }
    }

    /** The other user, on a client of its own. */
    static class Peer implements JCClientCallback, JCCallCallback {
        final List<String> events = new ArrayList<>();

        public void onClientStateChange(int newState, int oldState) {
            events.add("state " + newState);
        }

        public void onLogin(boolean result, int reason) {
            events.add("login " + result);
        }

        public void onLogout(int reason) {
            events.add("logout");
        }

        public void onCallItemAdd(JCCallItem item) {
            events.add("add " + item.getUserId());
        }

        public void onCallItemUpdate(JCCallItem item) {
            events.add("update");
        }

        public void onCallItemRemove(JCCallItem item, int reason, String description) {
            events.add("remove " + reason);
        }

        public void onMessageReceive(String type, String content, JCCallItem item) {
            events.add("message");
        }
    }

    @Test
    public void loginAndIncomingCallReachCallEventSubscribers() {
        Application app = RuntimeEnvironment.getApplication();
        CloudManager manager = CloudManager.getInstance();
        manager.init(app);
        Subscriber subscriber = new Subscriber();
        EventBus.getDefault().register(subscriber);

        manager.client.login("cci_u1", "1234");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(subscriber.types.contains(CallEvent.CallEventType.LOGINSUCCESS));

        Peer peer = new Peer();
        JCClient peerClient = JCClient.create(app, "YOUR_JUPHOON_APP_KEY", peer, null);
        JCCall peerCall = JCCall.create(peerClient, null, peer);
        peerClient.login("cci_u2", "1234");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(peerCall.call("cci_u1", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(subscriber.types.contains(CallEvent.CallEventType.CALL_ADD));
        assertTrue(peer.events.contains("add cci_u1"));

        EventBus.getDefault().unregister(subscriber);
        peerClient.logout();
        manager.client.logout();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
