/*
 * Holds one meeting's state as a Serializable bean whose fields all have defaults and whose
 * accessors each touch one field. Several accessor names differ from the field they use:
 * getStartTime, isRecord and getOfflineTerminalAmount read scheduledTime, recorded and
 * offlineCount, and setPublic sets isPublic. Nothing is derived, so counts, times and flags hold
 * whatever the caller last set.
 */
package com.torlatec.webrtcclient.conference;

import java.io.Serializable;
import java.util.ArrayList;

public class ConferenceInfo2 implements Serializable {

    private String title = "";
    /**
     * Starts as going, the same default Conference uses; the type is Conference's enum, so both
     * classes share its constants.
     */
    private Conference.ConferenceStatus status = Conference.ConferenceStatus.going;
    private String hostName = "";
    private String description = "";
    private boolean isPublic = false;
    private long scheduledTime = 0;
    private boolean recurring = false;
    private boolean allowGuest = false;
    private boolean started = false;
    private boolean muted = false;
    private boolean recorded = false;
    /**
     * Counts start at 0 and are independent of each other and of the participants list size; for
     * example offlineCount is not participantCount minus onlineCount.
     */
    private int maxParticipants = 0;
    private int participantCount = 0;
    private int onlineCount = 0;
    private long duration = 0;
    /**
     * Starts as an empty list; setParticipants stores the caller's list itself.
     */
    private ArrayList<ConferenceMember> participants = new ArrayList<>();
    private String joinUrl = "";
    /**
     * pageSize, language, timeZone, description, allowGuest, muted, recurring and joinUrl have
     * setters but no getters.
     */
    private int pageSize = 0;
    private String language = "";
    private String timeZone = "";
    private boolean active = false;
    /**
     * Status poll values that no field above holds.
     */
    private long endTime = 0;
    /**
     * screenMode and communicationMode are plain strings stored as set; no list of allowed values
     * is checked.
     */
    private String screenMode = "";
    private String communicationMode = "";
    private boolean lock = false;
    private boolean doubleStream = false;
    private boolean autoRecall = false;
    private boolean end = false;
    private int offlineCount = 0;
    private boolean guestsMuted = false;
    private int version = 0;


    /**
     * Sets nothing, so every field keeps the default from its declaration.
     */
    public ConferenceInfo2() {

    }

    public String getTitle() {
        return this.title;
    }

    public void setMaxParticipants(int value) {
        this.maxParticipants = value;
    }

    public void setScheduledTime(long value) {
        this.scheduledTime = value;
    }

    public void setStatus(Conference.ConferenceStatus value) {
        this.status = value;
    }


    /**
     * title keeps whatever string the caller sets, with no trimming or checks.
     */
    public void setTitle(String value) {
        this.title = value;
    }

    public void setParticipants(ArrayList<ConferenceMember> value) {
        this.participants = value;
    }

    /**
     * Writes isPublic, the field that isPublic() returns.
     */
    public void setPublic(boolean value) {
        this.isPublic = value;
    }

    public Conference.ConferenceStatus getStatus() {
        return this.status;
    }

    public void setParticipantCount(int value) {
        this.participantCount = value;
    }

    public void setDuration(long value) {
        this.duration = value;
    }

    public void setHostName(String value) {
        this.hostName = value;
    }

    public void setRecurring(boolean value) {
        this.recurring = value;
    }

    public void setOnlineCount(int value) {
        this.onlineCount = value;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public void setAllowGuest(boolean value) {
        this.allowGuest = value;
    }

    public String getHostName() {
        return this.hostName;
    }

    public void setPageSize(int value) {
        this.pageSize = value;
    }

    public void setJoinUrl(String value) {
        this.joinUrl = value;
    }

    public void setStarted(boolean value) {
        this.started = value;
    }

    public boolean isPublic() {
        return this.isPublic;
    }

    public void setLanguage(String value) {
        this.language = value;
    }

    public void setMuted(boolean value) {
        this.muted = value;
    }

    /**
     * Reads started only; it is not derived from status.
     */
    public boolean isStarted() {
        return this.started;
    }

    /**
     * Returns the stored count, which can differ from the size of participants.
     */
    public int getParticipantCount() {
        return participantCount;
    }

    public void setTimeZone(String value) {
        this.timeZone = value;
    }

    public void setRecorded(boolean value) {
        this.recorded = value;
    }

    public int getOnlineCount() {
        return this.onlineCount;
    }

    public void setActive(boolean value) {
        this.active = value;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * active is set independently of started; either can be true without the other.
     */
    public boolean isActive() {
        return active;
    }

    /*
     * Filled from the meeting status poll of the control screen. The meeting uuid is kept in
     * title, the start time in scheduledTime, "silence" in muted, "record" in recorded, the
     * terminal count in participantCount, the online count in onlineCount, the host terminal in
     * hostName, "type" in joinUrl (as Conference keeps it), "message" in description and the
     * terminals in participants.
     */

    public long getStartTime() {
        // Reads the field setScheduledTime writes, e.g. setScheduledTime(500) makes this return
        // 500.
        return this.scheduledTime;
    }

    public void setEndTime(long value) {
        this.endTime = value;
    }

    public String getScreenMode() {
        return this.screenMode;
    }

    public void setScreenMode(String value) {
        this.screenMode = value;
    }

    public void setCommunicationMode(String value) {
        this.communicationMode = value;
    }

    /**
     * lock is independent of the status and of the started and active flags.
     */
    public boolean isLock() {
        return this.lock;
    }

    public void setLock(boolean value) {
        this.lock = value;
    }

    public void setDoubleStream(boolean value) {
        this.doubleStream = value;
    }

    /**
     * Reads the same field as setRecorded, so there is no separate record flag.
     */
    public boolean isRecord() {
        return this.recorded;
    }

    public void setAutoRecall(boolean value) {
        this.autoRecall = value;
    }

    public void setEnd(boolean value) {
        this.end = value;
    }

    /**
     * getOfflineTerminalAmount and setOfflineTerminalAmount are the only accessors of
     * offlineCount.
     */
    public int getOfflineTerminalAmount() {
        return this.offlineCount;
    }

    public void setOfflineTerminalAmount(int value) {
        this.offlineCount = value;
    }

    /**
     * guestsMuted and muted are separate flags; setMuted does not change what this returns.
     */
    public boolean isGuestsMuted() {
        return this.guestsMuted;
    }

    public void setGuestsMuted(boolean value) {
        this.guestsMuted = value;
    }

    public void setVersion(int value) {
        this.version = value;
    }
}
