/*
 * Implements the SDK's callback interface for tests by turning each callback into one text line in
 * log, with participant lists as comma-joined names. await drives Robolectric's main looper so
 * callbacks posted there run, then checks the log by prefix until a match or a 10 s timeout; has
 * does that prefix check. incomingCall keeps the last incoming call's arguments so a test can
 * answer it.
 */
package com.pelmenix.webrtcsdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/** The app's side of CCIWebRTCSdk in tests: logs each event as one line. */
class SdkEvents implements OnCCIWebRTCEvent {
    /**
     * Callbacks may add lines from other threads while has iterates; a CopyOnWriteArrayList
     * iterates over a snapshot and never throws ConcurrentModificationException.
     */
    final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * volatile so the test thread sees the array a callback thread stored; the order is protocol,
     * remote, local, calluuid, registrationId.
     */
    volatile String[] incomingCall;

    /** Runs the main looper until a line starts with entry (10 s at most). */
    void await(String entry) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!has(entry)) {
            // Runs the tasks queued on the main looper, so events the SDK posts to the main thread
            // reach the log while the test thread waits.
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after idling, so one last idle happens before the test fails with the whole
            // log in its message.
            if (System.currentTimeMillis() > deadline) {
                fail("no \"" + entry + "\" in " + log);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Prefix match over every line ever logged: "participants Alice" also matches "participants
     * Alice,Bob", and an earlier identical line satisfies a later await.
     */
    boolean has(String entry) {
        for (String line : log) {
            if (line.startsWith(entry)) {
                return true;
            }
        }
        return false;
    }

    private static String names(Participant[] participants) {
        List<String> names = new ArrayList<>();
        for (Participant participant : participants) {
            names.add(participant.displayName);
        }
        return String.join(",", names);
    }

    @Override public void onConferenceConnected() { log.add("connected"); }
    @Override public void onConferenceMediaConnected() { log.add("media connected"); }
    @Override public void onConferenceFailure(int errorCode) { log.add("failure " + errorCode); }
    @Override public void onConferenceDisconnected(String reason) { log.add("disconnected " + reason); }
    @Override public void onConnectionReset() { log.add("connection reset"); }
    @Override public void onConferenceUpdate(boolean muteAll, boolean lockedState) { log.add("conference guests muted " + muteAll + " locked " + lockedState); }
    @Override public void onConferenceLayoutUpdated(EnumUtils.LAYOUT_MODE mode) { log.add("layout " + mode); }
    @Override public void onConferenceSwitchMediaStatus(boolean success, boolean audioOnly) { log.add("media switched " + success + " " + audioOnly); }
    @Override public void onStageUpdate(Participant[] stage) { log.add("stage " + names(stage)); }
    @Override public void onParticipantAdded(Participant participant) { log.add("added " + participant.displayName); }
    @Override public void onParticipantSyncEnd(Participant[] participants) { log.add("participants " + names(participants)); }
    @Override public void onParticipantRemoved(Participant participant) { log.add("removed " + participant.displayName); }
    /**
     * The line ends with serviceType; tests match only up to the muted flag.
     */
    @Override public void onParticipantChanged(Participant participant) { log.add("changed " + participant.displayName + " muted " + participant.isMuted + " " + participant.serviceType); }
    @Override public void onCallDisconnected(UUID callUuid, String reason) { log.add("call disconnected " + reason); }
    @Override public void onMessageRecieved(String from, String to, String message) { log.add("message from " + from + ": " + message); }
    @Override public void onPostPresentationSuccess() { log.add("presentation posted"); }
    @Override public void onPostPresentationFailure() { log.add("presentation failed"); }
    @Override public void onDataVideoBegin(String callUuid) { log.add("presentation begin"); }
    @Override public void onDataVideoFrame() { log.add("presentation frame"); }
    @Override public void onDataVideoEnd() { log.add("presentation end"); }
    @Override public void onSelfVideoClicked() { log.add("self view clicked"); }
    @Override public void onRegistered() { log.add("registered"); }
    @Override public void onRegisterfailure() { log.add("register failure"); }

    @Override
    public void onIncomingCall(String protocol, String remote, String local, String calluuid, String registrationId) {
        // Stored before the line is logged, so once await sees the line the array is already set.
        incomingCall = new String[]{protocol, remote, local, calluuid, registrationId};
        log.add("incoming call from " + remote + " to " + local);
    }

    /**
     * optString yields an empty string when the JSON has no reason.
     */
    @Override public void onIncomingCallCancelled(JSONObject o) { log.add("incoming call cancelled " + o.optString("reason")); }
}
