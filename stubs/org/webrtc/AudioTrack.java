// Stand-in for org.webrtc.AudioTrack of the libjingle media engine: a track; no audio flows.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, "audio");
    }
}
