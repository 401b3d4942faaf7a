/*
 * Application singleton that builds the shared services in onCreate and keeps app-wide state:
 * user, login and session data, chat messages, contacts, layout mode and flags for calls and
 * presentations. SdkEvents, the conference SDK's event sink, updates that state and then sends
 * local broadcasts for the screens. Two EventBus subscribers record the cloud call service's login
 * result and log newly added calls. Server URLs come from SharedPreferences with string resources
 * as fallbacks, normalized by setting(). getInstance and getScreenWidth depend on onCreate having
 * run, since instance is set there.
 */
package com.torlatec.webrtcclient;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.juphoon.cloud.JCCallItem;
import com.pelmenix.webrtcsdk.CCIWebRTCSdk;
import com.pelmenix.webrtcsdk.EnumUtils;
import com.pelmenix.webrtcsdk.OnCCIWebRTCEvent;
import com.pelmenix.webrtcsdk.Participant;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.commonutils.NetworkChangeReceiver;
import com.torlatec.webrtcclient.conference.ChatMessage;
import com.torlatec.webrtcclient.contact.Contact;
import com.torlatec.webrtcclient.contact.ContactInfo;
import com.torlatec.webrtcclient.exceptionhandler.CciCrashReportActivity;
import com.torlatec.webrtcclient.exceptionhandler.CrashHandler;
import com.torlatec.webrtcclient.login.LoginInfo;
import com.torlatec.webrtcclient.p2pcall.CallDirection;
import com.torlatec.webrtcclient.p2pcall.CallLogManager;
import com.torlatec.webrtcclient.p2pcall.CallRecord;
import com.torlatec.webrtcclient.p2pcall.CallResult;
import com.torlatec.webrtcclient.p2pcall.IncomingCallActivity;
import com.torlatec.webrtcclient.p2pcall.juphone.CallActivity;
import com.torlatec.webrtcclient.p2pcall.juphone.a.CloudManager;
import com.torlatec.webrtcclient.p2pcall.juphone.a.b.CallEvent;
import com.torlatec.webrtcclient.p2pcall.juphone.a.b.LoginEvent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/** Holds the SDK, session and user state; passes SDK events on as local broadcasts. */
public class MyApplication extends Application {

    /** Settings keys; read on every use, so a change applies at once. */
    public static final String KEY_PORTAL_SERVER_URL = "portal_server_url";
    public static final String KEY_PLAYBACK_SERVER_URL = "playback_server_url";
    public static final String KEY_CONFERENCE_DOMAIN = "conference_domain";
    public static final String KEY_WX_API_SERVER_URL = "wx_api_server_url";
    public static final String KEY_APP_STORE_URL = "app_store_url";

    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * Set in onCreate; null before it.
     */
    private static MyApplication instance;

    /**
     * Created and registered with the app id in onCreate.
     */
    public static IWXAPI wxApi;

    /** 0 production, 1 test, 2 development. */
    public int environment;
    /** The cloud call service has logged this user in. */
    public boolean loginSucceeded;
    /** A meeting or a call is in progress. */
    public boolean inCall;
    public boolean enabledFlag;

