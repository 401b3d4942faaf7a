/*
 * Sets up one WebRTC call on Android. The constructor builds a PeerConnectionFactory and a
 * PeerConnection, adds a local stream with an audio track and, unless video is disabled, a camera
 * video track, and then creates an offer at once. The offer goes through onCreateSuccess to
 * setLocalDescription. When ICE gathering reports COMPLETE, the full local description is
 * rewritten and handed once to localSdpCallback. The answer is applied through
 * setRemoteDescription, and its outcome reaches remoteSdpCallback; remote tracks are wired to
 * renderers on the main looper, and cleanUp disposes the native objects.
 */
package com.pelmenix.webrtcsdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

@SuppressWarnings("ALL")
class CallSession implements PeerConnection.Observer, SdpObserver {

    public enum CameraFacing {
        FRONT, BACK
    }

    ;
    /**
     * Non-null from construction until the rewritten offer is delivered or offer creation fails.
     * While it is set, onSetSuccess, onCreateSuccess and onIceGatheringChange treat SDP events as
     * part of the local offer.
     */
    public SdpCallback localSdpCallback = null;
    /**
     * Set by setRemoteDescription and cleared by onSetSuccess after it reports true; onSetSuccess
     * reaches it only once localSdpCallback is null.
     */
    public SdpCallback remoteSdpCallback = null;
    /**
     * Derived from options before initPeerConnection runs, because OfferToReceiveVideo, the camera
     * track and the H264 rewrite all read it.
     */
    public boolean videoDisabled;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private MediaConstraints pcConstraints = null;
    private MediaConstraints sdpConstraints = null;
    private VideoRendererPair options;
    private AudioTrack localAudioTrack;
    private AudioTrack remoteAudioTrack;
    private VideoTrack localVideoTrack;
    private VideoTrack remoteVideoTrack;
    private VideoCapturer videoCapturer;
    private VideoSource videoSource;
    private CameraFacing cameraFacing;
    private boolean closed = false;
    /**
     * Last value given to setRemoteAudioMuted; isRemoteAudioMuted returns it while no remote audio
     * track exists.
     */
    private boolean remoteAudioMuted = false;
    private UUID callId = null;
    private ArrayList<PeerConnection.IceServer> iceServers;

    CallSession(VideoRendererPair options, CameraFacing cameraFacing, final ArrayList<PeerConnection.IceServer> iceServers, SdpCallback callback) {
        Logger.info("Pexkit.Call", "initializing");
        this.cameraFacing = cameraFacing;
        this.localSdpCallback = callback;
        this.iceServers = iceServers;
        this.options = options;
        this.videoDisabled = !options.isActive();
        // Must run last: initPeerConnection reads options, cameraFacing, iceServers and
        // videoDisabled, and its createOffer leads to onCreateSuccess, which needs
        // localSdpCallback to be set already.
        initPeerConnection();
    }

    /**
     * Sorts each raw report into one of four StreamStat slots of a fresh CallStat, then passes the
     * result to the callback, which may be null. Reports that pass none of the tests are ignored,
     * and a VideoBwe report only updates the video send bitrate.
     */
    public void getStats2(final ConnectionStatsCallBack callback) {
        if (peerConnection == null) {
            if (callback != null) {
                callback.onFailure("connection is  null");
            }
        } else {
            // When getStats returns false, the failure is reported here rather than from
            // onComplete.
            if (!peerConnection.getStats(new StatsObserver() {

                @Override
                public void onComplete(StatsReport[] statsReports) {
                    CallStat callStats = new CallStat();

                    // The tests run in order and a report goes to the first slot it matches. For
                    // example, an ssrc report whose transportId contains "audio" and whose id
                    // contains "send" updates only the audio send stats.
                    for (StatsReport statsReport : statsReports) {
                        if (matchesSsrc(statsReport, "audio", "send")) {
                            callStats.getAudioSend().updateFromSent(statsReport);
                        } else if (matchesSsrc(statsReport, "audio", "recv")) {
                            callStats.getAudioReceive().updateFromReceived(statsReport);
                        } else if (matchesSsrc(statsReport, "video", "send")) {
                            callStats.getVideoSend().updateFromSent(statsReport);
                        } else if (matchesSsrc(statsReport, "video", "recv")) {
                            callStats.getVideoReceive().updateFromReceived(statsReport);
                        } else if (isVideoBwe(statsReport)) {
                            callStats.getVideoSend().updateBitrate(statsReport);
                        }
                    }

                    if (callback != null) {
                        callback.onSuccess(callStats);
                    }
                }
            }, null)) {
                if (callback != null) {
                    callback.onFailure("getStats() returns false");
                }
                Logger.error("Pexkit.Call", "getStats() returns false!");

            }
        }
    }

