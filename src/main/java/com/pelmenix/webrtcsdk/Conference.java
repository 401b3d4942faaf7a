/*
 * Talks to one conference through an HTTP client API: connect picks host and port from shared
 * preferences, and login fetches a token that later requests carry and a timer refreshes.
 * Commands, call setup steps and the token refresh all queue on the single worker thread, so each
 * sees the previous one's state changes. Events arriving through onEvent update a participant map,
 * the lock and guest-mute flags and the latest presentation frame id, then reach the
 * ConferenceListener. Calls are CallSessions whose offer and answer travel through calls requests;
 * mute choices kept here carry into each new session.
 */
package com.pelmenix.webrtcsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * Client for one conference (alias@domain). Requests run one at a time on a worker thread; every
 * result and listener call is posted to the main thread.
 */
public class Conference implements ConnectionInfo {
    /** Key: a domain; value: the "host:port" of the node serving it. */
    static final String PREFERENCES = "webrtcsdk";
    private static final String TAG = "Conference";

    private final Context context;
    private final String displayName;
    private final String alias;
    private final String pin;
    /**
     * Fixed; buildBaseUrl puts it at the front of every request URL, and getScheme hands it to
     * ConnectionInfo users.
     */
    private final String scheme = "https";
    /**
     * domain and port are set by connect, through the ConnectionInfo setters, from resolveNode's
     * answer; port 0 means none was configured, and buildBaseUrl then writes no port.
     */
    private String domain;
    private int port = 0;
    /**
     * SyncHttpClient calls its response handler on the calling thread before get or post returns,
     * which is what lets send fill a Response and return it straight away.
     */
    private final SyncHttpClient httpClient = new SyncHttpClient(false, 80, 443);
    /**
     * A single core thread runs every task, so commands, call setup steps, token refreshes and
     * presentation fetches never overlap and run in submission order, with scheduled refreshes
     * running at their due time.
     */
    private final ScheduledThreadPoolExecutor worker = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            // Daemon, so the worker never keeps the VM from exiting.
            Thread thread = new Thread(r, "Conference");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Results and listener callbacks are posted through this to the main looper, which runs them
     * in posting order.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts as a plain ConferenceListener, so callbacks posted before setListener still have a
     * target.
     */
    private ConferenceListener listener = new ConferenceListener();

    /**
     * Empty means logged out, which isLoggedIn, command and send test. Volatile because callers'
     * threads read it while the worker writes it.
     */
    private volatile String token = "";
    /**
     * Pending refresh scheduled by storeToken; only worker tasks read or write it, so it needs no
     * lock.
     */
    private ScheduledFuture<?> refresh;
    /**
     * This client's own participant id from login; participant events that match it update
     * serviceType, and it forms the participants/<uuid> request paths.
     */
    private volatile UUID uuid;
    private volatile String serviceType = "";
    /**
     * Guarded by its own monitor, because the event thread writes it while callers read
     * getParticipants; the linked order is the order in which participants were first added.
     */
    private final Map<UUID, Participant> participants = new LinkedHashMap<>();
    /**
     * Guarded by the participants monitor; true between participant_sync_begin and
     * participant_sync_end, while participant_create adds entries silently.
     */
    private boolean syncing = false;
    private volatile boolean locked = false;
    private volatile boolean guestsMuted = false;

    /**
     * The live session, or null; replaced by escalateMedia, and cleared by dropSession only when
     * the session being dropped is still this one.
     */
    private volatile CallSession callSession;
    /**
     * Set only once the server has acknowledged the current session's call; cleared whenever that
     * session is dropped.
     */
    private volatile boolean callActive = false;
    /**
     * Kept from the last escalateMedia so that switchMediaMode and switchCamera can rebuild the
     * call with the same views; null until then.
     */
    private volatile VideoRendererPair renderers;
    /**
     * Derived from the renderer pair in escalateMedia, not taken directly from switchMediaMode's
     * argument.
     */
    private volatile boolean audioOnly = false;
    /**
     * Read when a session is built, so a change takes effect with the next escalateMedia.
     */
    private volatile CallSession.CameraFacing cameraFacing = CallSession.CameraFacing.FRONT;
    /**
     * Wanted mute states, guarded by this object's monitor; escalateMedia copies them into each
     * new session, so a mute survives a camera or mode switch.
     */
    private boolean microphoneMuted = false;
    private boolean speakerMuted = false;
    private boolean videoMuted = false;

    /**
     * Latest frame id from presentation_frame events; written on the event thread and read by the
     * worker.
     */
    private volatile int frameId = 0;
    /**
     * Id of the cached presentationImage; only the worker touches the two. Starting at -1 with no
     * image cached, the first fetch always asks the server.
     */
    private int fetchedFrameId = -1;
    private byte[] presentationImage;

