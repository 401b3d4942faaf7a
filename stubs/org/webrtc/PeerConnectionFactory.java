// Stand-in for org.webrtc.PeerConnectionFactory of the libjingle media engine (io.pristine:libjingle:11139),
// whose native engine cannot load on the JVM. It makes sources, tracks, streams and signalling-level
// peer connections; no media is captured or carried.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    private static String fieldTrials;
    private static Context applicationContext;

    public static void initializeFieldTrials(String fieldTrialsInitString) {
        fieldTrials = fieldTrialsInitString;
    }

    /** Keeps the application context; fails only without a context, as the engine needs one. */
    public static boolean initializeAndroidGlobals(Object context, boolean initializeAudio, boolean initializeVideo,
            boolean videoHwAcceleration) {
        if (!(context instanceof Context)) {
            return false;
        }
        applicationContext = ((Context) context).getApplicationContext();
        return true;
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(constraints);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id, source);
    }

    public VideoSource createVideoSource(VideoCapturer capturer, MediaConstraints constraints) {
        return new VideoSource(capturer, constraints);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id, source);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration,
            MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(configuration, constraints, observer);
    }
}
