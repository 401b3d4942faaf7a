/* Stand-in for the cloud RTC SDK's JCMediaChannelCallback. */
package com.juphoon.cloud;

public interface JCMediaChannelCallback {

    void onMediaChannelStateChange(int state, int oldState);

    void onMediaChannelPropertyChange();

    void onJoin(boolean result, int reason, String channelId);

    void onLeave(int reason, String channelId);

    void onQuery(int cookie, boolean result, int reason, JCMediaChannelQueryInfo queryInfo);

    void onParticipantJoin(JCMediaChannelParticipant participant);

    void onParticipantLeft(JCMediaChannelParticipant participant);

    void onParticipantUpdate(JCMediaChannelParticipant participant);

    void onInviteSipUserResult(int cookie, boolean result, int reason);

    void onMessageReceive(String type, String content, String fromUserId);
}