    private boolean isVideoBwe(StatsReport statsReport) {
        return statsReport.type.equals("VideoBwe");
    }

    /**
     * True only for an "ssrc" report whose transportId contains mediaTrack and whose id contains
     * direction. A report with no transportId value, or an empty one, never matches, and if the
     * key repeats, its last value is used.
     */
    private boolean matchesSsrc(StatsReport statsReport, String mediaTrack, String direction) {
        String transportId = "";
        for (StatsReport.Value v : statsReport.values) {
            if (v.name.equals("transportId")) {
                transportId = v.value;
            }
        }
        return statsReport.type.equals("ssrc") && !TextUtils.isEmpty(transportId) && transportId.indexOf(mediaTrack) != -1 && statsReport.id.indexOf(direction) != -1;
    }

    public void setLocalAudioMuted(Boolean muted) {
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(!muted);
        }
    }

    public void setLocalVideoMuted(Boolean muted) {
        if (localVideoTrack != null) {
            localVideoTrack.setEnabled(!muted);
        }
    }

    public void setRemoteAudioMuted(Boolean muted) {
        // The flag is stored before the null check, so onAddStream can apply it when the remote
        // track arrives after this call.
        remoteAudioMuted = muted;
        if (remoteAudioTrack != null) {
            Logger.debug("Pexkit.Call", "remoteAudioTrack setEnabled" + !muted);
            remoteAudioTrack.setEnabled(!muted);
        } else {
            Logger.debug("Pexkit.Call", "remoteAudioTrack is null");
        }

    }

    /**
     * With no local audio track the result is true, for example before the track exists or after
     * cleanUp.
     */
    public Boolean isLocalAudioMuted() {
        return (localAudioTrack != null) ? !localAudioTrack.enabled() : true;
    }

    /**
     * Also true when video is disabled or no capturer was found, since localVideoTrack then stays
     * null.
     */
    public Boolean isLocalVideoMuted() {
        return (localVideoTrack != null) ? !localVideoTrack.enabled() : true;
    }

    public Boolean isRemoteAudioMuted() {
        return (remoteAudioTrack != null) ? !remoteAudioTrack.enabled() : remoteAudioMuted;
    }

    public void setCallId(UUID callId) {
        this.callId = callId;
    }

    public UUID getCallId() {
        return callId;
    }

    /**
     * Disposes the connection first, then the video source, then the factory that created them,
     * and drops every track and capturer reference. Afterwards getStats2 reports failure and
     * posted onAddStream work does nothing, because both check peerConnection for null. A second
     * call does nothing further, since each dispose is guarded by a null check.
     */
    public void cleanUp() {
        Logger.debug("Pexkit.Call", "cleaning up");
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        localAudioTrack = remoteAudioTrack = null;
        localVideoTrack = remoteVideoTrack = null;
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        videoCapturer = null;
        if (factory != null) {
            factory.dispose();
        }
        factory = null;
    }

    /**
     * Moves the codec's payload type to the front of the format list on the m line of the chosen
     * media kind, then rebuilds the SDP with CRLF after each line. The SDP is returned unchanged
     * when that m line or the codec's rtpmap is missing. Example: with "a=rtpmap:100 H264/90000",
     * "m=video 9 UDP/TLS/RTP/SAVPF 96 97 100" becomes "m=video 9 UDP/TLS/RTP/SAVPF 100 96 97".
     */
    private static String preferCodec(String sdp, String codec, boolean isAudio) {
        String[] lines = sdp.split("\r\n");
        int rtpmapLineIndex = -1;
        String codecRtpMap = null;
        // a=rtpmap:<payload type> <encoding name>/<clock rate> [/<encoding parameters>]
        String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        Pattern codecPattern = Pattern.compile(regex);
        String mediaDescription = "m=video ";
        if (isAudio) {
            mediaDescription = "m=audio ";
        }
        // The scan stops as soon as both the m line and the payload type have been seen.
        for (int i = 0; (i < lines.length) && (rtpmapLineIndex == -1 || codecRtpMap == null); i++) {
            if (lines[i].startsWith(mediaDescription)) {
                rtpmapLineIndex = i;
            } else {
                Matcher codecMatcher = codecPattern.matcher(lines[i]);
                if (codecMatcher.matches()) {
                    codecRtpMap = codecMatcher.group(1);
                }
            }
        }
        if (rtpmapLineIndex == -1) {
            Logger.warn("Pexkit.Call", "No " + mediaDescription + " line, so can't prefer " + codec);
            return sdp;
        }
        if (codecRtpMap == null) {
            Logger.warn("Pexkit.Call", "No rtpmap for " + codec);
            return sdp;
        }
        Logger.debug("Pexkit.Call", "Found " + codec + " rtpmap " + codecRtpMap + ", prefer at " + lines[rtpmapLineIndex]);
        String[] origLineParts = lines[rtpmapLineIndex].split(" ");
        // An m line carries media, port and protocol before its payload types, so it needs at
        // least four tokens to have anything to reorder. With fewer, the SDP is rebuilt unchanged.
        if (origLineParts.length > 3) {
            StringBuilder newMLine = new StringBuilder();
            newMLine.append(origLineParts[0]).append(" ");
            newMLine.append(origLineParts[1]).append(" ");
            newMLine.append(origLineParts[2]).append(" ");
            newMLine.append(codecRtpMap);
            for (int i = 3; i < origLineParts.length; i++) {
                // Skips the old position of the payload type so that it appears only once.
                if (!origLineParts[i].equals(codecRtpMap)) {
                    newMLine.append(" ").append(origLineParts[i]);
                }
            }
            lines[rtpmapLineIndex] = newMLine.toString();
            Logger.debug("Pexkit.Call", "Change media description: " + lines[rtpmapLineIndex]);
        } else {
            Logger.error("Pexkit.Call", "Wrong SDP media description format: " + lines[rtpmapLineIndex]);
        }
        StringBuilder newSdpDescription = new StringBuilder();
        for (String line : lines) {
            newSdpDescription.append(line).append("\r\n");
        }
        return newSdpDescription.toString();
    }

    /**
     * Tries camera indices 0 and 1 with orientations 0, 90, 180 and 270, giving eight names such
     * as "Camera 0, Facing front, Orientation 90". It returns the first capturer
     * VideoCapturer.create yields, or null if none is found or cameraFacing is null.
     */
    private VideoCapturer createCapturer(CameraFacing cameraFacing) {
        this.cameraFacing = cameraFacing;
        String facing;
        if (cameraFacing == CameraFacing.FRONT) {
            facing = "front";
        } else if (cameraFacing == CameraFacing.BACK) {
            facing = "back";
        } else {
            return null;
        }
        for (int i : new int[]{0, 1}) {
            for (int orientation : new int[]{0, 90, 180, 270}) {
                String deviceName = "Camera " + i + ", Facing " + facing + ", Orientation " + orientation;
                VideoCapturer capturer = VideoCapturer.create(deviceName);
                if (capturer != null) {
                    return capturer;
                }
            }
        }
        return null;
    }

    private void addAudioTrack(MediaStream mediaStream) {
        localAudioTrack = factory.createAudioTrack("PEXIPa0", factory.createAudioSource(createAudioConstraints()));
        mediaStream.addTrack(localAudioTrack);
    }

    /**
     * Without a capturer, no local video source, track or preview is created, so no local video is
     * sent.
     */
    private void addVideoTrack(MediaStream mediaStream) {
        videoCapturer = createCapturer(cameraFacing);
        if (videoCapturer == null) {
            Logger.info("Pexkit.Call", "No video capturer found");
            return;
        }
        Logger.info("Pexkit.Call", "Using capturer: " + videoCapturer.toString());
        videoSource = factory.createVideoSource(videoCapturer, createVideoConstraints());
        localVideoTrack = factory.createVideoTrack("PEXIPv0", videoSource);
        // Local video goes to the picture-in-picture renderer, while onAddStream sends remote
        // video to the main renderer.
        localVideoTrack.addRenderer(new VideoRenderer(options.getPipRenderer()));
        mediaStream.addTrack(localVideoTrack);
    }

    /**
     * Field trials and Android globals are set up before the factory is built, and the factory
     * before the connection and tracks. The local stream is added before createOffer so that the
     * offer describes it. A failed global initialization is only logged.
     */
    private void initPeerConnection() {
        PeerConnectionFactory.initializeFieldTrials(null);
        if (!PeerConnectionFactory.initializeAndroidGlobals(options.getContext(), true, true, true)) {
            Logger.error("Pexkit.Call", "failed to initialize globals");
        }
        factory = new PeerConnectionFactory();

        pcConstraints = new MediaConstraints();
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

        sdpConstraints = new MediaConstraints();
        sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        // Receiving audio is always requested; receiving video is requested only when video is
        // enabled.
        sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", (videoDisabled ? "false" : "true")));

        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(iceServers);

        peerConnection = factory.createPeerConnection(configuration, pcConstraints, this);
        MediaStream mediaStream = factory.createLocalMediaStream("PEXIP");

        addAudioTrack(mediaStream);
        if (!videoDisabled) {
            addVideoTrack(mediaStream);
        }
        peerConnection.addStream(mediaStream);
        peerConnection.createOffer(this, sdpConstraints);
    }

    /**
     * Width, height and frame rate caps of 1280x720 at 30 fps are mandatory; the 16:9 ratio, the
     * 640x360 minimum and the 5 fps minimum are optional.
     */
    private MediaConstraints createVideoConstraints() {
        MediaConstraints videoConstraints = new MediaConstraints();
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxWidth", Integer.toString(1280)));
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxHeight", Integer.toString(720)));
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxFrameRate", Integer.toString(30)));
        videoConstraints.optional.add(new MediaConstraints.KeyValuePair("aspectRatio", Double.toString(1.777777778)));
        videoConstraints.optional.add(new MediaConstraints.KeyValuePair("minWidth", Integer.toString(640)));
        videoConstraints.optional.add(new MediaConstraints.KeyValuePair("minHeight", Integer.toString(360)));
        videoConstraints.optional.add(new MediaConstraints.KeyValuePair("minFrameRate", Integer.toString(5)));
        return videoConstraints;
    }

    private MediaConstraints createAudioConstraints() {
        MediaConstraints audioConstraints = new MediaConstraints();
        audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
        audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
        audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googNoisesuppression2", "true"));
        audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation2", "true"));
        audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googAutoGainControl2", "true"));
        return audioConstraints;
    }

    /**
     * The local branch only logs, because the offer is delivered later from onIceGatheringChange;
     * the remote branch reports true once and clears its callback. While localSdpCallback is still
     * set, a remote success also takes the local branch, so remoteSdpCallback is reached only if
     * setRemoteDescription runs after the offer was delivered.
     */
    @Override
    public void onSetSuccess() {
        if (localSdpCallback != null) {
            Logger.debug("Pexkit.Call", "successfully set local SDP");
        } else if (remoteSdpCallback != null) {
            Logger.debug("Pexkit.Call", "successfully set remote SDP");
            remoteSdpCallback.onResult(true);
            remoteSdpCallback = null;
        }
    }

    @Override
    public void onCreateSuccess(SessionDescription sdp) {
        if (localSdpCallback != null) {
            peerConnection.setLocalDescription(this, sdp);
        }
    }

    @Override
    public void onSetFailure(String error) {
        Logger.error("Pexkit.Call", "failed to set SDP: " + error);
        if (remoteSdpCallback != null) {
            remoteSdpCallback.onResult(false);
        }
    }

    /**
     * The field is cleared before onResult runs, so a callback assigned from inside onResult is
     * kept, and later gathering events deliver no offer.
     */
    @Override
    public void onCreateFailure(String error) {
        Logger.error("Pexkit.Call", "failed to generate SDP: " + error);
        if (localSdpCallback != null) {
            SdpCallback callback = localSdpCallback;
            localSdpCallback = null;
            callback.onResult(false);
        }
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {
        Logger.debug("Pexkit.Call", "SignalingState: " + newState);
    }

    @Override
    public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
        Logger.debug("Pexkit.Call", "IceConnection changed to " + newState);
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
        Logger.debug("Pexkit.Call", "IceConnectionReceiving changed to " + receiving);
    }

    /**
     * Once gathering is COMPLETE, the local description is read, rewritten and handed over a
     * single time.
     */
    @Override
    public void onIceGatheringChange(final PeerConnection.IceGatheringState newState) {
        Logger.debug("Pexkit.Call", "IceGatheringState: " + newState);
        if (newState == PeerConnection.IceGatheringState.COMPLETE) {
            if (localSdpCallback != null) {
                SessionDescription origSdp = peerConnection.getLocalDescription();
                Logger.debug("Pexkit.Call", "origSdp.desc:" + origSdp.description);
                // The rewrite adds bandwidth lines (audio 128, video 1300). With video on, it then
                // adds the H264 fmtp line and moves H264 first. Finally, every "UDP/TLS/RTP/SAVPF"
                // is replaced by "RTP/SAVPF".
                String limitedBandwidth = limitBandwidth(origSdp.description);
                String newSdp = limitedBandwidth;
                if (!videoDisabled) {
                    // Add the H264 fmtp parameters and move H264 to the front of the video payloads
                    newSdp = preferCodec(enableH264Profile(limitedBandwidth), "H264", false);
                }
                newSdp = newSdp.replace("UDP/TLS/RTP/SAVPF", "RTP/SAVPF");
                SessionDescription modifiedSdp = new SessionDescription(origSdp.type, newSdp);
                Logger.debug("Pexkit.Call", "newSdp.desc:" + newSdp);
                localSdpCallback.onSdp(modifiedSdp);
                // Cleared so the offer is delivered only once and so onSetSuccess sends the next
                // success to the remote callback.
                localSdpCallback = null;
            }
        }
    }


    /**
     * Left empty because candidates are not passed on one at a time; they travel in the
     * description given to localSdpCallback.
     */
    @Override
    public void onIceCandidate(IceCandidate candidate) {
    }

    @Override
    public void onAddStream(final MediaStream stream) {
        Logger.debug("Pexkit.Call", "added media stream " + stream);

        // Set up the remote tracks on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The posted task can run after cleanUp, so it does nothing once the connection is
                // gone. Only the first audio track is used, and it receives the remembered mute
                // state; video goes to the main renderer only when the stream has exactly one
                // video track.
                if (peerConnection != null) {
                    //Setup remote audio
                    if (stream.audioTracks.size() > 0) {
                        remoteAudioTrack = stream.audioTracks.get(0);
                        remoteAudioTrack.setEnabled(!remoteAudioMuted);
                    }
                    //Setup remote video
                    if (stream.videoTracks.size() == 1) {
                        remoteVideoTrack = stream.videoTracks.get(0);
                        remoteVideoTrack.addRenderer(new VideoRenderer(options.getMainRenderer()));
                    }
                }
            }
        });
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
        Logger.debug("Pexkit.Call", "removed media stream " + stream);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null) {
                }
            }
        });
    }

    @Override
    public void onDataChannel(DataChannel dc) {
        Logger.debug("Pexkit.Call", "received data channel indication");
    }

    @Override
    public void onRenegotiationNeeded() {
    }

    /**
     * The callback is stored before the call so that the asynchronous onSetSuccess or onSetFailure
     * finds it. This must not be called after cleanUp, since peerConnection is then null.
     */
    public void setRemoteDescription(SessionDescription remoteDescription, SdpCallback remoteSdpCallback) {
        this.remoteSdpCallback = remoteSdpCallback;
        peerConnection.setRemoteDescription(this, remoteDescription);
    }

    /**
     * Applies 128 to the first audio section and 1300 to the first video section; the audio
     * section gets "b=AS:128" and "b=TIAS:128000".
     */
    public String limitBandwidth(String sdpDescription) {
        int maxBitsPerSec = 1300;

        // audio bandwidth
        int audioMaxBitsPerSec = 128;
        sdpDescription = setMediaBandwidth(sdpDescription, "audio", audioMaxBitsPerSec);

        // video bandwidth
        sdpDescription = setMediaBandwidth(sdpDescription, "video", maxBitsPerSec);

        return sdpDescription;
    }

    /**
     * Finds the first line starting with "m=" plus mediaType and skips any i= or c= lines right
     * after it. At that position it either replaces a line starting with "b" or inserts new lines.
     * Both paths write b=AS with the value and b=TIAS with the value times 1000, so 1300 gives
     * "b=AS:1300" and "b=TIAS:1300000".
     */
    public String setMediaBandwidth(String sdp, String mediaType, int bandwidth) {
        // Only the first m line of the media type is changed
        String[] parts = sdp.split("\r\n");
        int mLineIndex = -1;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].indexOf("m=" + mediaType) == 0) {
                mLineIndex = i;
                break;
            }
        }
        if (mLineIndex == -1) {
            Logger.debug("Pexkit.Call", "Could not find the m line for " + mediaType);
            return sdp;
        }
        Logger.debug("Pexkit.Call", "Found the m line for " + mediaType + " at line" + mLineIndex);

        //If i= or c= lines follow the m line, the b lines are added after them
        //if a b line follows them, that line is replaced

        int cLineIndex = mLineIndex + 1;
        while (parts[cLineIndex].indexOf("i=") == 0 || parts[cLineIndex].indexOf("c=") == 0) {
            cLineIndex++;
        }

        //find out if following c line is a bline
        if (parts[cLineIndex].indexOf("b") == 0) {
            // Both lines share one array element joined by CRLF, so the join below emits them as
            // separate lines.
            String replaceBlineString = "b=AS:" + String.valueOf(bandwidth) + "\r\n" + "b=TIAS:" + String.valueOf(bandwidth * 1000);

            parts[cLineIndex] = replaceBlineString;
            Logger.debug("Pexkit.Call", "Replaced b line at line:" + cLineIndex + "," + parts[cLineIndex]);

            return SdpUtils.join(parts, "\r\n");
        } else {
            // The lines before cLineIndex, then the two new b lines, then the lines from
            // cLineIndex onward are combined and joined with CRLF.
            String[] partA = SdpUtils.slice(parts, 0, cLineIndex);
            String b_as = "b=AS:" + String.valueOf(bandwidth);
            String[] newSdpA = SdpUtils.appendLine(partA, b_as);
            Logger.debug("Pexkit.Call", "Adding new b line before line:" + cLineIndex + "," + b_as);
            String b_tias = "b=TIAS:" + String.valueOf(bandwidth * 1000);
            String[] newSdpB = SdpUtils.appendLine(newSdpA, b_tias);
            Logger.debug("Pexkit.Call", "Adding new b line before line:" + cLineIndex + "," + b_tias);
            String[] partB = SdpUtils.slice(parts, cLineIndex, parts.length);
            Logger.debug("Pexkit.Call", "partB:" + Arrays.toString(partB));


            String[] concat = SdpUtils.concat(newSdpB, partB);
            return SdpUtils.join(concat, "\r\n");
        }
    }

    /**
     * Adds an a=fmtp line for the H264 payload type and rebuilds the SDP with CRLF after each
     * line. Without an m=video line or an H264 rtpmap, the SDP is returned unchanged. For payload
     * 100 the added line is "a=fmtp:100
     * level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f".
     */
    private static String enableH264Profile(String sdpDescription) {
        String codec = "H264";

        String[] lines = sdpDescription.split("\r\n");
        int mLineIndex = -1;
        String codecRtpMap = null;
        // a=rtpmap:<payload type> <encoding name>/<clock rate> [/<encoding parameters>]
        String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        Pattern codecPattern = Pattern.compile(regex);
        String mediaDescription = "m=video ";

        for (int i = 0; (i < lines.length) && (mLineIndex == -1 || codecRtpMap == null); i++) {
            if (lines[i].startsWith(mediaDescription)) {
                mLineIndex = i;
            } else {
                Matcher codecMatcher = codecPattern.matcher(lines[i]);
                if (codecMatcher.matches()) {
                    codecRtpMap = codecMatcher.group(1);
                }
            }
        }
        if (mLineIndex == -1) {
            Logger.warn("Pexkit.Call", "No " + mediaDescription + " line, so can't modify for " + codec);
            return sdpDescription;
        }
        if (codecRtpMap == null) {
            Logger.warn("Pexkit.Call", "No rtpmap for " + codec);
            return sdpDescription;
        }
        String fmtpRtcpFeedbackLineToken = "a=rtcp-fb:" + codecRtpMap;
        String fmtpParamLineTokenA = "a=fmtp:" + codecRtpMap + " level-asymmetry-allowed=1";
        String fmtpParamLineTokenB = ";packetization-mode=1;profile-level-id=42e01f";

        // index of the last rtcp-fb line of the codec
        int fmtpRtcpFeedbackLineIndex = -1;
        // The whole SDP is scanned and the last match kept, so the fmtp line goes after the final
        // rtcp-fb line of the payload type.
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith(fmtpRtcpFeedbackLineToken)) {
                fmtpRtcpFeedbackLineIndex = i;
            }
        }
        if (fmtpRtcpFeedbackLineIndex == -1) {
            Logger.warn("Pexkit.Call", "No " + fmtpRtcpFeedbackLineToken + " line");
            // Adding CRLF plus the new line to an existing element makes it a separate line when
            // the SDP is rebuilt. Without rtcp-fb lines, it goes straight after the m=video line.
            lines[mLineIndex] += "\r\n" + fmtpParamLineTokenA + fmtpParamLineTokenB;
        } else {
            lines[fmtpRtcpFeedbackLineIndex] += "\r\n" + fmtpParamLineTokenA + fmtpParamLineTokenB;
            Logger.debug("Pexkit.Call", "Found H264 rtcp ,  at " + fmtpRtcpFeedbackLineIndex + ",changed to" + lines[fmtpRtcpFeedbackLineIndex]);
        }
        StringBuilder newSdpDescription = new StringBuilder();
        for (String line : lines) {
            newSdpDescription.append(line).append("\r\n");
        }
        return newSdpDescription.toString();
    }

}
