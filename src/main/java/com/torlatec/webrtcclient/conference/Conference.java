/*
 * Carries one meeting's details as a Serializable bean in which every field has a default and each
 * accessor reads or writes exactly one field. Nothing is validated or derived, so related values
 * such as status, liveState and started, or startTime, endTime and duration, agree only if the
 * code filling the object keeps them in step. Lists are stored and handed out by reference, and
 * serializing an instance also serializes its contacts, rooms, members, slides and recurrence
 * object, so those types must be Serializable too.
 */
package com.torlatec.webrtcclient.conference;

import com.torlatec.webrtcclient.contact.Contact;

import java.io.Serializable;
import java.util.ArrayList;

public class Conference implements Serializable {

    /**
     * A new object starts in voicing mode; setMode is the only way the field changes.
     */
    public enum ParticipationMode {
        host, voicing
    }

    /**
     * Access starts as Unknown until setAccess is called.
     */
    public enum AccessLevel {
        Accessible, Going, Waiting, Unknown
    }

    /**
     * No transition order is enforced: setLiveState accepts any state at any time, and a new
     * object starts at Live_UnStart.
     */
    public enum LiveState {
        Live_UnStart, Living, Live_Pause, Live_End, Live_Deleted
    }

    /**
     * Java serialization writes enum constants by name, so renaming a constant breaks reading
     * stored objects while reordering does not; a new object starts as going.
     */
    public enum ConferenceStatus {
        going, ready, end, cancel, prepare
    }

    /**
     * Every String field starts as an empty string, so its getter returns non-null unless a setter
     * was given null.
     */
    private String title = "";
    private String summary = "";
    private String location = "";
    private String organizer = "";
    /**
     * Times and lengths start at 0 and are kept exactly as set; no unit conversion happens here.
     */
    private long createTime = 0;
    private long startTime = 0;
    /**
     * participantCount, attendees and online are separate counters, none of them computed from the
     * others or from the size of invitees or members.
     */
    private int participantCount = 0;
    private String notes = "";
    private String remark = "";
    private String joinUrl = "";
    private String password = "";
    private String meetingId = "";
    private String pin = "";
    private ConferenceStatus status = ConferenceStatus.going;
    private String venue = "";
    private boolean enabled = true;
    /**
     * locked and lockedFlag are separate fields. locked is set once a recording of the meeting has
     * been transferred.
     */
    private boolean locked = false;
    private String extra = "";
    /**
     * Starts as an empty list; setInvitees keeps the caller's list object itself, so later changes
     * to that list show through getInvitees.
     */
    private ArrayList<Contact> invitees = new ArrayList<Contact>();
    private String dialIn = "";
    private String dialOut = "";
    private String roomCode = "";
    private String shareCode = "";
    /**
     * Starts at -1, the value getCapacity returns until setCapacity is called, which callers can
     * tell apart from 0.
     */
    private int capacity = -1;
    private int limit = -1;
    private String meetingTopic = "";
    private String agenda = "";
    private boolean recorded = false;
    private ArrayList<ConferenceRoom> files = new ArrayList<>();
    private long duration = 0;
    private long elapsed = 0;
    private long endTime = 0;
    private boolean allowJoin = true;
    private boolean allowChat = false;
    private boolean allowShare = false;
    private ArrayList<String> tags = new ArrayList<>();
    /**
     * Shared like invitees: setMembers keeps the passed list and getMembers returns that same
     * object.
     */
    private ArrayList<ConferenceItem> members = new ArrayList<>();
    private boolean allowVideo = false;
    private ParticipationMode mode = ParticipationMode.voicing;
    private AccessLevel access = AccessLevel.Unknown;
    private boolean waiting = false;
    private ArrayList<RecordVideo> slides = new ArrayList<>();
    private boolean lockedFlag = false;
    private boolean started = false;
    private boolean visible = true;
    private boolean editable = true;
    private int attendees = 0;
    private int online = 0;
    private String subject = "";
    /**
     * Starts as a new ConferenceInfo, so it is non-null until setRecurrence is given null.
     */
    private ConferenceInfo recurrence = new ConferenceInfo();
    private boolean notify = true;
    private boolean recording = false;
    private LiveState liveState = LiveState.Live_UnStart;
    /**
     * Whether this user's own terminal joined the running meeting as a guest (search results).
     */
    private boolean terminalGuest = false;

    /**
     * dialIn and dialOut start empty and are returned exactly as set.
     */
    public String getDialIn() {
        return this.dialIn;
    }

    public String getDialOut() {
        return this.dialOut;
    }

    public int getCapacity() {
        return this.capacity;
    }

    public String getMeetingTopic() {
        return this.meetingTopic;
    }

    /**
     * Returns 0 for an object whose start time was never set.
     */
    public long getStartTime() {
        return this.startTime;
    }

    public LiveState getLiveState() {
        return this.liveState;
    }

    public void setAttendees(int value) {
        this.attendees = value;
    }

    public void setElapsed(long value) {
        this.elapsed = value;
    }

    public void setRecurrence(ConferenceInfo value) {
        this.recurrence = value;
    }

    public void setLiveState(LiveState value) {
        this.liveState = value;
    }

    public void setAccess(AccessLevel value) {
        this.access = value;
    }

    public void setStatus(ConferenceStatus value) {
        this.status = value;
    }

    public void setMode(ParticipationMode value) {
        this.mode = value;
    }

