/*
 * Stand-in for com.juphoon.cloud.JCMediaChannelCallback of the cloud RTC SDK: the events of a
 * JCMediaChannel (a multi-party conference).
 */
package com.juphoon.cloud;

public interface JCMediaChannelCallback {

    void onMediaChannelStateChange(int state, int oldState);

    void onMediaChannelPropertyChange();

    void onJoin(boolean result, int reason, String channelId);

    /** This client has left the channel. */
    void onLeave(int reason, String channelId);

    void onQuery(int cookie, boolean result, int reason, JCMediaChannelQueryInfo queryInfo);

    void onParticipantJoin(JCMediaChannelParticipant participant);

    void onParticipantLeft(JCMediaChannelParticipant participant);

    void onParticipantUpdate(JCMediaChannelParticipant participant);

    /** The outcome of the JCMediaChannel.inviteSipUser call that returned cookie. */
    void onInviteSipUserResult(int cookie, boolean result, int reason);

    /** A text message from a participant of the channel. */
    void onMessageReceive(String type, String content, String fromUserId);
}
