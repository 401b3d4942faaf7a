/*
 * Stand-in for com.juphoon.cloud.JCCallItem of the cloud RTC SDK: one side of a one-to-one call,
 * as its JCCall sees it. A call between two clients of this process has an outgoing item on the
 * caller's side and an incoming item on the callee's side, each the other's peer.
 */
package com.juphoon.cloud;

public class JCCallItem {

    final JCCall call;
    /** The other side's item; null when the call never reached anyone. */
    JCCallItem peer;
    int state = JCCall.STATE_INIT;
    boolean active;
    boolean mute;
    boolean hold;
    boolean held;
    boolean video;
    long talkingBeginTime;
    int netStatus = JCCall.NET_STATUS_NONE;
    private final String userId;
    private final String displayName;
    private final int direction;
    private final String renderId;

    JCCallItem(JCCall call, String userId, String displayName, int direction, boolean video, String renderId) {
        this.call = call;
        this.userId = userId;
        this.displayName = displayName;
        this.direction = direction;
        this.video = video;
        this.renderId = renderId;
    }

    /** Whether this is the call that the side is dealing with now. */
    public boolean getActive() {
        return active;
    }

    /** JCCall.DIRECTION_IN (0) or DIRECTION_OUT (1). */
    public int getDirection() {
        return direction;
    }

    /** One of the JCCall.STATE_* numbers. */
    public int getState() {
        return state;
    }

    /** The other user's display name. */
    public String getDisplayName() {
        return displayName;
    }

    /** The other user's id. */
    public String getUserId() {
        return userId;
    }

    public boolean getMute() {
        return mute;
    }

    /** Whether this side has put the call on hold. */
    public boolean getHold() {
        return hold;
    }

    /** Whether the other side has put the call on hold. */
    public boolean getHeld() {
        return held;
    }

    /** When the call began talking, in seconds since the epoch; 0 before. */
    public long getTalkingBeginTime() {
        return talkingBeginTime;
    }

    /** The link quality, from -3 (no network) to 2 (very good). */
    public int getNetStatus() {
        return netStatus;
    }

    public boolean getVideo() {
        return video;
    }

    /** The id of the other side's video stream, for JCMediaDevice.startVideo. */
    public String getRenderId() {
        return renderId;
    }

    /** Whether this side sends video: a video call that is live and not on hold here. */
    public boolean getUploadVideoStreamSelf() {
        return video && !hold && state <= JCCall.STATE_TALKING;
    }

    /** Whether the other side's video reaches this side: the call is talking and the peer sends. */
    public boolean getUploadVideoStreamOther() {
        return state == JCCall.STATE_TALKING && peer.getUploadVideoStreamSelf();
    }
}
