/*
 * Runs the SDK end to end against a local conference server that StandIns.start brings up before
 * each test and stop shuts down after. Clients enter through join, and each SdkEvents records its
 * client's callbacks as text lines that the test awaits in turn, so most checks read as expected
 * log lines. The tests cover PIN checks, chat and leaving, chair controls, registration with an
 * incoming call, and token refresh.
 */
package com.pelmenix.webrtcsdk;

import static com.torlatec.webrtcclient.Screens.waitFor;
import static com.torlatec.webrtcclient.TestMyApplication.client;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.torlatec.webrtcclient.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The SDK as the app calls it, against the conference-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CCIWebRTCSdkTest {
    /**
     * Every conference number and account is addressed as name@DOMAIN.
     */
    private static final String DOMAIN = "conference.example";

    private StandInServer server;
    private Context context;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = StandIns.start(context);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Joins as the app's join screen does; only a client with a video view sets up media. */
    private CCIWebRTCSdk join(String number, String pin, String displayName, SdkEvents events, boolean video) {
        CCIWebRTCSdk sdk = client(video ? new CCIWebRTCSdk(context, new GLSurfaceView(context)) : new CCIWebRTCSdk(context));
        sdk.setEvent(events);
        // connect returns 0 even for a PIN the server will refuse: the refusal only arrives later
        // as a failure event, as the wrong-PIN joins below show.
        assertEquals(0, sdk.connect(number + "@" + DOMAIN, pin, displayName));
        return sdk;
    }

    @Test
    public void joinWithPinConnectsAndWrongOrMissingPinGivesTheAppsCodes() {
        // Conference 1001 takes two PINs; Alice joins with the first and acts as chair in later
        // tests, Bob with the second.
        server.conferences().create("1001", "1234", "5678");
        SdkEvents host = new SdkEvents();
        join("1001", "1234", "Alice", host, true);
        host.await("connected");
        host.await("participants Alice");
        // Only this join passed video, so only the host waits for media.
        host.await("media connected");

        SdkEvents wrong = new SdkEvents();
        join("1001", "9999", "Bob", wrong, false);
        // A wrong PIN and an empty PIN must each fail with its own code.
        wrong.await("failure 63002");
        SdkEvents missing = new SdkEvents();
        join("1001", "", "Bob", missing, false);
        missing.await("failure 63003");

        // 1002 has an empty second PIN: an empty PIN still fails there, while "#" connects.
        server.conferences().create("1002", "1234", "");
        SdkEvents guest = new SdkEvents();
        join("1002", "", "Carol", guest, false);
        guest.await("failure 63004");
        // Same SdkEvents again; the old failure line stays in the log but does not match
        // "connected".
        join("1002", "#", "Carol", guest, false);
        guest.await("connected");
    }

    @Test
    public void chatReachesTheOtherClientAndLeavingRemovesTheParticipant() {
        server.conferences().create("1001", "1234", "5678");
        SdkEvents alice = new SdkEvents();
        CCIWebRTCSdk aliceSdk = join("1001", "1234", "Alice", alice, false);
        alice.await("connected");
        SdkEvents bob = new SdkEvents();
        join("1001", "5678", "Bob", bob, false);
        bob.await("participants Alice,Bob");

        assertEquals(0, aliceSdk.sendMessage("hello"));
        bob.await("message from Alice: hello");
        assertEquals(0, aliceSdk.disconnect());
        bob.await("removed Alice");
    }

    @Test
    public void chairControlReachesTheOtherClient() {
        server.conferences().create("1001", "1234", "5678");
        SdkEvents alice = new SdkEvents();
        CCIWebRTCSdk chair = join("1001", "1234", "Alice", alice, false);
        alice.await("participants Alice");
        SdkEvents bob = new SdkEvents();
        join("1001", "5678", "Bob", bob, false);
        bob.await("participants Alice,Bob");
        alice.await("added Bob");
        // Index 1 assumes the chair's list keeps join order, with Alice first.
        Participant bobAsSeen = chair.getParticipants()[1];

        chair.muteParticipant(bobAsSeen);
        bob.await("changed Bob muted true");
        chair.lockConference();
        // Lock and unlock reach Bob as conference updates; the guests-muted flag stays false until
        // muteAllGuest.
        bob.await("conference guests muted false locked true");
        chair.unlockConference();
        bob.await("conference guests muted false locked false");
        chair.unmuteParticipant(bobAsSeen);
        bob.await("changed Bob muted false");
        chair.muteAllGuest();
        bob.await("conference guests muted true locked false");
        assertEquals(true, chair.isAllGuestMuted());
    }

    @Test
    public void dialledRegistrationRingsAndRejectingEndsTheCall() throws Exception {
        server.conferences().create("1001", "1234", "5678");
        server.conferences().addAccount("dave@" + DOMAIN, "dave", "secret");
        SdkEvents dave = new SdkEvents();
        CCIWebRTCSdk phone = client(new CCIWebRTCSdk(context));
        phone.setEvent(dave);
        phone.register("dave@" + DOMAIN, "dave", "wrong");
        dave.await("register failure");
        // The same client retries with the right password after the failed registration.
        phone.register("dave@" + DOMAIN, "dave", "secret");
        dave.await("registered");

        SdkEvents alice = new SdkEvents();
        CCIWebRTCSdk chair = join("1001", "1234", "Alice", alice, false);
        alice.await("participants Alice");
        chair.callParticipant("dave@" + DOMAIN, "Dave");
        alice.await("added Dave");
        // The call is announced to Dave with the chair as caller and the conference address as the
        // local side.
        dave.await("incoming call from Alice to 1001@" + DOMAIN);

        // Index 2 is the local address and index 4 the registration id, in the order SdkEvents
        // stores them.
        phone.rejectCall(dave.incomingCall[2], dave.incomingCall[4]);
        alice.await("removed Dave");
        dave.await("incoming call cancelled rejected");

        // Another user's sign-in releases Dave; sign-out ends Erin's registration.
        server.conferences().addAccount("erin@" + DOMAIN, "erin", "secret");
        SdkEvents erin = new SdkEvents();
        phone.setEvent(erin);
        phone.register("erin@" + DOMAIN, "erin", "secret");
        erin.await("registered");
        // These changes are checked on the server through waitFor, not through the event log.
        waitFor(() -> !server.conferences().isRegistered("dave@" + DOMAIN), "Dave released");
        phone.unregister();
        waitFor(() -> !server.conferences().isRegistered("erin@" + DOMAIN), "Erin unregistered");
    }

    @Test
    public void refreshedTokensOutliveTheirExpiry() throws InterruptedException {
        // The 3 s sleep below must outlast this expiry; the message after it and the absence of
        // any removal show the session kept working.
        server.conferences().setTokenExpiry(2);
        server.conferences().create("1001", "1234", "5678");
        SdkEvents alice = new SdkEvents();
        CCIWebRTCSdk aliceSdk = join("1001", "1234", "Alice", alice, false);
        alice.await("connected");
        SdkEvents bob = new SdkEvents();
        join("1001", "5678", "Bob", bob, false);
        bob.await("participants Alice,Bob");

        Thread.sleep(3000);
        aliceSdk.sendMessage("still here");
        bob.await("message from Alice: still here");
        assertEquals(false, bob.has("removed"));
        // Ending the conference as host disconnects both clients, and Bob's reason names the host.
        aliceSdk.endConference();
        alice.await("disconnected");
        bob.await("disconnected Conference terminated by a host");
    }
}