    /** @param pin used when login is given none */
    public Conference(Context context, String displayName, URI uri, String pin) {
        // For a URI such as x:room@d, the scheme-specific part room@d becomes the alias; connect
        // later splits it at '@'.
        this.context = context;
        this.displayName = displayName;
        this.alias = uri.getSchemeSpecificPart();
        this.pin = pin;
        // With core timeout allowed, the only thread exits after 10 s without work, and a new one
        // is started for the next task, so an idle conference holds no thread.
        worker.setKeepAliveTime(10, TimeUnit.SECONDS);
        worker.allowCoreThreadTimeOut(true);
    }

    /**
     * Without a preference for the domain, the domain serves on the default port (0). Throws
     * IllegalArgumentException for an invalid port.
     */
    static InetSocketAddress resolveNode(Context context, String domain) {
        // Reads the PREFERENCES file, where the key is the domain; a missing key gives null.
        String node = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(domain, null);
        // isEmpty treats a stored empty string the same as a missing key.
        if (TextUtils.isEmpty(node)) {
            return InetSocketAddress.createUnresolved(domain, 0);
        }
        // Splits at the last colon: for an entry h:8443 the host is h and the port is 8443; an
        // entry without a colon is a bare host with port 0.
        int colon = node.lastIndexOf(':');
        if (colon < 0) {
            return InetSocketAddress.createUnresolved(node, 0);
        }
        // A non-numeric port makes parseInt throw NumberFormatException, and createUnresolved
        // rejects ports outside 0 to 65535; both exceptions are IllegalArgumentExceptions, which
        // connect catches.
        return InetSocketAddress.createUnresolved(node.substring(0, colon), Integer.parseInt(node.substring(colon + 1)));
    }

    public void setListener(ConferenceListener listener) {
        // Not synchronized; callbacks already queued keep the listener their event captured.
        this.listener = listener;
    }

    /** An alias without both parts is InvalidConference. */
    public void connect(ResultHandler handler) {
        // For room@d, at is 4. A result of -1 (no '@') or 0 (empty name) fails the first test, and
        // room@ fails the second because its '@' is the last character.
        int at = alias.indexOf('@');
        if (at <= 0 || at == alias.length() - 1) {
            post(handler, Result.InvalidConference);
            return;
        }
        // Runs on the caller's thread and only reads preferences; nothing is sent to the server
        // here.
        try {
            InetSocketAddress node = resolveNode(context, alias.substring(at + 1));
            // The address is unresolved, so getHostString gives the name as stored, with no DNS
            // lookup.
            setDomain(node.getHostString());
            setPort(node.getPort());
            post(handler, Result.Ok);
        } catch (IllegalArgumentException e) {
            Logger.error(TAG, "Cannot resolve " + alias + ": " + e);
            post(handler, Result.Unknown);
        }
    }

    /** An empty pin uses the constructor's. After GuestOnly, a guest logs in with the PIN "#". */
    public void login(String pin, ResultHandler handler) {
        // Falls back when the argument is null or empty; if both are empty, the request goes
        // without a pin header.
        final String usedPin = TextUtils.isEmpty(pin) ? this.pin : pin;
        submit(handler, new Command() {
            @Override
            public Result run() throws JSONException {
                // On a first login the token is still empty, so send adds only the pin header.
                Response response = send(false, "request_token", json("display_name", displayName), TextUtils.isEmpty(usedPin) ? null : usedPin);
                if (!response.success()) {
                    return response.result();
                }
                // A missing field or a malformed participant_uuid throws, and submit turns that
                // into Unknown; uuid may already have been replaced by then, while no token is
                // stored.
                JSONObject result = response.json.getJSONObject("result");
                uuid = UUID.fromString(result.getString("participant_uuid"));
                serviceType = result.getString("service_type");
                // Stores the token and schedules its refresh, so requests made after Ok carry it.
                storeToken(result);
                return Result.Ok;
            }
        });
    }

    public void startSession() {
        // Without a token, nothing is started and nothing is reported; the connector receives this
        // object as its ConnectionInfo.
        if (isLoggedIn()) {
            new EventSourceConnector(this).connectWithToken();
        }
    }

    /** The conference can't be used afterwards. */
    public void disconnect(ResultHandler handler) {
        submit(handler, new Command() {
            @Override
            public Result run() {
                // The refresh task runs on this same worker, so it cannot be running here;
                // cancelling stops a pending one.
                if (refresh != null) {
                    refresh.cancel(false);
                }
                // The call is dropped locally, with no disconnect request; the token is released
                // right after.
                dropCall(false);
                // The handler gets the release result, or NotReady when no token was held.
                Result result = isLoggedIn() ? send(false, "release_token", null, null).result() : Result.NotReady;
                // Cleared whatever the release answered, so isLoggedIn is false afterwards.
                token = "";
                synchronized (participants) {
                    participants.clear();
                }
                // Tasks already queued still run, but any later submit or fetch is rejected and
                // answered with NotReady.
                worker.shutdown();
                return result;
            }
        });
    }

