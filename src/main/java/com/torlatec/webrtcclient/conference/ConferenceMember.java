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
    private boolean guest = false;

    /**
     * Stored and returned as given, with no unit conversion.
     */
    private long joinTime = 0;                   // 入会时间

    private String sessionId = "";
    private boolean videoRxMuted = false;
    /**
     * When the guest flag was last changed from the control screen, in epoch milliseconds.
     */
    private long pendingTime = 0;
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

    /*
     * Names the control screen uses for the values above: the terminal address is callId, its
     * status state, "audioRxMuted" muted, "mainFlag" (speaker) speaker, "participantId"
     * sessionId, "participantType" callType and "qualityEvaluating" quality. guest holds the
     * terminal's "guest" flag: the member list shows the host badge when it is false, and
     * ConferenceApi2 sends it as "guest".
     */

    public String getAddress() {
        return callId;
    }

    public void setAddress(String address) {
        this.callId = address;
    }

    public String getStatus() {
        return state;
    }

    public void setStatus(String status) {
        this.state = status;
    }

    public boolean isAudioRxMuted() {
        return muted;
    }

    public void setAudioRxMuted(boolean audioRxMuted) {
        this.muted = audioRxMuted;
    }

    public void setVideoRxMuted(boolean videoRxMuted) {
        this.videoRxMuted = videoRxMuted;
    }

    public boolean isMainFlag() {
        return speaker;
    }

    public void setMainFlag(boolean mainFlag) {
        this.speaker = mainFlag;
    }

    public void setParticipantId(String participantId) {
        this.sessionId = participantId;
    }

    public void setParticipantType(String participantType) {
        this.callType = participantType;
    }

    public void setQualityEvaluating(int qualityEvaluating) {
        this.quality = qualityEvaluating;
    }

    public boolean isGuest() {
        return guest;
    }

    public void setGuest(boolean guest) {
        this.guest = guest;
    }

    public long getPendingTime() {
        return pendingTime;
    }

    public void setPendingTime(long pendingTime) {
        this.pendingTime = pendingTime;
    }
}
