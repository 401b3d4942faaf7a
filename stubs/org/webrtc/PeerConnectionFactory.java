// Stand-in for libjingle's org.webrtc.PeerConnectionFactory.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    /**
     * Ignored here; the real call passes the string to the native engine.
     */
    public static void initializeFieldTrials(String fieldTrialsInitString) {
    }

    /** Fails only without a context, as the engine needs one. */
    public static boolean initializeAndroidGlobals(Object context, boolean initializeAudio, boolean initializeVideo,
            boolean videoHwAcceleration) {
        // The audio, video and hardware-acceleration flags are ignored.
        return context instanceof Context;
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(VideoCapturer capturer, MediaConstraints constraints) {
        return new VideoSource(capturer);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration,
            MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(configuration, constraints, observer);
    }

    /** The engine's threads are native; here there is nothing to free. */
    public void dispose() {
    }
}