    /** Ok once the server acknowledged the call. A call already up is dropped first. */
    public void escalateMedia(final VideoRendererPair pair, final ResultHandler handler) {
        submit(handler, new Command() {
            @Override
            public Result run() {
                // Without a token, no call is set up and the previous call stays as it was.
                if (!isLoggedIn()) {
                    return Result.NotReady;
                }
                // An earlier call is ended on the server and dropped before the new session
                // exists; the result of that is not reported.
                dropCall(true);
                renderers = pair;
                // An inactive renderer pair means an audio-only call; isAudioOnly reports this
                // value.
                audioOnly = !pair.isActive();
                CallSetup setup = new CallSetup(handler);
                // Built with the camera facing chosen so far and no ICE servers; setup receives
                // the offer and the answer outcome as SdpCallback calls.
                CallSession session = new CallSession(pair, cameraFacing, new ArrayList<PeerConnection.IceServer>(), setup);
                // The remembered mutes are applied before the session is published as callSession.
                session.setLocalAudioMuted(microphoneMuted);
                session.setLocalVideoMuted(videoMuted);
                session.setRemoteAudioMuted(speakerMuted);
                // Set before this command returns: any callback the session makes submits a task
                // that queues behind this command on the single worker, so CallSetup never finds
                // session null.
                setup.session = session;
                callSession = session;
                // null, because the handler is answered later: by onSdp on failure, otherwise by
                // onResult.
                return null;
            }
        });
    }

    /** Both steps run on the worker thread. */
    private class CallSetup implements SdpCallback {
        /**
         * Answered once for the whole setup: by the offer step when it fails, otherwise by the
         * acknowledgement step.
         */
        private final ResultHandler handler;
        private CallSession session;
        /**
         * Set by the offer step; the acknowledgement request builds its URL from it.
         */
        private String callUuid;

        CallSetup(ResultHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onSdp(final SessionDescription offer) {
            submit(handler, new Command() {
                @Override
                public Result run() throws JSONException {
                    // The local offer is posted as a WEBRTC call; a successful answer carries
                    // call_uuid and the answer sdp.
                    Response response = send(false, "participants/" + uuid + "/calls", json("call_type", "WEBRTC", "sdp", offer.description), null);
                    if (!response.success()) {
                        // Cleans the session up; dropSession clears callSession only if no newer
                        // escalateMedia has replaced it.
                        dropSession(session);
                        return response.result();
                    }
                    JSONObject result = response.json.getJSONObject("result");
                    callUuid = result.getString("call_uuid");
                    // Stored on the session so that dropCall and the call_disconnected event can
                    // match the call.
                    session.setCallId(UUID.fromString(callUuid));
                    // The outcome of applying the answer comes back through onResult on this
                    // CallSetup.
                    session.setRemoteDescription(new SessionDescription(SessionDescription.Type.ANSWER, result.getString("sdp")), CallSetup.this);
                    // null, so that onResult answers the handler.
                    return null;
                }
            });
        }

        @Override
        public void onResult(final boolean success) {
            submit(handler, new Command() {
                @Override
                public Result run() {
                    // An ack request is sent only after the remote description succeeded; a
                    // failure gives Unknown without any request.
                    Result result = success ? send(false, "participants/" + uuid + "/calls/" + callUuid + "/ack", null, null).result() : Result.Unknown;
                    if (result == Result.Ok) {
                        // A session replaced while its setup was running still gets its ack but
                        // does not mark the call active.
                        callActive = session == callSession;
                    } else {
                        // A failed ack or a failed answer cleans the session up, and callSession
                        // is cleared if it was still this session.
                        dropSession(session);
                    }
                    return result;
                }
            });
        }
    }

    /** Synchronized with the mutes, which the main thread calls while the worker cleans a session up. */
    private synchronized void dropSession(CallSession session) {
        // Cleaned up even when a newer session has taken its place, so replaced sessions are
        // released too.
        session.cleanUp();
        if (session == callSession) {
            callSession = null;
            callActive = false;
        }
    }

    /** On the worker thread. */
    private Result dropCall(boolean tellServer) {
        CallSession session = callSession;
        // With no call there is nothing to drop, and disconnectMedia reports NotReady.
        if (session == null) {
            return Result.NotReady;
        }
        Result result = Result.Ok;
        // The server is told only when asked and when the offer step stored a call id; a session
        // still waiting for its answer is just dropped locally.
        if (tellServer && session.getCallId() != null) {
            result = send(false, "participants/" + uuid + "/calls/" + session.getCallId() + "/disconnect", null, null).result();
        }
        // Dropped locally whatever the server answered; that answer is what gets returned.
        dropSession(session);
        return result;
    }

    public void disconnectMedia(ResultHandler handler) {
        submit(handler, new Command() {
            @Override
            public Result run() {
                return dropCall(true);
            }
        });
    }

    public void switchMediaMode(final boolean audioOnly, final ResultHandler handler) {
        // Only escalateMedia sets renderers, so before any call this fails at once without queuing
        // work.
        if (renderers == null) {
            post(handler, Result.NotReady);
            return;
        }
        // The choice goes to the renderer pair, and escalateMedia derives audioOnly from that pair
        // when it rebuilds the call.
        renderers.setAudioOnly(audioOnly);
        escalateMedia(renderers, handler);
    }