    public void setSubject(String value) {
        this.subject = value;
    }

    public void setTags(ArrayList<String> value) {
        this.tags = value;
    }

    public void setRecording(boolean value) {
        this.recording = value;
    }

    public void setOnline(int value) {
        this.online = value;
    }

    public void setEndTime(long value) {
        this.endTime = value;
    }

    public void setPassword(String value) {
        this.password = value;
    }

    public void setSlides(ArrayList<RecordVideo> value) {
        this.slides = value;
    }

    public void setNotify(boolean value) {
        this.notify = value;
    }

    /**
     * recording and recorded are two independent flags; setting one leaves the other unchanged.
     */
    public boolean isRecording() {
        return this.recording;
    }

    public void setParticipantCount(int value) {
        this.participantCount = value;
    }

    public void setDuration(long value) {
        this.duration = value;
    }

    public void setAgenda(String value) {
        this.agenda = value;
    }

    public void setMembers(ArrayList<ConferenceItem> value) {
        this.members = value;
    }

    public void setAllowVideo(boolean value) {
        this.allowVideo = value;
    }

    public boolean isNotify() {
        return this.notify;
    }

    public void setCapacity(int value) {
        this.capacity = value;
    }

    public void setCreateTime(long value) {
        this.createTime = value;
    }

    public void setTitle(String value) {
        this.title = value;
    }

    public void setFiles(ArrayList<ConferenceRoom> value) {
        this.files = value;
    }

    public void setAllowJoin(boolean value) {
        this.allowJoin = value;
    }

    /**
     * Reads only started; a status of going or a liveState of Living does not make this true.
     */
    public boolean isStarted() {
        return this.started;
    }

    public void setStartTime(long value) {
        this.startTime = value;
    }

    public void setSummary(String value) {
        this.summary = value;
    }

    public void setInvitees(ArrayList<Contact> value) {
        this.invitees = value;
    }

    public void setAllowChat(boolean value) {
        this.allowChat = value;
    }

    public boolean isLockedFlag() {
        return this.lockedFlag;
    }

    /**
     * Returns the stored list itself, so adding to it changes this object.
     */
    public ArrayList<RecordVideo> getSlides() {
        return this.slides;
    }

    public void setLocation(String value) {
        this.location = value;
    }

    public void setAllowShare(boolean value) {
        this.allowShare = value;
    }

    public void setOrganizer(String value) {
        this.organizer = value;
    }

    public void setStarted(boolean value) {
        this.started = value;
    }

    public boolean isEditable() {
        return this.editable;
    }

    public void setJoinUrl(String value) {
        this.joinUrl = value;
    }

    public void setLockedFlag(boolean value) {
        this.lockedFlag = value;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public ArrayList<ConferenceItem> getMembers() {
        return this.members;
    }

    public void setMeetingId(String value) {
        this.meetingId = value;
    }

    public void setEditable(boolean value) {
        this.editable = value;
    }

    /**
     * Stored as set, not worked out from startTime or the current time.
     */
    public long getElapsed() {
        return this.elapsed;
    }

    public void setPin(String value) {
        this.pin = value;
    }

    public void setVisible(boolean value) {
        this.visible = value;
    }

    public long getEndTime() {
        return this.endTime;
    }

    public void setVenue(String value) {
        this.venue = value;
    }

    public void setRecorded(boolean value) {
        this.recorded = value;
    }

    public String getPassword() {
        return this.password;
    }

    public void setDialIn(String value) {
        this.dialIn = value;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    /**
     * Returns the stored value, not endTime minus startTime, e.g. start 100 and end 160 still give
     * 0 unless setDuration ran.
     */
    public long getDuration() {
        return this.duration;
    }

    public void setDialOut(String value) {
        this.dialOut = value;
    }

    /**
     * Returns the rooms list by reference; it starts empty.
     */
    public ArrayList<ConferenceRoom> getFiles() {
        return this.files;
    }

    public void setRoomCode(String value) {
        this.roomCode = value;
    }

    public void setShareCode(String value) {
        this.shareCode = value;
    }

    public boolean isRecorded() {
        return this.recorded;
    }

    public String getAgenda() {
        return this.agenda;
    }

    public void setMeetingTopic(String value) {
        this.meetingTopic = value;
    }

    /**
     * title, subject and meetingTopic are three separate fields; setting one does not fill the
     * others.
     */
    public String getTitle() {
        return this.title;
    }

    public String getLocation() {
        return this.location;
    }

    public String getOrganizer() {
        return this.organizer;
    }

    public long getCreateTime() {
        return this.createTime;
    }

    public int getParticipantCount() {
        return this.participantCount;
    }

    public String getJoinUrl() {
        return this.joinUrl;
    }

    public String getMeetingId() {
        return this.meetingId;
    }

    /**
     * pin and password are independent strings; each getter returns only its own field.
     */
    public String getPin() {
        return this.pin;
    }

    /**
     * Returns going for a new object, since that is the field's default.
     */
    public ConferenceStatus getStatus() {
        return this.status;
    }

    public ArrayList<Contact> getInvitees() {
        return this.invitees;
    }

    public boolean isTerminalGuest() {
        return this.terminalGuest;
    }

    public void setTerminalGuest(boolean value) {
        this.terminalGuest = value;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public void setLocked(boolean value) {
        this.locked = value;
    }

    public String getSubject() {
        return this.subject;
    }
}
