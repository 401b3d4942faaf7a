package com.torlatec.webrtcclient.conference;

/**
 * 会议成员信息及其状态，适用于列表显示
 */

public class ConferenceMember {
    /**
     * Strings default to empty and numbers to zero. An unset member therefore has an empty name
     * and quality 0, and its empty state falls to the list's call-failed branch.
     */
    private String name = "";
    private String callId = "";
    private String state = "";  // "connected", "connecting", "disconnected"
    private boolean muted = false;
    private boolean pendingMute = false;
    private boolean speaker = false;
    private String callNote = "";
    private String callType = "";
    /**
     * The member list reads this as 90 and above high, 60 to 89 middle, and below 60 low.
     */
    private int quality = 0;
    private boolean host = false;

    /**
     * Stored and returned as given, with no unit conversion.
     */
    private long joinTime = 0;                   // 入会时间

    private String sessionId = "";
    public long getJoinTime() {
        return joinTime;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setJoinTime(long joinTime) {
        this.joinTime = joinTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public String getName() {
        return name;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setPendingMute(boolean pendingMute) {
        this.pendingMute = pendingMute;
    }

    public String getCallId() {
        return callId;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setSpeaker(boolean speaker) {
        this.speaker = speaker;
    }

    public String getState() {
        return state;
    }

    public void setCallNote(String callNote) {
        this.callNote = callNote;
    }

    public void setHost(boolean host) {
        this.host = host;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isSpeaker() {
        return speaker;
    }

    public String getCallType() {
        return callType;
    }

    public int getQuality() {
        return quality;
    }

    public boolean isHost() {
        return host;
    }
}