    /**
     * Created in onCreate with SdkEvents as its sink; getSdk returns null before that.
     */
    private CCIWebRTCSdk sdk;
    private RequestQueue requestQueue;
    private ContactInfo userInfo = new ContactInfo();
    private LoginInfo loginInfo = new LoginInfo();
    private boolean loggedIn;
    private String sessionKey = "";
    /**
     * Chat history of the current meeting: appended by onMessageRecieved, cleared on disconnect;
     * getMessages hands out this same list.
     */
    private final ArrayList<ChatMessage> messages = new ArrayList<>();
    private final ArrayList<Contact> contacts = new ArrayList<>();
    /**
     * Starts at the 1:0 view until the server reports a layout.
     */
    private EnumUtils.LAYOUT_MODE layoutMode = EnumUtils.LAYOUT_MODE.LAYOUT_MODE_1_0;
    /**
     * True from a presentation's begin or frame until its end or a disconnect.
     */
    private boolean dataVideoRunning;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the services below are created, so any of them calling getInstance gets this
        // object.
        instance = this;
        // Unset means 0, production.
        environment = settings().getInt("EnvironmentModel", 0);
        // Applied before the rest of startup so later resource lookups use the saved language.
        applyLanguage();
        requestQueue = Volley.newRequestQueue(this);
        wxApi = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID, true);
        wxApi.registerApp(WECHAT_APP_ID);
        sdk = new CCIWebRTCSdk(this);
        // From here on SdkEvents receives every SDK callback.
        sdk.setEvent(new SdkEvents());
        installCrashHandler();
        CloudManager.getInstance().init(this);
        // Registers the two @Subscribe onEvent methods; by EventBus default they run on the thread
        // that posts the event.
        EventBus.getDefault().register(this);
        // Since Android 7 the connectivity broadcast reaches no manifest receiver.
        registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** A configuration change (the phone turned) brings the system's language back. */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyLanguage();
    }

    private void applyLanguage() {
        // Saved as Locale.toString(): "en" or "zh_CN".
        String language = settings().getString(getString(R.string.PREF_LANGUAGE), "");
        if (!language.isEmpty()) {
            Configuration conf = getResources().getConfiguration();
            // "zh_CN" becomes the tag "zh-CN" and so the Chinese (China) locale; an empty setting
            // leaves the system language in place.
            conf.locale = Locale.forLanguageTag(language.replace('_', '-'));
            getResources().updateConfiguration(conf, getResources().getDisplayMetrics());
        }
    }

    /**
     * Turns any uncaught throwable into its stack trace text and opens the crash report screen in
     * a fresh task: NEW_TASK is needed to start an activity from the application context, and
     * CLEAR_TASK drops the app's existing screens.
     */
    public final CrashHandler.CrashCallback crashReporter = new CrashHandler.CrashCallback() {
        @Override
        public void onCrash(Thread thread, Throwable throwable) {
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            Intent intent = new Intent(MyApplication.this, CciCrashReportActivity.class);
            intent.putExtra("CRASHINFO", trace.toString());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    };

    /**
     * Protected, so a subclass can install a different handler.
     */
    protected void installCrashHandler() {
        CrashHandler.install(crashReporter);
    }

    /** The result is the service state the call buttons check. */
    @Subscribe
    public void onEvent(LoginEvent event) {
        // Overwritten on each event, so a later failure clears an earlier success.
        loginSucceeded = event.result;
    }

    /** An incoming call is logged as missed until the call screen answers or declines it. */
    @Subscribe
    public void onEvent(CallEvent event) {
        // Only newly added calls are handled; other call events are ignored.
        if (event.getEventType() != CallEvent.CallEventType.CALL_ADD) {
            return;
        }
        JCCallItem item = event.getCallItem();
        // Direction 0 is taken as incoming, anything else as outgoing.
        boolean incoming = item.getDirection() == 0;
        CallRecord record = new CallRecord();
        record.setDirection(incoming ? CallDirection.Incoming : CallDirection.outgoing);
        // Outgoing calls are logged as successful when added.
        record.setResult(incoming ? CallResult.Missed : CallResult.Success);
        // The phone shows the user id without its prefix; the full id goes to extra.
        record.setPhone(AppHelper.removeCciPrefix(item.getUserId()));
        record.setExtra(item.getUserId());
        record.setName(item.getDisplayName());
        // Saved before the call screen starts, and the screen gets the same record as an extra.
        CallLogManager.addRecord(this, record);
        if (incoming) {
            Intent intent = new Intent(this, CallActivity.class);
            intent.putExtra(BroadcastActions.extraCallType, "INCOMECALL");
            intent.putExtra(BroadcastActions.extraCallLog, record);
            // NEW_TASK is needed to start an activity from the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    public CCIWebRTCSdk getSdk() {
        return sdk;
    }

    /**
     * The Volley queue created in onCreate.
     */
    public RequestQueue getStatisticsAgent() {
        return requestQueue;
    }

    public ContactInfo getUserInfo() {
        return userInfo;
    }

    public LoginInfo getLoginInfo() {
        return loginInfo;
    }

    public void setLoginInfo(LoginInfo loginInfo) {
        this.loginInfo = loginInfo;
    }

    public boolean getLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    /** VMR of the meeting joined last; screens compare against it before joining again. */
    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public ArrayList<ChatMessage> getMessages() {
        return messages;
    }

    public ArrayList<Contact> getContacts() {
        return contacts;
    }

    /**
     * Reads through instance, so it throws NullPointerException before onCreate.
     */
    public static int getScreenWidth() {
        return instance.getResources().getDisplayMetrics().widthPixels;
    }

    public EnumUtils.LAYOUT_MODE getLayoutMode() {
        return layoutMode;
    }

    public void setLayoutMode(EnumUtils.LAYOUT_MODE layoutMode) {
        this.layoutMode = layoutMode;
    }

    public boolean isDataVideoRunning() {
        return dataVideoRunning;
    }

    /**
     * Finds this client's own entry by UUID in the SDK's participant list and reports whether its
     * role is chair; no own UUID, no list or no own entry gives false.
     */
    public boolean isChairInConference() {
        UUID self = sdk.getUUID();
        Participant[] participants = sdk.getParticipants();
        if (self == null || participants == null) {
            return false;
        }
        for (Participant participant : participants) {
            if (self.equals(participant.uuid)) {
                // Returns at the first match, ignoring case: role "Chair" gives true, "guest"
                // false.
                return "chair".equalsIgnoreCase(participant.role);
            }
        }
        return false;
    }

    private SharedPreferences settings() {
        // The private preferences file named by the PREF_NAME resource; every setting here is read
        // from it.
        return getSharedPreferences(getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
    }

    /** Without a trailing slash; the string resource when not set. */
    private String setting(String key, int defaultRes) {
        String value = settings().getString(key, null);
        // The resource default replaces any value isInvalidString rejects.
        if (AppHelper.isInvalidString(value)) {
            value = getString(defaultRes);
        }
        // Trims spaces first, then strips every trailing slash: " abc// " becomes "abc".
        value = value.trim();
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    public String getDefaultPortalUrl() {
        return setting(KEY_PORTAL_SERVER_URL, R.string.newportalserver);
    }

    public String getPortalServerUrl(int pathRes) {
        // The base never ends with a slash, so the path resource must supply the separator.
        return getDefaultPortalUrl() + getString(pathRes);
    }

    /** A full link on the default portal (e.g. the share link), moved to the portal in use. */
    public String getNoticeUrl(int linkRes) {
        String link = getString(linkRes);
        String defaultPortal = getString(R.string.newportalserver);
        // With default portal P, link P/share and setting Q the result is Q/share; a link not on P
        // is returned unchanged.
        if (link.startsWith(defaultPortal)) {
            return getDefaultPortalUrl() + link.substring(defaultPortal.length());
        }
        return link;
    }

    /** Without a setting, the one of the chosen environment. */
    public String getPlaybackServerUrl() {
        // 1 picks the test resource, 2 the development one, any other value production.
        int defaultRes = environment == 1 ? R.string.newportalserver_tmp_test
                : environment == 2 ? R.string.newportalserver_tmp_dev : R.string.newportalserver_tmp;
        return setting(KEY_PLAYBACK_SERVER_URL, defaultRes);
    }

    public String getWxApiUrl(int pathRes) {
        return setting(KEY_WX_API_SERVER_URL, R.string.wx_api_server) + getString(pathRes);
    }

    /** Its page of this app tells the latest version. */
    public String getAppStoreUrl() {
        return setting(KEY_APP_STORE_URL, R.string.app_store_server);
    }

    /** Appended to bare meeting numbers. */
    public String getDefaultDomain() {
        // The leading "@" lets callers append directly: "1234" plus the result gives "1234@" and
        // the domain.
        return "@" + setting(KEY_CONFERENCE_DOMAIN, R.string.conference_domain);
    }

    private void broadcast(String action) {
        broadcast(new Intent(action));
    }

    private void broadcast(Intent intent) {
        // LocalBroadcastManager delivers only to receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Turns SDK events into local broadcasts for the meeting and call screens. */
    private class SdkEvents implements OnCCIWebRTCEvent {

        @Override
        public void onConferenceConnected() {
            // Set on connect; cleared again by a failure or a disconnect.
            inCall = true;
            broadcast(BroadcastActions.loginSuccessAction);
            // An answered call connects as a conference too; the ringing screen waits for this.
            broadcast(BroadcastActions.p2pConnectedAction);
        }

        /** inCall is set on connect: a media result may come after a leave. */
        @Override
        public void onConferenceMediaConnected() {
        }

        @Override
        public void onConferenceFailure(int errorCode) {
            inCall = false;
            // errorCode goes under ERRORCODE as received, e.g. 63003 for PinRequired.
            broadcast(new Intent(BroadcastActions.loginFailureAction).putExtra("ERRORCODE", errorCode));
        }

        @Override
        public void onConferenceDisconnected(String reason) {
            // The call flag, presentation flag and chat history are reset before the broadcast, so
            // receivers read the cleared state.
            inCall = false;
            dataVideoRunning = false;
            messages.clear();
            broadcast(BroadcastActions.conferenceDisconnectAction);
        }

        /** The SDK reconnects the registration's stream by itself. */
        @Override
        public void onConnectionReset() {
            android.util.Log.i("MyApplication", "incoming-call connection reset");
        }

        @Override
        public void onConferenceUpdate(boolean muteAll, boolean lockedState) {
            // The mute and lock flags are dropped; the action carries no extras.
            broadcast(BroadcastActions.conferenceUpdateAction);
        }

        @Override
        public void onConferenceLayoutUpdated(EnumUtils.LAYOUT_MODE mode) {
            // Stored before the broadcast, so a receiver calling getLayoutMode sees the new mode.
            layoutMode = mode;
            broadcast(BroadcastActions.conferenceContactTitleLayoutAction);
        }

        @Override
        public void onConferenceSwitchMediaStatus(boolean success, boolean audioOnly) {
            // audioOnly is not passed on; only success picks the action.
            broadcast(success ? BroadcastActions.audioOnlyChangedSuccessAction
                    : BroadcastActions.audioOnlyChangedFailureAction);
        }

        @Override
        public void onStageUpdate(Participant[] stage) {
            // A null stage sends nothing.
            if (stage == null) {
                return;
            }
            // One broadcast per stage entry, in array order, each with that participant's UUID as
            // a string under P.
            for (Participant participant : stage) {
                broadcast(new Intent(BroadcastActions.participantsSyncAction).putExtra("P", participant.uuid.toString()));
            }
        }

        @Override
        public void onParticipantAdded(Participant participant) {
            // Added, sync end and removed all send this same action without extras.
            broadcast(BroadcastActions.participantsChangeAction);
        }

        @Override
        public void onParticipantSyncEnd(Participant[] participants) {
            broadcast(BroadcastActions.participantsChangeAction);
        }

        @Override
        public void onParticipantRemoved(Participant participant) {
            broadcast(BroadcastActions.participantsChangeAction);
        }

        @Override
        public void onParticipantChanged(Participant participant) {
            // Only the changed participant's UUID travels, under P.
            broadcast(new Intent(BroadcastActions.participantChangeAction).putExtra("P", participant.uuid.toString()));
        }

        @Override
        public void onCallDisconnected(UUID callUuid, String reason) {
            // callUuid and reason are not passed on.
            broadcast(BroadcastActions.videoDisconnectAction);
        }

        @Override
        public void onMessageRecieved(String from, String to, String message) {
            ChatMessage chatMessage = new ChatMessage();
            // Stored as "sender: text": from "A" with "hi" gives "A: hi"; the recipient is
            // dropped.
            chatMessage.setContent(from + ": " + message);
            // Added to the shared history before the broadcast, so a screen opened later still
            // finds it.
            messages.add(chatMessage);
            broadcast(new Intent(BroadcastActions.msgReceivedAction).putExtra("MSG", chatMessage));
        }

        @Override
        public void onPostPresentationSuccess() {
            broadcast(BroadcastActions.postDataVideoSuccessAction);
        }

        @Override
        public void onPostPresentationFailure() {
            broadcast(BroadcastActions.postDataVideoFailureAction);
        }

        @Override
        public void onDataVideoBegin(String callUuid) {
            // Set on begin as well as on each frame; only end or disconnect clears it.
            dataVideoRunning = true;
            broadcast(BroadcastActions.dataVideoBeginAction);
        }

        /** The SDK draws the frames; a frame only confirms a presentation is running. */
        @Override
        public void onDataVideoFrame() {
            dataVideoRunning = true;
        }

        @Override
        public void onDataVideoEnd() {
            dataVideoRunning = false;
            broadcast(BroadcastActions.dataVideoEndAction);
        }

        @Override
        public void onSelfVideoClicked() {
            // Carries no extras.
            broadcast(BroadcastActions.selfViewClickedAction);
        }

        @Override
        public void onRegistered() {
            // Only logged; no state changes and no broadcast.
            android.util.Log.i("MyApplication", "registered for incoming calls");
        }

        @Override
        public void onRegisterfailure() {
            android.util.Log.i("MyApplication", "registration for incoming calls failed");
        }

        /** Args: caller alias, caller name, conference alias, service type, call token. */
        @Override
        public void onIncomingCall(String protocol, String remote, String local, String calluuid, String registrationId) {
            // Logged with direction, phone, name and time; unlike the cloud call path, no result
            // is set here.
            CallRecord record = new CallRecord();
            record.setDirection(CallDirection.Incoming);
            // The first argument, the caller's alias, becomes the phone, and the second, the
            // caller's name, becomes the name.
            record.setPhone(protocol);
            record.setName(remote);
            record.setTime(System.currentTimeMillis());
            CallLogManager.addRecord(MyApplication.this, record);
            Intent intent = new Intent(MyApplication.this, IncomingCallActivity.class);
            // The conference alias and call token are handed to the ringing screen along with the
            // record.
            intent.putExtra(BroadcastActions.extraConferenceAlias, local);
            intent.putExtra(BroadcastActions.extraToken, registrationId);
            intent.putExtra(BroadcastActions.extraCallLog, record);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // The ringing screen is started first, then open screens hear incomingCallAction.
            broadcast(BroadcastActions.incomingCallAction);
        }

        @Override
        public void onIncomingCallCancelled(JSONObject o) {
            // The cancel payload is not passed on.
            broadcast(BroadcastActions.incomingCanceledAction);
        }
    }
}
