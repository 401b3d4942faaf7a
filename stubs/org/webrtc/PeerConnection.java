// Stand-in for libjingle's org.webrtc.PeerConnection: signalling only; callbacks run on its own thread.
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PeerConnection {
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    /** The SDK configures none; only host candidates are gathered. */
    public static class IceServer {
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String[] AUDIO_CODECS = {"111 opus/48000/2", "9 G722/8000", "0 PCMU/8000", "8 PCMA/8000", "126 telephone-event/8000"};
    private static final String[] VIDEO_CODECS = {"100 VP8/90000", "107 H264/90000"};

    private final Observer observer;
    private volatile Thread signalingThreadItself;
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "signaling");
        signalingThreadItself = thread;
        thread.setDaemon(true);
        return thread;
    });
    private final List<MediaStream> localStreams = new CopyOnWriteArrayList<>();
    private final Map<MediaStreamTrack, Long> ssrcs = new HashMap<>();
    private final Map<MediaStreamTrack, String> codecs = new HashMap<>();
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private final int candidatePort = 49152 + RANDOM.nextInt(16384);
    private final String iceUfrag = randomText(4);
    private final String icePwd = randomText(24);
    /**
     * The fingerprint is random bytes rather than the hash of a certificate, as it is in the real
     * engine, so it matches no certificate at all.
     */
    private final String fingerprint = randomFingerprint();
    private final String cname = randomText(16);
    private MediaStream remoteStream;
    private SessionDescription localDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private volatile boolean disposed;

    /**
     * Both the configuration and the constraints are ignored here, so no ICE server is contacted
     * and no constraint changes behaviour; the real engine applies both.
     */
    PeerConnection(RTCConfiguration configuration, MediaConstraints constraints, Observer observer) {
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        if (disposed) {
            return false;
        }
        localStreams.add(stream);
        signal(observer::onRenegotiationNeeded);
        return true;
    }

    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        if (disposed) {
            sdpObserver.onCreateFailure("PeerConnection is closed");
            return;
        }
        signal(() -> {
            String offer = buildOffer(constraints);
            if (offer == null) {
                sdpObserver.onCreateFailure("No audio or video to offer");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, offer));
            }
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        if (disposed) {
            sdpObserver.onSetFailure("PeerConnection is closed");
            return;
        }
        signal(() -> {
            // Only offers are made here, so this must be an offer set from STABLE.
            if (sdp.type != SessionDescription.Type.OFFER || signalingState != SignalingState.STABLE) {
                sdpObserver.onSetFailure("Called in wrong state: " + signalingState);
                return;
            }
            localDescription = sdp;
            setSignalingState(SignalingState.HAVE_LOCAL_OFFER);
            sdpObserver.onSetSuccess();
            // Gathering finishes inside this same task, before any later signalling work runs,
            // whereas the real engine gathers asynchronously from the device's network interfaces.
            gatherCandidates();
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        if (disposed) {
            sdpObserver.onSetFailure("PeerConnection is closed");
            return;
        }
        signal(() -> {
            // Only an answer to the local offer is accepted here; the real engine also accepts a
            // remote offer and moves to HAVE_REMOTE_OFFER.
            String error = checkAnswer(sdp);
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            setSignalingState(SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            addRemoteStream(sdp.description);
            // These states are reported at once with no connectivity check and no media flowing;
            // the real engine reports CONNECTED only after checks against the remote candidates
            // succeed.
            observer.onIceConnectionChange(IceConnectionState.CHECKING);
            observer.onIceConnectionReceivingChange(true);
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        });
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    /** track null: every track. False once closed. */
    public boolean getStats(final StatsObserver statsObserver, final MediaStreamTrack track) {
        if (disposed) {
            return false;
        }
        signal(() -> statsObserver.onComplete(buildReports(track)));
        return true;
    }

    public void dispose() {
        Future<?> closed;
        synchronized (signalingThread) {
            if (disposed) {
                return;
            }
            disposed = true;
            closed = signalingThread.submit(() -> {
                setSignalingState(SignalingState.CLOSED);
                observer.onIceConnectionChange(IceConnectionState.CLOSED);
            });
            signalingThread.shutdown();
        }
        // As the engine's close: no callback runs once this returns.
        if (Thread.currentThread() != signalingThreadItself) {
            try {
                // The wait gives up after five seconds, while the real close blocks until it is
                // done; the real dispose also disposes the local streams, which are left untouched
                // here.
                closed.get(5, TimeUnit.SECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                closed.cancel(false);
            }
        }
    }

    private void signal(Runnable work) {
        synchronized (signalingThread) {
            if (!disposed) {
                signalingThread.execute(() -> {
                    if (!disposed) {
                        work.run();
                    }
                });
            }
        }
    }

    private void setSignalingState(SignalingState state) {
        signalingState = state;
        observer.onSignalingChange(state);
    }

    private <T extends MediaStreamTrack> T firstLocal(boolean audio) {
        for (MediaStream stream : localStreams) {
            List<? extends MediaStreamTrack> tracks = audio ? stream.audioTracks : stream.videoTracks;
            if (!tracks.isEmpty()) {
                @SuppressWarnings("unchecked") T track = (T) tracks.get(0);
                return track;
            }
        }
        return null;
    }

    private String buildOffer(MediaConstraints constraints) {
        // Only the first audio track and the first video track go into the offer, whereas the real
        // engine lists every track of every added stream.
        AudioTrack audio = firstLocal(true);
        VideoTrack video = firstLocal(false);
        boolean receiveAudio = "true".equals(constraints.find("OfferToReceiveAudio"));
        boolean receiveVideo = "true".equals(constraints.find("OfferToReceiveVideo"));
        String label = localStreams.isEmpty() ? "default" : localStreams.get(0).label;
        StringBuilder media = new StringBuilder();
        StringBuilder mids = new StringBuilder();
        if (audio != null || receiveAudio) {
            appendSection(media, "audio", AUDIO_CODECS, audio, receiveAudio, label);
            mids.append(" audio");
        }
        if (video != null || receiveVideo) {
            appendSection(media, "video", VIDEO_CODECS, video, receiveVideo, label);
            mids.append(" video");
        }
        if (mids.length() == 0) {
            return null;
        }
        return "v=0\r\n"
                + "o=- " + sessionId + " 2 IN IP4 127.0.0.1\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n"
                + "a=group:BUNDLE" + mids + "\r\n"
                + "a=msid-semantic: WMS " + label + "\r\n"
                + media;
    }

    private void appendSection(StringBuilder sdp, String kind, String[] codecList, MediaStreamTrack track,
            boolean receive, String label) {
        StringBuilder payloads = new StringBuilder();
        for (String codec : codecList) {
            payloads.append(' ').append(codec.substring(0, codec.indexOf(' ')));
        }
        sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF").append(payloads).append("\r\n")
                .append("c=IN IP4 0.0.0.0\r\n")
                .append("a=rtcp:9 IN IP4 0.0.0.0\r\n")
                .append("a=ice-ufrag:").append(iceUfrag).append("\r\n")
                .append("a=ice-pwd:").append(icePwd).append("\r\n")
                .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
                .append("a=setup:actpass\r\n")
                .append("a=mid:").append(kind).append("\r\n")
                .append(track == null ? "a=recvonly" : receive ? "a=sendrecv" : "a=sendonly").append("\r\n")
                .append("a=rtcp-mux\r\n");
        for (String codec : codecList) {
            String payload = codec.substring(0, codec.indexOf(' '));
            sdp.append("a=rtpmap:").append(codec).append("\r\n");
            if (codec.contains("opus")) {
                sdp.append("a=fmtp:").append(payload).append(" minptime=10;useinbandfec=1\r\n");
            } else if ("video".equals(kind)) {
                for (String feedback : new String[]{"ccm fir", "nack", "nack pli", "goog-remb"}) {
                    sdp.append("a=rtcp-fb:").append(payload).append(' ').append(feedback).append("\r\n");
                }
            }
        }
        if (track != null) {
            long ssrc = ssrcs.computeIfAbsent(track, t -> RANDOM.nextInt() & 0xffffffffL);
            sdp.append("a=ssrc:").append(ssrc).append(" cname:").append(cname).append("\r\n")
                    .append("a=ssrc:").append(ssrc).append(" msid:").append(label).append(' ').append(track.id).append("\r\n");
        }
    }

    /** Loopback host candidate into every section of the local description. */
    private void gatherCandidates() {
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        StringBuilder sdp = new StringBuilder();
        int index = -1;
        String mid = null;
        for (String line : localDescription.description.split("\r\n")) {
            if (line.startsWith("m=")) {
                index++;
                String[] fields = line.split(" ", 3);
                mid = fields[0].substring(2);
                line = fields[0] + " " + candidatePort + " " + fields[2];
            } else if (index >= 0 && line.startsWith("c=")) {
                line = "c=IN IP4 127.0.0.1";
            } else if (line.startsWith("a=rtcp:")) {
                String candidate = "candidate:" + (index + 1) + " 1 udp 2122260223 127.0.0.1 " + candidatePort + " typ host generation 0";
                sdp.append("a=rtcp:").append(candidatePort).append(" IN IP4 127.0.0.1\r\n");
                sdp.append("a=").append(candidate).append("\r\n");
                observer.onIceCandidate(new IceCandidate(mid, index, candidate));
                continue;
            }
            sdp.append(line).append("\r\n");
        }
        localDescription = new SessionDescription(localDescription.type, sdp.toString());
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    private String checkAnswer(SessionDescription answer) {
        if (answer.type != SessionDescription.Type.ANSWER || signalingState != SignalingState.HAVE_LOCAL_OFFER) {
            return "Called in wrong state: " + signalingState;
        }
        List<List<String>> offered = sections(localDescription.description);
        List<List<String>> answered = sections(answer.description);
        if (!answered.get(0).contains("v=0")) {
            return "Failed to parse SessionDescription: no version line";
        }
        if (offered.size() != answered.size()) {
            return "The answer has " + (answered.size() - 1) + " media sections for " + (offered.size() - 1) + " offered";
        }
        for (int i = 1; i < answered.size(); i++) {
            String[] offerLine = offered.get(i).get(0).split(" ");
            String[] answerLine = answered.get(i).get(0).split(" ");
            if (!offerLine[0].equals(answerLine[0]) || answerLine.length < 4) {
                return "Media section " + i + " does not answer " + offerLine[0];
            }
            if ("0".equals(answerLine[1])) {
                continue;
            }
            if (!Arrays.asList(offerLine).subList(3, offerLine.length).contains(answerLine[3])) {
                return "Payload type " + answerLine[3] + " was not offered";
            }
            for (String attribute : new String[]{"a=ice-ufrag:", "a=ice-pwd:", "a=fingerprint:", "a=candidate:"}) {
                if (value(answered.get(i), attribute) == null && value(answered.get(0), attribute) == null) {
                    return "Media section " + i + " lacks " + attribute;
                }
            }
        }
        return null;
    }

    private void addRemoteStream(String answer) {
        List<List<String>> answered = sections(answer);
        MediaStream stream = new MediaStream("remote");
        for (int i = 1; i < answered.size(); i++) {
            List<String> section = answered.get(i);
            String[] mLine = section.get(0).split(" ");
            if ("0".equals(mLine[1])) {
                continue;
            }
            String kind = mLine[0].substring(2);
            String codec = value(section, "a=rtpmap:" + mLine[3] + " ");
            codec = codec == null ? "" : codec.substring(0, codec.indexOf('/'));
            MediaStreamTrack local = firstLocal("audio".equals(kind));
            boolean remoteSends = section.contains("a=sendrecv") || section.contains("a=sendonly");
            if (local != null && (section.contains("a=sendrecv") || section.contains("a=recvonly"))) {
                codecs.put(local, codec);
            }
            if (remoteSends) {
                String ssrc = value(section, "a=ssrc:");
                MediaStreamTrack track = "audio".equals(kind) ? new AudioTrack(kind + "0") : new VideoTrack(kind + "0");
                ssrcs.put(track, ssrc == null ? RANDOM.nextInt() & 0xffffffffL : Long.parseLong(ssrc.split(" ")[0]));
                codecs.put(track, codec);
                if (track instanceof AudioTrack) {
                    stream.addTrack((AudioTrack) track);
                } else {
                    stream.addTrack((VideoTrack) track);
                }
            }
        }
        remoteStream = stream;
        if (!stream.audioTracks.isEmpty() || !stream.videoTracks.isEmpty()) {
            observer.onAddStream(stream);
        }
    }

    private StatsReport[] buildReports(MediaStreamTrack only) {
        List<StatsReport> reports = new ArrayList<>();
        double now = System.currentTimeMillis();
        boolean sendingVideo = false;
        List<MediaStreamTrack> tracks = new ArrayList<>();
        for (MediaStream stream : localStreams) {
            tracks.addAll(stream.audioTracks);
            tracks.addAll(stream.videoTracks);
        }
        int localCount = tracks.size();
        if (remoteStream != null) {
            tracks.addAll(remoteStream.audioTracks);
            tracks.addAll(remoteStream.videoTracks);
        }
        for (int i = 0; i < tracks.size(); i++) {
            MediaStreamTrack track = tracks.get(i);
            Long ssrc = ssrcs.get(track);
            if (ssrc == null || (only != null && only != track)) {
                continue;
            }
            boolean send = i < localCount;
            String codec = codecs.containsKey(track) ? codecs.get(track) : "";
            sendingVideo |= send && "video".equals(track.kind);
            // Every packet and byte count here is zero, as is each bitrate below, unlike the real
            // engine's live counters.
            reports.add(new StatsReport("ssrc_" + ssrc + (send ? "_send" : "_recv"), "ssrc", now, new StatsReport.Value[]{
                    new StatsReport.Value("ssrc", String.valueOf(ssrc)),
                    new StatsReport.Value("googTrackId", track.id),
                    new StatsReport.Value("transportId", "Channel-" + track.kind + "-1"),
                    new StatsReport.Value("mediaType", track.kind),
                    new StatsReport.Value("googCodecName", codec),
                    new StatsReport.Value(send ? "packetsSent" : "packetsReceived", "0"),
                    new StatsReport.Value(send ? "bytesSent" : "bytesReceived", "0"),
                    new StatsReport.Value("packetsLost", "0")}));
        }
        if (sendingVideo) {
            reports.add(new StatsReport("bweforvideo", "VideoBwe", now, new StatsReport.Value[]{
                    new StatsReport.Value("googTargetEncBitrate", "0"),
                    new StatsReport.Value("googActualEncBitrate", "0")}));
        }
        return reports.toArray(new StatsReport[0]);
    }

    /** The session part, then one list per m= section. */
    private static List<List<String>> sections(String sdp) {
        List<List<String>> sections = new ArrayList<>();
        sections.add(new ArrayList<>());
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("m=")) {
                sections.add(new ArrayList<>());
            }
            sections.get(sections.size() - 1).add(line);
        }
        return sections;
    }

    private static String value(List<String> lines, String prefix) {
        for (String line : lines) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length());
            }
        }
        return null;
    }

    private static String randomText(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return text.toString();
    }

    private static String randomFingerprint() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            text.append(i == 0 ? "" : ":").append(String.format("%02X", RANDOM.nextInt(256)));
        }
        return text.toString();
    }
}
