/* Stand-in for the cloud RTC SDK's JCCallItem: one side of a call. */
package com.juphoon.cloud;

public class JCCallItem {

    final JCCall call;
    /** Null when the call never reached anyone. */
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

    public boolean getActive() {
        return active;
    }

    public int getDirection() {
        return direction;
    }

    public int getState() {
        return state;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUserId() {
        return userId;
    }

    public boolean getMute() {
        return mute;
    }

    /** Put on hold by this side; getHeld: by the other side. */
    public boolean getHold() {
        return hold;
    }

    public boolean getHeld() {
        return held;
    }

    /** Seconds since the epoch; 0 before talking. */
    public long getTalkingBeginTime() {
        return talkingBeginTime;
    }

    /** From -3 (no network) to 2 (very good). */
    public int getNetStatus() {
        return netStatus;
    }

    public boolean getVideo() {
        return video;
    }

    public String getRenderId() {
        return renderId;
    }

    public boolean getUploadVideoStreamSelf() {
        return video && !hold && state <= JCCall.STATE_TALKING;
    }

    public boolean getUploadVideoStreamOther() {
        return state == JCCall.STATE_TALKING && peer.getUploadVideoStreamSelf();
    }
}