    /** Sets the call up again with the other camera. */
    public void switchCamera(ResultHandler handler) {
        // Needs a session; without one, the camera is not toggled and nothing is queued.
        if (callSession == null) {
            post(handler, Result.NotReady);
            return;
        }
        // Toggled before the rebuild, so the new CallSession uses the other camera; the facing
        // stays toggled even if the rebuild fails.
        cameraFacing = cameraFacing == CallSession.CameraFacing.FRONT ? CallSession.CameraFacing.BACK : CallSession.CameraFacing.FRONT;
        escalateMedia(renderers, handler);
    }

    public synchronized void muteMicrophone(Boolean mute) {
        // Remembered for later sessions as well as applied to the live one; a null argument throws
        // when it is unboxed into the boolean field.
        microphoneMuted = mute;
        CallSession session = callSession;
        if (session != null) {
            session.setLocalAudioMuted(mute);
        }
    }

    public synchronized Boolean isMicrophoneMuted() {
        CallSession session = callSession;
        // The live session's state wins; without a session, the remembered choice is returned.
        return session != null ? session.isLocalAudioMuted() : microphoneMuted;
    }

    public synchronized void muteSpeaker(Boolean mute) {
        speakerMuted = mute;
        CallSession session = callSession;
        if (session != null) {
            session.setRemoteAudioMuted(mute);
        }
    }

    public synchronized Boolean isSpeakerMuted() {
        CallSession session = callSession;
        return session != null ? session.isRemoteAudioMuted() : speakerMuted;
    }

    public synchronized void muteVideo(Boolean mute) {
        videoMuted = mute;
        CallSession session = callSession;
        if (session != null) {
            session.setLocalVideoMuted(mute);
        }
    }

    public synchronized Boolean isVideoMuted() {
        CallSession session = callSession;
        return session != null ? session.isLocalVideoMuted() : videoMuted;
    }

    public void getCallStats(final ConnectionStatsCallBack callback) {
        // Read once, so the null test and the stats request use the same session.
        CallSession session = callSession;
        // With a null callback there is no one to answer, so no stats are requested.
        if (callback == null) {
            return;
        }
        // This failure is delivered directly on the caller's thread, unlike the session's answers,
        // which are posted to the main thread.
        if (session == null) {
            callback.onFailure("no call");
            return;
        }
        // Each answer from getStats2 is re-posted to the main looper before it reaches the
        // caller's callback.
        session.getStats2(new ConnectionStatsCallBack() {
            @Override
            public void onSuccess(final CallStat callStat) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(callStat);
                    }
                });
            }

