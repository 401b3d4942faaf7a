/*
 * Sink for every event the SDK reports to the app: conference connection and media state,
 * failures, mute and lock updates, layout, stage and participant changes, chat messages,
 * presentation posting, begin, frames and end, the self view being clicked, registration for
 * incoming calls, and incoming calls and their cancellation. MyApplication implements it in
 * SdkEvents.
 */
package com.pelmenix.webrtcsdk;

import java.util.UUID;

import org.json.JSONObject;

/** Called on the main thread. Failures carry 63000 + Result.ordinal(). */
public interface OnCCIWebRTCEvent {
    void onConferenceConnected();

    void onConferenceMediaConnected();

    /**
     * For example, Result.PinRequired, ordinal 3, arrives as 63003.
     */
    void onConferenceFailure(int errorCode);

    void onConferenceDisconnected(String reason);

    void onConnectionReset();

    void onConferenceUpdate(boolean muteAll, boolean lockedState);

    void onConferenceLayoutUpdated(EnumUtils.LAYOUT_MODE mode);

    void onConferenceSwitchMediaStatus(boolean success, boolean audioOnly);

    void onStageUpdate(Participant[] stage);

    void onParticipantAdded(Participant participant);

    void onParticipantSyncEnd(Participant[] participants);

    void onParticipantRemoved(Participant participant);

    void onParticipantChanged(Participant participant);

    void onCallDisconnected(UUID callUuid, String reason);

    void onMessageRecieved(String from, String to, String message);

    void onPostPresentationSuccess();

    void onPostPresentationFailure();

    void onDataVideoBegin(String callUuid);

    void onDataVideoFrame();

    void onDataVideoEnd();

    void onSelfVideoClicked();

    void onRegistered();

    void onRegisterfailure();

    void onIncomingCall(String protocol, String remote, String local, String calluuid, String registrationId);

    void onIncomingCallCancelled(JSONObject o);
}
