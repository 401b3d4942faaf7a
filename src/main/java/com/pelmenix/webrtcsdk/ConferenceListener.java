package com.pelmenix.webrtcsdk;

import java.util.UUID;

/** Called on the main thread; overrides call super, which logs the event. */
public class ConferenceListener {
    private static final String TAG = "ConferenceListener";

    /** Also when the server ended the session, e.g. the host ended the conference. */
    public void onDisconnected(String reason) {
        Logger.info(TAG, "disconnected: " + reason);
    }

    /** The token refresh failed; the session is lost. */
    public void onConnectionReset() {
        Logger.info(TAG, "connection reset");
    }

    /** Most recent speaker first. */
    public void onStageUpdate(Participant[] stage) {
        Logger.debug(TAG, "stage: " + stage.length);
    }

    public void onParticipantAdded(Participant participant) {
        Logger.debug(TAG, "participant added: " + participant);
    }

    /** After joining. */
    public void onParticipantSyncEnd(Participant[] participants) {
        Logger.debug(TAG, "participants: " + participants.length);
    }

    public void onParticipantRemoved(Participant participant) {
        Logger.debug(TAG, "participant removed: " + participant);
    }

    public void onParticipantChanged(Participant participant) {
        Logger.debug(TAG, "participant changed: " + participant);
    }

    /** The server dropped our media call. */
    public void onCallDisconnected(UUID callUuid, String reason) {
        Logger.info(TAG, "call " + callUuid + " disconnected: " + reason);
    }

    public void onConferenceUpdate(boolean muteAll, boolean lockedState) {
        Logger.debug(TAG, "guests muted " + muteAll + ", locked " + lockedState);
    }

    public void onPostPresentationSuccess() {
        Logger.debug(TAG, "presentation posted");
    }

    public void onPostPresentationFailure() {
        Logger.warn(TAG, "presentation not posted");
    }

    /** Another participant started presenting. */
    public void onDataVideoBegin(String callUuid) {
        Logger.debug(TAG, "presentation from " + callUuid);
    }

    /** A new presentation image is ready to fetch. */
    public void onDataVideoFrame(String participantUUID) {
        Logger.verbose(TAG, "presentation frame from " + participantUUID);
    }

    public void onDataVideoEnd() {
        Logger.debug(TAG, "presentation ended");
    }

    public void onLayoutUpdated(EnumUtils.LAYOUT_MODE mode) {
        Logger.debug(TAG, "layout " + mode);
    }

    public void onMessageReceived(String from, String to, String message) {
        Logger.debug(TAG, "message from " + from + " to " + to);
    }
}
