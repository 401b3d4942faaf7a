// Stand-in for org.webrtc.AudioTrack of the libjingle media engine: a track over an AudioSource; no audio flows.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    final AudioSource source;

    AudioTrack(String id, AudioSource source) {
        super(id, "audio");
        this.source = source;
    }
}
