/* Stand-in for the cloud RTC SDK's JCCall: calls between clients in this process, no media. */
package com.juphoon.cloud;

import java.util.ArrayList;
import java.util.List;

public class JCCall {

    static final int DIRECTION_IN = 0;
    static final int DIRECTION_OUT = 1;

    /** The call failed before reaching anyone. */
    static final int STATE_INIT = 0;
    static final int STATE_PENDING = 1;
    static final int STATE_TALKING = 3;
    static final int STATE_OK = 4;
    /** Ended unanswered by this side. */
    static final int STATE_CANCEL = 5;
    /** Ended unanswered by the other side. */
    static final int STATE_CANCELED = 6;
    static final int STATE_MISSED = 7;

    /** onCallItemRemove reasons; NONE: the other party hung up. */
    static final int REASON_NONE = 0;
    static final int REASON_NOT_LOGIN = 1;
    static final int REASON_CALL_OVER_LIMIT = 5;
    static final int REASON_TERM_BY_SELF = 6;
    static final int REASON_BUSY = 8;
    static final int REASON_DECLINE = 9;
    static final int REASON_USER_OFFLINE = 10;

    static final int NET_STATUS_NONE = 0;
    static final int NET_STATUS_VERY_GOOD = 2;

    private static int lastCallId;

    public int maxCallNum = 1;

    private final JCClient client;
    private final JCCallCallback callback;
    private final List<JCCallItem> callItems = new ArrayList<>();
    /** Whether answering leaves the talking calls going (mixed) rather than holding them. */
    private boolean conference;

    private JCCall(JCClient client, JCCallCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    /**
     * mediaDevice is ignored here because this stub carries no audio or video, while the SDK runs
     * a call's media through it.
     */
    public static JCCall create(JCClient client, JCMediaDevice mediaDevice, JCCallCallback callback) {
        client.call = new JCCall(client, callback);
        return client.call;
    }

    public void setConference(boolean conference) {
        this.conference = conference;
    }

    public List<JCCallItem> getCallItems() {
        return callItems;
    }

    /** The callee must be logged in here and free; otherwise the new item is removed at once with the reason. */
    public boolean call(String userId, boolean video) {
        JCClient callee = client.find(userId);
        int reason = 0;
        if (client.state != JCClient.STATE_LOGINED) {
            reason = REASON_NOT_LOGIN;
        } else if (callItems.size() >= maxCallNum) {
            reason = REASON_CALL_OVER_LIMIT;
        } else if (callee == null || callee.call == null) {
            reason = REASON_USER_OFFLINE;
        } else if (callee.call.callItems.size() >= callee.call.maxCallNum) {
            reason = REASON_BUSY;
        }
        int callId = ++lastCallId;
        JCCallItem outgoing = new JCCallItem(this, userId, nameOf(callee, userId), DIRECTION_OUT, video,
                userId + "#" + callId);
        if (reason != 0) {
            remove(outgoing, reason, null);
            return false;
        }
        JCCallItem incoming = new JCCallItem(callee.call, client.userId, nameOf(client, client.userId),
                DIRECTION_IN, video, client.userId + "#" + callId);
        outgoing.peer = incoming;
        incoming.peer = outgoing;
        add(outgoing);
        callee.call.add(incoming);
        return true;
    }

    /** Video only if both want it; unless in conference mode, this side's talking calls go on hold. */
    public boolean answer(JCCallItem item, boolean video) {
        if (!callItems.contains(item) || item.getDirection() != DIRECTION_IN || item.state != STATE_PENDING) {
            return false;
        }
        for (JCCallItem other : callItems) {
            if (other != item && !conference && other.state == STATE_TALKING && !other.hold) {
                setHold(other, true);
            }
            other.active = other == item;
        }
        long now = System.currentTimeMillis() / 1000;
        for (JCCallItem side : new JCCallItem[]{item, item.peer}) {
            side.state = STATE_TALKING;
            side.video = item.video && video;
            side.talkingBeginTime = now;
            side.netStatus = NET_STATUS_VERY_GOOD;
            side.call.update(side);
        }
        return true;
    }

    /** The other side's item is removed with REASON_DECLINE when that is the reason given, else REASON_NONE. */
    public boolean term(JCCallItem item, int reason, String description) {
        if (!callItems.contains(item)) {
            return false;
        }
        end(item, REASON_TERM_BY_SELF, reason == REASON_DECLINE ? REASON_DECLINE : REASON_NONE, description);
        return true;
    }

    public boolean mute(JCCallItem item) {
        if (!callItems.contains(item)) {
            return false;
        }
        item.mute = !item.mute;
        update(item);
        return true;
    }

    /** On logout: the other sides see the user go offline. */
    void endAll() {
        for (JCCallItem item : new ArrayList<>(callItems)) {
            end(item, REASON_NOT_LOGIN, REASON_USER_OFFLINE, null);
        }
    }

    private void end(JCCallItem item, int reason, int peerReason, String description) {
        boolean talking = item.state == STATE_TALKING;
        item.state = talking ? STATE_OK : STATE_CANCEL;
        remove(item, reason, description);
        JCCallItem peer = item.peer;
        peer.state = talking ? STATE_OK : peer.getDirection() == DIRECTION_IN ? STATE_MISSED : STATE_CANCELED;
        peer.call.remove(peer, peerReason, description);
    }

    private void add(JCCallItem item) {
        item.state = STATE_PENDING;
        item.active = true;
        for (JCCallItem other : callItems) {
            item.active &= !other.active;
        }
        callItems.add(item);
        client.handler.post(() -> callback.onCallItemAdd(item));
    }

    private void remove(JCCallItem item, int reason, String description) {
        callItems.remove(item);
        client.handler.post(() -> callback.onCallItemRemove(item, reason, description));
        if (item.active && !callItems.isEmpty()) {
            item.active = false;
            JCCallItem next = callItems.get(0);
            next.active = true;
            if (next.hold) {
                setHold(next, false);
            } else {
                update(next);
            }
        }
    }

    private void setHold(JCCallItem item, boolean hold) {
        item.hold = hold;
        item.peer.held = hold;
        update(item);
        item.peer.call.update(item.peer);
    }

    private void update(JCCallItem item) {
        client.handler.post(() -> callback.onCallItemUpdate(item));
    }

    private static String nameOf(JCClient user, String userId) {
        return user == null || user.displayName == null || user.displayName.isEmpty() ? userId : user.displayName;
    }
}
