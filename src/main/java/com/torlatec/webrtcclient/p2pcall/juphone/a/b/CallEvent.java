/*
 * Carries one event kind and, optionally, the call item it concerns. The no-argument constructor
 * leaves the kind as NONE until setEventType is called. The one-argument constructor sets only the
 * kind, so callItem stays null until setCallItem is called.
 */
package com.torlatec.webrtcclient.p2pcall.juphone.a.b;

import com.juphoon.cloud.JCCallItem;

/** Posted by CloudManager for the cloud SDK's callbacks. */
public class CallEvent {

    public enum CallEventType {
        NONE,
        LOGINSUCCESS,
        LOGINFAIL,
        LOGOUT,
        CLIENT_STATE_CHANGE,
        CALL_ADD,
        CALL_UPDATE,
        CALL_REMOVE,
        CALL_UI,
        // Reasons a call item was removed
        CALL_NOTLOGIN,
        CALL_FUNCTION_ERROR,
        TIMEOUT,
        NETWORK,
        OVER_LIMIT,
        ANSWER_FAIL,
        BUSY,
        CALL_DECLINE,
        USER_OFFLINE,
        NOT_FUND,
        OTHER,
        GROUP_LIST,
        GROUP_INFO,
        CONFERENCE_LEAVE,
        CONFERENCE_PARTP_JOIN,
        CONFERENCE_PARTP_LEAVE,
        CONFERENCE_PARTP_UPDATE,
        CONFERENCE_PROP_CHANGE
    }

    /**
     * Defaulting to NONE means getEventType never returns null unless setEventType(null) is
     * called.
     */
    private CallEventType eventType = CallEventType.NONE;
    /** Set only for CALL_ADD and CALL_DECLINE. */
    private JCCallItem callItem;

    public CallEvent() {
    }

    public CallEvent(CallEventType eventType) {
        this.eventType = eventType;
    }

    public CallEventType getEventType() {
        return eventType;
    }

    public void setEventType(CallEventType eventType) {
        this.eventType = eventType;
    }

    public void setCallItem(JCCallItem callItem) {
        this.callItem = callItem;
    }

    /**
     * Null unless setCallItem was called, so receivers must check before use.
     */
    public JCCallItem getCallItem() {
        return callItem;
    }
}
