// Stand-in for libjingle's org.webrtc.MediaStreamTrack.
package org.webrtc;

public class MediaStreamTrack {
    final String id;
    final String kind;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public boolean enabled() {
        return enabled;
    }

    /** Returns whether the state changed. */
    public boolean setEnabled(boolean enable) {
        boolean changed = enabled != enable;
        enabled = enable;
        return changed;
    }
}