            @Override
            public void onFailure(final String reason) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(reason);
                    }
                });
            }
        });
    }

    public void sendMessage(String message, ResultHandler handler) {
        // Goes through command like the other conference actions: NotReady without a token,
        // otherwise the server's answer.
        command("message", json("type", "text/plain", "payload", message), handler);
    }

    public void sendDtmf(String dtmf, Participant participant, ResultHandler handler) {
        // The participant's uuid picks the target; the digits string is sent as given.
        command("participants/" + participant.uuid + "/dtmf", json("digits", dtmf), handler);
    }

    /** Dials in as a guest; a registered alias is rung. */
    public void callParticipant(String protocol, String destination, String displayName, ResultHandler handler) {
        // Body fields: destination, protocol, role guest, and the display name shown for the
        // dialled party.
        command("dial", json("destination", destination, "protocol", protocol, "role", "guest", "display_name", displayName), handler);
    }

    /** A destination without a domain is dialled in the conference's domain. */
    public void callParticipantEx(String protocol, String destination, String displayName, ResultHandler handler) {
        // Takes the text after the alias's first '@': for destination 1234 and alias room@d it
        // dials 1234@d, while a destination containing '@' is passed unchanged.
        String domainOfAlias = alias.substring(alias.indexOf('@') + 1);
        callParticipant(protocol, destination.contains("@") ? destination : destination + "@" + domainOfAlias, displayName, handler);
    }

    public void disconnectParticipant(Participant participant, ResultHandler handler) {
        command("participants/" + participant.uuid + "/disconnect", null, handler);
    }

    public void muteParticipant(Participant participant, ResultHandler handler) {
        command("participants/" + participant.uuid + "/mute", null, handler);
    }

    public void unmuteParticipant(Participant participant, ResultHandler handler) {
        command("participants/" + participant.uuid + "/unmute", null, handler);
    }

    /** Lets a participant waiting in a locked conference in. */
    public void unlockParticipant(Participant participant, ResultHandler handler) {
        command("participants/" + participant.uuid + "/unlock", null, handler);
    }

    /** @param role "chair" or "guest" */
    public void setParticipantRole(Participant participant, String role, ResultHandler handler) {
        command("participants/" + participant.uuid + "/role", json("role", role), handler);
    }

    public void setParticipantSpotlight(Participant participant, boolean on, ResultHandler handler) {
        // One method serves both directions; the path suffix picks spotlighton or spotlightoff.
        command("participants/" + participant.uuid + (on ? "/spotlighton" : "/spotlightoff"), null, handler);
    }

    public void allowRxPresentation(Participant participant, ResultHandler handler) {
        command("participants/" + participant.uuid + "/allowrxpresentation", null, handler);
    }

    public void denyRxPresentation(Participant participant, ResultHandler handler) {
        command("participants/" + participant.uuid + "/denyrxpresentation", null, handler);
    }

    /** uri is the other conference's alias. */
    public void transferParticipant(Participant participant, String uri, String protocol, String role, ResultHandler handler) {
        command("participants/" + participant.uuid + "/transfer", json("conference_alias", uri, "protocol", protocol, "role", role), handler);
    }

    public void muteAllGuests(ResultHandler handler) {
        command("muteguests", null, handler);
    }

    public void unmuteAllGuests(ResultHandler handler) {
        command("unmuteguests", null, handler);
    }

    /** Guests who join afterwards wait until a chair lets them in. */
    public void lock(ResultHandler handler) {
        command("lock", null, handler);
    }

    public void unlock(ResultHandler handler) {
        command("unlock", null, handler);
    }

    /** Lets every waiting participant in. */
    public void startConference(ResultHandler handler) {
        command("start_conference", null, handler);
    }

    /** Ends the conference for everyone. */
    public void endConference(ResultHandler handler) {
        command("disconnect", null, handler);
    }

    /** @param override false lets the layout change with the conference */
    public void overrideLayout(EnumUtils.LAYOUT_MODE mode, boolean override, ResultHandler handler) {
        // The view is the enum name without LAYOUT_MODE_, with underscores turned into colons,
        // which is the reverse of how the layout event maps a view back; a constant named
        // LAYOUT_MODE_A_B would be sent as view A:B.
        command("override_layout", json("view", mode.name().substring("LAYOUT_MODE_".length()).replace('_', ':'), "override", override), handler);
    }

    /** Scaled down to fit 1280x720. */
    public void postPresentationImage(Bitmap image, ResultHandler handler) {
        // The scale is the smaller of the two fit ratios, capped at 1: a 2560x1080 image gives
        // min(0.5, 0.667) = 0.5 and becomes 1280x540, while an image within 1280x720 keeps its
        // size.
        float scale = Math.min(1f, Math.min(1280f / image.getWidth(), 720f / image.getHeight()));
        if (scale < 1f) {
            // Filtered scaling into a new bitmap; the caller's bitmap is not modified.
            image = Bitmap.createScaledBitmap(image, Math.round(image.getWidth() * scale), Math.round(image.getHeight() * scale), true);
        }
        postPresentationNoResize(image, handler);
    }

    /** Compressed before this returns, so the caller may recycle the image. */
    public void postPresentationNoResize(Bitmap image, ResultHandler handler) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Compressed as JPEG at quality 80 on the caller's thread; only the bytes go to the
        // worker.
        image.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        final byte[] bytes = jpeg.toByteArray();
        submit(handler, new Command() {
            @Override
            public Result run() {
                // A ByteArrayEntity body makes send post it with content type image/jpeg.
                final Result result = send(false, "participants/" + uuid + "/presentation", new ByteArrayEntity(bytes), null).result();
                // The listener callback is posted before submit posts the handler's result, so the
                // main thread sees them in that order.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == Result.Ok) {
                            listener.onPostPresentationSuccess();
                        } else {
                            listener.onPostPresentationFailure();
                        }
                    }
                });
                return result;
            }
        });
    }

    public void postPresentationFile(File file, ResultHandler handler) {
        // decodeFile returns null for a missing or undecodable file, which is reported below
        // without any request.
        Bitmap image = BitmapFactory.decodeFile(file.getPath());
        if (image == null) {
            Logger.error(TAG, "Not an image: " + file);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPostPresentationFailure();
                }
            });
            post(handler, Result.Unknown);
            return;
        }
        postPresentationImage(image, handler);
    }

    public void stopPresentation(ResultHandler handler) {
        // Releases the floor held by this participant's uuid; the result only tells whether the
        // server accepted it.
        command("participants/" + uuid + "/release_floor", null, handler);
    }

    /** Unless forced, a frame already fetched is handed out again without a request. */
    public void fetchPresentationImage(final boolean force, final BytesResultHandler handler) {
        try {
            // Not sent through submit, because the handler takes bytes as well as a result;
            // running on the same worker still orders the fetch after earlier commands.
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    // Read once, so the request and the cached id agree even if a newer frame
                    // event arrives in the meantime.
                    int frame = frameId;
                    Result result = Result.Ok;
                    // Besides a forced fetch, the cache also misses when a newer frame id was
                    // announced or when no image is cached yet.
                    if (force || frame != fetchedFrameId || presentationImage == null) {
                        // A GET with the frame id as query; send adds the token header.
                        Response response = send(true, "presentation.jpeg?id=" + frame, null, null);
                        // The body is a JPEG, which never parses as JSON, so success() would fail
                        // on it; only status 200 counts as Ok, and other answers are mapped by
                        // result().
                        result = response.status == 200 ? Result.Ok : response.result();
                        if (result == Result.Ok) {
                            // Only a successful fetch replaces the cache, so a failure leaves the
                            // previous frame cached.
                            presentationImage = response.bytes;
                            fetchedFrameId = frame;
                        }
                    }
                    final Result finalResult = result;
                    // The handler gets null bytes on failure, even when an older frame is cached.
                    final byte[] image = result == Result.Ok ? presentationImage : null;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onResult(finalResult, image);
                        }
                    });
                }
            });
        } catch (RejectedExecutionException e) {
            // Rejected only after disconnect has shut the worker down.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handler.onResult(Result.NotReady, null);
                }
            });
        }
    }

    public boolean isLoggedIn() {
        // Tells only whether a token is held, not whether the server still accepts it.
        return !token.isEmpty();
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isAllGuestMuted() {
        return guestsMuted;
    }

    public boolean isAudioOnly() {
        return audioOnly;
    }

    public boolean isCallActive() {
        return callActive;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getConferenceAlias() {
        return alias;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Participant[] getParticipants() {
        synchronized (participants) {
            // Copied under the lock, so the returned array does not change when events arrive;
            // entries are in first-insertion order.
            return participants.values().toArray(new Participant[0]);
        }
    }

    @Override
    public String getScheme() {
        return scheme;
    }

    @Override
    public String getDomain() {
        return domain;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public void setDomain(String domain) {
        this.domain = domain;
    }

    @Override
    public void setPort(Integer port) {
        this.port = port;
    }

    @Override
    public String getResourceType() {
        return "conferences";
    }

    @Override
    public String getAddress() {
        return alias;
    }

    @Override
    public String getToken() {
        return token;
    }

    /** The PIN goes with the token request instead. */
    @Override
    public String getUsername() {
        return "";
    }

    @Override
    public String getPassword() {
        return "";
    }

    /** Called on the event stream's thread. */
    @Override
    public void onEvent(IncomingEvent event) {
        try {
            // Events without data are parsed as an empty object; JSON and runtime errors, such as
            // an unknown layout name, are logged here so they never propagate to the event source.
            handleEvent(event.name, event.data == null ? "{}" : event.data);
        } catch (JSONException | RuntimeException e) {
            Logger.error(TAG, "Error processing event " + event.name + " " + e);
        }
    }

    private void handleEvent(String name, String data) throws JSONException {
        // Captured once, so every callback this event posts goes to the listener that was set when
        // the event arrived.
        final ConferenceListener l = listener;
        switch (name) {
            case "participant_sync_begin":
                synchronized (participants) {
                    // A full resync empties the map first; the participant_create events up to the
                    // sync end refill it without individual callbacks.
                    participants.clear();
                    syncing = true;
                }
                break;
            case "participant_sync_end": {
                final Participant[] all;
                synchronized (participants) {
                    syncing = false;
                    // Snapshot taken under the lock as syncing ends, so it holds what the sync
                    // built.
                    all = participants.values().toArray(new Participant[0]);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        l.onParticipantSyncEnd(all);
                    }
                });
                break;
            }
            case "participant_create": {
                final Participant participant = new Participant(data);
                boolean inSync;
                synchronized (participants) {
                    // syncing is read under the same lock as the put, so a create that lands
                    // during a sync is left for the sync-end snapshot instead of being announced.
                    participants.put(participant.uuid, participant);
                    inSync = syncing;
                }
                // When the participant is this client, its service type replaces the one that
                // login reported.
                if (participant.uuid.equals(uuid)) {
                    serviceType = participant.serviceType;
                }
                if (!inSync) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            l.onParticipantAdded(participant);
                        }
                    });
                }
                break;
            }
            case "participant_update": {
                final Participant participant = new Participant(data);
                synchronized (participants) {
                    // Replaces the stored participant: an existing key keeps its place in the
                    // linked order, and an unknown one is added at the end. Unlike create, updates
                    // are announced even during a sync.
                    participants.put(participant.uuid, participant);
                }
                if (participant.uuid.equals(uuid)) {
                    serviceType = participant.serviceType;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        l.onParticipantChanged(participant);
                    }
                });
                break;
            }
            case "participant_delete": {
                final Participant participant;
                synchronized (participants) {
                    // An unknown uuid removes nothing, and no callback is posted.
                    participant = participants.remove(UUID.fromString(new JSONObject(data).getString("uuid")));
                }
                if (participant != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            l.onParticipantRemoved(participant);
                        }
                    });
                }
                break;
            }
            case "conference_update": {
                JSONObject update = new JSONObject(data);
                // getBoolean throws when a field is missing, and then no callback is posted,
                // though locked may already be updated.
                locked = update.getBoolean("locked");
                guestsMuted = update.getBoolean("guests_muted");
                // Local copies are captured, so the callback reports this event's values even if
                // another update changes the fields first.
                final boolean muted = guestsMuted;
                final boolean isLocked = locked;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        l.onConferenceUpdate(muted, isLocked);
                    }
                });
                break;
            }
            case "stage": {
                JSONArray entries = new JSONArray(data);
                List<Participant> stage = new ArrayList<>();
                synchronized (participants) {
                    for (int i = 0; i < entries.length(); i++) {
                        // Entries are matched to known participants in the order given; uuids
                        // missing from the map are skipped.
                        Participant participant = participants.get(UUID.fromString(entries.getJSONObject(i).getString("participant_uuid")));
                        if (participant != null) {
                            stage.add(participant);
                        }
                    }
                }
                final Participant[] onStage = stage.toArray(new Participant[0]);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        l.onStageUpdate(onStage);
                    }
                });
                break;
            }
            case "layout": {
                // Colons in view become underscores after the LAYOUT_MODE_ prefix; a view with no
                // matching constant makes valueOf throw, and onEvent logs it.
                final EnumUtils.LAYOUT_MODE mode = EnumUtils.LAYOUT_MODE.valueOf("LAYOUT_MODE_" + new JSONObject(data).getString("view").replace(':', '_'));
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        l.onLayoutUpdated(mode);
                    }
                });
                break;
            }
            case "message_received": {
                final JSONObject message = new JSONObject(data);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The conference alias is passed along with the message; a missing origin
                        // or payload becomes an empty string.
                        l.onMessageReceived(message.optString("origin"), alias, message.optString("payload"));
                    }
                });
                break;
            }
            case "presentation_start": {
                final String presenter = new JSONObject(data).getString("presenter_uuid");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        l.onDataVideoBegin(presenter);
                    }
                });
                break;
            }
            case "presentation_frame": {
                JSONObject frame = new JSONObject(data);
                // Stored so that the next fetchPresentationImage sees a new id and requests the
                // frame.
                frameId = frame.getInt("id");
                final String presenter = frame.getString("presenter_uuid");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        l.onDataVideoFrame(presenter);
                    }
                });
                break;
            }
            case "presentation_stop":
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        l.onDataVideoEnd();
                    }
                });
                break;
            case "call_disconnected": {
                final JSONObject call = new JSONObject(data);
                final UUID callUuid = UUID.fromString(call.getString("call_uuid"));
                // Queued on the worker so the drop is ordered with call setup; only the current
                // session with this call id is dropped, and the null handler means no result is
                // posted.
                submit(null, new Command() {
                    @Override
                    public Result run() {
                        CallSession session = callSession;
                        if (session != null && callUuid.equals(session.getCallId())) {
                            dropSession(session);
                        }
                        return null;
                    }
                });
                // The listener hears of it right away, whether or not a session matched.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        l.onCallDisconnected(callUuid, call.optString("reason"));
                    }
                });
                break;
            }
            case "disconnect": {
                final String reason = new JSONObject(data).optString("reason");
                // The server ended this participant; the token and the call are cleared locally on
                // the worker, with no request to the server.
                submit(null, new Command() {
                    @Override
                    public Result run() {
                        if (refresh != null) {
                            refresh.cancel(false);
                        }
                        token = "";
                        dropCall(false);
                        return null;
                    }
                });
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        l.onDisconnected(reason);
                    }
                });
                break;
            }
            default:
                // Event names not handled above are only logged.
                Logger.debug(TAG, "Did not respond to event " + name);
        }
    }

    /** Refreshes at a quarter of the lifetime ("expires": seconds, as a string). */
    private void storeToken(JSONObject result) throws JSONException {
        // Called for login and for each refresh; replacing refresh here lets disconnect cancel the
        // latest pending task.
        token = result.getString("token");
        // expires arrives as a string: 120 gives 120 * 1000 / 4 = 30000 ms, so the refresh runs
        // after 30 s. The long literal keeps large lifetimes from overflowing int; a missing or
        // non-positive value means no refresh.
        int expires = result.has("expires") ? Integer.parseInt(result.getString("expires")) : 0;
        if (expires > 0) {
            refresh = worker.schedule(new Runnable() {
                @Override
                public void run() {
                    refreshToken();
                }
            }, expires * 1000L / 4, TimeUnit.MILLISECONDS);
        }
    }

    /** A failed refresh is reported as a connection reset. */
    private void refreshToken() {
        // After a logout between scheduling and running, there is nothing to refresh.
        if (!isLoggedIn()) {
            return;
        }
        Response response = send(false, "refresh_token", null, null);
        try {
            if (response.success()) {
                // A success stores the new token and schedules the next refresh, so refreshes
                // chain for as long as they succeed.
                storeToken(response.json.getJSONObject("result"));
                return;
            }
        } catch (JSONException e) {
            // A success without a usable result body falls through to the reset below, just like a
            // failed request.
            Logger.error(TAG, "refresh_token answered " + response.json);
        }
        Logger.error(TAG, "failed to refresh, resetting connection");
        // Logged out locally, and the call is dropped without telling the server.
        token = "";
        dropCall(false);
        final ConferenceListener l = listener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                l.onConnectionReset();
            }
        });
    }

    private interface Command {
        /** null when a later step hands out the result. */
        Result run() throws JSONException;
    }

    /**
     * Wraps a command for the worker: it runs there, exceptions become Unknown, and a non-null
     * result is posted to the handler.
     */
    private void submit(final ResultHandler handler, final Command command) {
        try {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    Result result;
                    try {
                        result = command.run();
                    } catch (JSONException | RuntimeException e) {
                        Logger.error(TAG, "request failed: " + e);
                        result = Result.Unknown;
                    }
                    // Skipped for null, so the handler is answered once, by the later step and not
                    // here as well.
                    if (result != null) {
                        post(handler, result);
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // After shutdown the handler still gets an answer, NotReady, through the main looper.
            post(handler, Result.NotReady);
        }
    }

    private void command(final String path, final JSONObject body, ResultHandler handler) {
        submit(handler, new Command() {
            @Override
            public Result run() {
                // The token is checked on the worker, so a command queued behind disconnect
                // answers NotReady instead of sending.
                return isLoggedIn() ? send(false, path, body, null).result() : Result.NotReady;
            }
        });
    }

    private void post(final ResultHandler handler, final Result result) {
        // A null handler drops the result; the commands that server events queue pass null.
        if (handler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handler.onResult(result);
                }
            });
        }
    }

    private static JSONObject json(Object... namesAndValues) {
        JSONObject object = new JSONObject();
        try {
            // Arguments alternate name and value, so json("role", "chair") gives {"role":"chair"};
            // a name that is not a String throws ClassCastException, and an odd count overruns the
            // array.
            for (int i = 0; i < namesAndValues.length; i += 2) {
                object.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // A JSONException, such as for a NaN number, is rethrown unchecked: callers outside a
            // command receive it directly, while inside a command submit turns it into Unknown.
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    /** status is 0 when the server could not be reached. */
    private static class Response {
        int status;
        byte[] bytes;
        JSONObject json;

        void read(int status, byte[] bytes) {
            this.status = status;
            this.bytes = bytes;
            try {
                // The body is read as UTF-8 JSON; a body that is not JSON, such as JPEG bytes,
                // leaves json null, and bytes keeps the raw data.
                json = bytes == null ? null : new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                json = null;
            }
        }

        boolean success() {
            // Needs a 2xx status, a JSON body and status "success": 204 gives 204 / 100 = 2, but
            // still fails without such a body.
            return status / 100 == 2 && json != null && "success".equals(json.optString("status"));
        }

        Result result() {
            if (success()) {
                return Result.Ok;
            }
            // Known server result codes map to their Result; anything else is NotReady when no
            // status was received and Unknown otherwise.
            switch (json == null ? "" : json.optString("result")) {
                case "conference_not_found":
                    return Result.InvalidConference;
                case "pin_invalid":
                    return Result.PinInvalid;
                case "pin_required":
                    return Result.PinRequired;
                case "guest_only":
                    return Result.GuestOnly;
                case "ext_required":
                    return Result.ExtRequired;
                default:
                    return status == 0 ? Result.NotReady : Result.Unknown;
            }
        }
    }

    /** On the calling (worker) thread. */
    private Response send(boolean get, String path, Object body, String pinHeader) {
        final Response response = new Response();
        List<Header> headers = new ArrayList<>();
        // The token header is added once logged in; on a first login the token is still empty, and
        // login sends the pin header instead.
        if (!token.isEmpty()) {
            headers.add(new BasicHeader("token", token));
        }
        if (pinHeader != null) {
            headers.add(new BasicHeader("pin", pinHeader));
        }
        // Uri.encode percent-encodes the alias, so room@d becomes room%40d in the path; path is
        // appended as given.
        String url = buildBaseUrl() + "/conferences/" + Uri.encode(alias) + "/" + path;
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Both callbacks run on this thread before get or post returns and fill response;
                // a request that got no reply arrives here with status 0.
                response.read(statusCode, responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Logger.error(TAG, path + " returned " + statusCode + " exception " + error);
                response.read(statusCode, responseBody);
            }
        };
        Header[] headerArray = headers.toArray(new Header[0]);
        if (get) {
            httpClient.get(context, url, headerArray, null, handler);
        } else {
            // An HttpEntity is sent as it is, a JSONObject as its UTF-8 text, and null as no body.
            HttpEntity entity = body instanceof HttpEntity ? (HttpEntity) body
                    : body == null ? null : new StringEntity(body.toString(), "UTF-8");
            // The content type follows the body: image/jpeg for a ready entity, JSON otherwise.
            httpClient.post(context, url, headerArray, entity, body instanceof HttpEntity ? "image/jpeg" : "application/json", handler);
        }
        // Already filled, because the synchronous client has run the callbacks by this point.
        return response;
    }

    private String buildBaseUrl() {
        // Port 0 (none configured) and port 80 are left out; any other port, such as 8443, is
        // written as :8443 after the domain.
        return port == 0 || port == 80 ? String.format("%s://%s/api/client/v2", scheme, domain) : String.format("%s://%s:%d/api/client/v2", scheme, domain, port);
    }
}
