/*
 * Holds one client registration against a conferencing API: an address of the form name@domain,
 * credentials, and a session token that everything else depends on. The usual order is connect to
 * resolve the node, requestToken to obtain the token, then startSession to open the event stream.
 * isRegistered only means the token is non-empty, and sendCommand and releaseToken answer NotReady
 * without one. A token with a positive expiry starts a background thread that refreshes it every
 * quarter of its lifetime, until releaseToken clears the token and interrupts that thread. Events
 * from EventSourceConnector arrive in onEvent, are parsed, and are posted to the
 * IncomingCallListener on the main thread.
 */
package com.pelmenix.webrtcsdk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class Registration implements ConnectionInfo, Credentials {
    private String address;
    /**
     * Public, and changed by parseAddress, setDomain and connect. buildBaseUrl reads it for each
     * request, so a change affects only later requests.
     */
    public String domain;
    private Context context;
    /**
     * This registration's own client, so its headers and credentials are no other's. Each request
     * clears or sets them just before it is sent.
     */
    private AsyncHttpClient httpClient = new AsyncHttpClient(false, 80, 443);
    private String logTag = getClass().getName();
    private String scheme = "https";
    /**
     * 0 means no explicit port in URLs, the same as 80.
     */
    public int port = 0;
    /**
     * Seconds, taken from the last stored token response. The refresh loop runs while it is
     * positive and sleeps a quarter of it between requests.
     */
    public int expiresIn = 0;
    /**
     * May be null; each notification checks it before posting.
     */
    private IncomingCallListener listener = null;
    private String username = "";
    private String password = "";
    /**
     * Milliseconds, applied both to the shared client and to the refresh thread's client.
     */
    private int connectTimeout = 7000;
    private EventSourceConnector eventSource = null;
    /**
     * Empty means not registered. Only getToken and setToken access it, each under this object's
     * lock.
     */
    private String token = "";
    /**
     * Set when a refresh loop starts and cleared only by stopRefresh. storeToken starts no second
     * loop while it is set, and the loop compares it with its own thread before storing a token.
     */
    private Thread refreshThread = null;


    @Override
    public void setDomain(String domain) {
        this.domain = domain;
    }

    @Override
    public void setPort(Integer port) {
        this.port = port;
    }

    /**
     * context is set first, then parseAddress runs, so an address without exactly one @ throws
     * InvalidUriException before the credentials are stored. The assert is checked only when
     * assertions are enabled.
     */
    public Registration(Context c, String username, String password, String address) throws InvalidUriException {
        assert address != null;
        this.context = c;

        parseAddress(address);
        this.username = username;
        this.password = password;
        this.address = address;
    }

    /**
     * Clears any held token first, so isRegistered is false until a successful response stores a
     * new one.
     */
    public void requestToken(final ResultHandler handler){
        httpClient.setConnectTimeout(connectTimeout);
        // All headers are wiped, so a token header left by releaseToken is not sent with this
        // request.
        httpClient.removeAllHeaders();
        httpClient.removeHeader("token");
        setToken("");

        String url = null;
        try {
            // The address is form-encoded, so the @ becomes %40 and the whole address stays in one
            // path segment.
            url = String.format("%s/registrations/%s/request_token", buildBaseUrl(), URLEncoder.encode(address, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            Logger.info(logTag, "Error while url encoding " + e.toString());
            handler.onResult(Result.Unknown);
            return;
        }
        Logger.info(logTag, "[requestToken] Sending request to " + url);

        if (url == null) {
            Logger.info(logTag, "Error while url encoding");
            handler.onResult(Result.Unknown);
            return;
        }
        RequestParams params = new RequestParams();

        String cred = "";
        try{
            // The credentials are Base64 of username:password; for example, username a and
            // password b give YTpi.
            cred = Base64.encodeToString(String.format("%s:%s", this.username, this.password).getBytes("UTF-8"), Base64.NO_WRAP);
        } catch(UnsupportedEncodingException e){
            Logger.info(logTag, "Error while creating username and password Base64 blob " + e.toString());
            handler.onResult(Result.Unknown);
            return;
        }

        applyCredentials(httpClient);
        // Besides any basic auth that applyCredentials sets on the client, this request carries
        // its own Authorization header with a custom scheme and the same encoded pair.
        httpClient.addHeader("Authorization", "x-pexip-basic " + cred);
        // Each response path below reports through notifyResult, so the handler runs on the main
        // thread. The encoding failures above call it directly on the calling thread.
        httpClient.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject body) {
                handleTokenResponse(statusCode, headers, body, handler);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject body) {
                Logger.error("Registration.requestToken", "returned " + statusCode + " with body " + body + " exception " + error);
                // An error response that still has a JSON body goes through the same parsing, so
                // its status field decides the result.
                if (body != null) {
                    handleTokenResponse(statusCode, headers, body, handler);
                } else {
                    notifyResult(handler, Result.Unknown);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String body, Throwable error) {
                Logger.error("Registration.requestToken", "returned " + statusCode + " with body " + body + " exception " + error);
                notifyResult(handler, Result.Unknown);
            }
        });
    }

    /**
     * Expects a status field and a result object. Only the status "success" stores the result's
     * token and reports Ok; any other status, or a missing field (JSONException), reports Unknown.
     */
    private void handleTokenResponse(int statusCode, Header[] headers, JSONObject body, final ResultHandler handler) {
        try {
            JSONObject result = null;
            String status = (String) body.get("status");
            if (status.equals("success")) {
                result = (JSONObject) body.get("result");
                Logger.info("Registration.requestToken", "succeeded");
                storeToken(result);
                notifyResult(handler, Result.Ok);
            } else {
                Logger.error("Registration.requestToken", "unknown error");
                notifyResult(handler, Result.Unknown);
            }
        } catch (JSONException e) {
            Logger.error("Registration.requestToken", "unknown error " + e);
            notifyResult(handler, Result.Unknown);
        }
    }

    /**
     * Posts to the main looper, so the handler runs later on the UI thread, even when notifyResult
     * is called from that thread.
     */
    private void notifyResult(final ResultHandler handler, final Result result){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onResult(result);
            }
        });
    }

    /**
     * Callback base with a no-op onResult; callers override it, as rejectCall does.
     */
    class CommandCallback {
        public void onResult(Result res) {
            // dummy result
        }
    }

    /**
     * Unlike notifyResult, the callback is called on whatever thread the client delivers on. The
     * conferenceAlias is encoded into the path and the command is appended as given.
     */
    private void sendCommand(final String conferenceAlias, final String command, JSONObject body, final CommandCallback callback){
        // Checked before any request, so an unregistered instance answers NotReady at once on the
        // calling thread.
        if(!this.isRegistered()){
            callback.onResult(Result.NotReady);
            return;
        }

        // command is not encoded, so it may carry a query string, as the release_token?token=...
        // command from releaseSession does.
        String url = String.format("%s/conferences/%s/%s", buildBaseUrl(), Uri.encode(conferenceAlias), command);

        try {
            JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject body) {
                    try{
                        String status = (String) body.get("status");
                        if (status.equals("success")) {
                            callback.onResult(Result.Ok);
                            Logger.info("Registration.command", command + " succeeded");
                        } else {
                            Logger.error("Registration.command", "failed to exec command " + command);
                            callback.onResult(Result.Unknown);
                        }
                    }catch (JSONException e) {
                        Logger.error("Registration.command", command + " unknown error " + e);
                        callback.onResult(Result.Unknown);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject body) {
                    Logger.error("Registration.command", command + " returned " + statusCode + " with body " + body + " exception " + error);
                    callback.onResult(Result.Unknown);
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String body, Throwable error) {
                    Logger.error("Registration.command", command + " returned " + statusCode + " with body " + body + " exception " + error);
                    callback.onResult(Result.Unknown);
                }
            };

            // With a body, the JSON is sent as an application/json entity; without one, a bare
            // POST is sent.
            if (body != null) {
                StringEntity stringEntity = new StringEntity(body.toString(), "UTF-8");

                applyCredentials(httpClient);
                httpClient.post(null, url, stringEntity, "application/json", handler);
            } else {
                // Nothing to post
                applyCredentials(httpClient);
                httpClient.post(url, handler);
            }
        } catch (Exception e) {
            Logger.error("Registration.command", command + " could not be sent " + e);
            callback.onResult(Result.Unknown);
        }
    }

    public String getDomain(){
        return this.domain;
    }

    public int getPort(){
        return this.port;
    }

    private void storeToken(JSONObject result) throws JSONException{
        this.setToken((String) result.get("token"));
        // expires is read as a numeric string, and a missing field means 0. With 0 no loop is
        // started, and a running loop leaves its while condition at its next check.
        this.expiresIn = result.has("expires") ? Integer.parseInt((String) result.get("expires")) : 0;
        if(this.expiresIn > 0){
            // Only one loop runs at a time. A new token with an expiry reuses the existing thread,
            // which picks up the new expiresIn at its next sleep.
            if (this.refreshThread == null)
                this.startRefreshThread();
        }
    }

    /**
     * All five fields must be present; if one is missing, the event is logged and dropped.
     */
    private void handleIncomingCall(IncomingEvent event) {
        String token;
        String remoteAlias;
        String conferenceAlias;
        String remoteDisplayName;
        String serviceType;

        try {
            JSONObject body = new JSONObject(event.data);
            conferenceAlias = (String) body.get("conference_alias");
            remoteAlias = (String) body.get("remote_alias");
            remoteDisplayName = (String) body.get("remote_display_name");
            serviceType = (String) body.get("service_type");
            token = (String) body.get("token");
        } catch (JSONException e) {
            Logger.error(logTag, "Error parsing incomingCall message: " + event.data);
            return;
        }

        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onIncomingCall(remoteAlias, remoteDisplayName, conferenceAlias, serviceType, token);
                }
            });
        }
    }

    /**
     * Passes the whole parsed body to the listener instead of picking out fields; invalid JSON
     * drops the event.
     */
    private void handleIncomingCallCancelled(IncomingEvent event) {
        final JSONObject body;

        try {
            body = new JSONObject(event.data);
        } catch (JSONException e) {
            Logger.error(logTag, "Error parsing incomingCall message: " + event.data);
            return;
        }

        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onIncomingCallCancelled(body);
                }
            });
        }
    }

    /**
     * Called by EventSourceConnector on its delivery thread. Only "incoming" and
     * "incoming_cancelled" are acted on, and any exception thrown while handling is logged here
     * instead of reaching the stream.
     */
    @Override
    public void onEvent(IncomingEvent event) {
        try {
            Logger.debug("Registration.events", "Received event " + event.name);
            if (event.name.equals("incoming")) {
                handleIncomingCall(event);
            } else if (event.name.equals("incoming_cancelled")) {
                handleIncomingCallCancelled(event);
            } else {
                Logger.debug("Registration.events", "Did not respond to event " + event.name);
            }
        } catch (Exception e) {
            Logger.error("Registration.events", "Error processing event " + event.name + " " + e.toString());
            e.printStackTrace();
        }
    }

    public void register(ResultHandler handler) {
        // The registration itself and the handler go to RegistrationTask, which carries out the
        // work.
        RegistrationTask rt = new RegistrationTask(this.context, this, handler);
        rt.execute();
    }

    /**
     * Points this registration at the node that serves its domain (see Conference.resolveNode).
     */
    public void connect(ResultHandler handler) {
        try {
            InetSocketAddress node = Conference.resolveNode(context, domain);
            // The resolved host replaces the domain parsed from the address, so later URLs go to
            // that node, while the address itself is unchanged. getHostString avoids a reverse
            // lookup.
            setDomain(node.getHostString());
            setPort(node.getPort());
            notifyResult(handler, Result.Ok);
        } catch (IllegalArgumentException e) {
            Logger.error(logTag, "Cannot resolve " + domain + ": " + e);
            notifyResult(handler, Result.Unknown);
        }
    }

    /**
     * Opens the event stream once a token is held.
     */
    public void startSession() {
        // Does nothing without a token. Each call that does run start builds a new connector, so
        // calling it twice opens a second stream.
        if (isRegistered()) {
            start();
        }
    }

    /**
     * Declines an incoming call: callId is the conference alias and registrationId the token
     * that came with the incoming event.
     */
    public void rejectCall(String callId, String registrationId, final ResultHandler handler) {
        // The result is posted again to the main thread. With an empty token, releaseSession sends
        // nothing and the handler is never called.
        releaseSession(callId, registrationId, new CommandCallback() {
            @Override
            public void onResult(Result res) {
                notifyResult(handler, res);
            }
        });
    }

    private void parseAddress(String address) throws InvalidUriException {
        String[] parts;
        // split drops trailing empty strings, so "a@b" gives two parts, "a@" gives one and throws,
        // and "@b" gives an empty name plus b and is accepted.
        parts = address.toString().split("@");
        if (parts.length != 2) {
            throw new InvalidUriException("Invalid URI");
        }

        this.address = address.toString();
        this.domain = parts[1];
    }

    public void setListener(IncomingCallListener listener) {
        this.listener = listener;
    }

    public void releaseSession(String conferenceAlias, String token, CommandCallback callback) {
        // With an empty or null token, no request is sent and the callback is never called.
        if(!TextUtils.isEmpty(token)) {
            sendCommand(conferenceAlias, "release_token?token=" + Uri.encode(token), null, callback);
        }
    }

    /**
     * Sets this registration's basic auth on the given client, or clears it when there is none.
     */
    private void applyCredentials(AsyncHttpClient httpClient) {
        // Basic auth is set only when both values are non-empty; otherwise the credentials
        // provider is cleared, so none set by an earlier call remain.
        if (this.username.isEmpty() || this.password.isEmpty()) {
            httpClient.clearCredentialsProvider();
        } else {
            httpClient.setBasicAuth(this.username, this.password);
        }
    }

    private String buildBaseUrl() {
        // Same rule as in EventSourceConnector: port 0 or 80 is left out of the URL.
        return port == 0 || port == 80 ? String.format("%s://%s/api/client/v2", scheme, domain) : String.format("%s://%s:%d/api/client/v2", scheme, domain, port);
    }

    public void releaseToken(final ResultHandler handler) {
        if (!this.isRegistered()) {
            notifyResult(handler, Result.NotReady);
            return;
        }

        httpClient.setConnectTimeout(connectTimeout);
        // Wipes headers set by earlier requests before the token header is added.
        httpClient.removeAllHeaders();
        // The old token is put into the header before it is cleared. isRegistered turns false and
        // refreshing stops at once, whatever the response.
        httpClient.addHeader("token", this.getToken());
        setToken("");
        stopRefresh();
        String encodedAddress;
        try {
            encodedAddress = URLEncoder.encode(address, "utf-8");
        } catch (UnsupportedEncodingException e) {
            encodedAddress = address;
        }
        String url = String.format("%s/registrations/%s/release_token", buildBaseUrl(), encodedAddress);

        applyCredentials(httpClient);
        httpClient.post(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject body) {
                try{
                    Result res;
                    String status = (String) body.get("status");
                    // Any status other than success is reported as Unknown, but the token was
                    // already cleared either way.
                    if (status.equals("success")) {
                        res = Result.Ok;
                    } else {
                        res = Result.Unknown;
                    }

                    Logger.info("Registration.releaseToken", "succeeded with " + res);
                    notifyResult(handler, res);
                }catch (JSONException e) {
                    Logger.error("Registration.releaseToken", "unknown error " + e);
                    notifyResult(handler, Result.Unknown);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject body) {
                Logger.error("Registration.releaseToken", "returned " + statusCode + " with body " + body + " exception " + error);
                notifyResult(handler, Result.Unknown);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String body, Throwable error) {
                Logger.error("Registration.releaseToken", "returned " + statusCode + " with body " + body + " exception " + error);
                notifyResult(handler, Result.Unknown);
            }
        });
    }

    /**
     * Synchronized because the refresh thread and the callers' threads both read and write the
     * token.
     */
    public String getToken() {
        synchronized (this) {
            return this.token;
        }
    }

    @Override
    public String getAddress() {
        return this.address;
    }

    @Override
    public String getUsername() {
        return this.username;
    }

    @Override
    public String getPassword() {
        return this.password;
    }

    @Override
    public String getScheme() {
        return this.scheme;
    }

    @Override
    public String getResourceType() {
        // A fixed path segment that EventSourceConnector puts between the base URL and the
        // address.
        return "registrations";
    }

    public void setToken(String token) {
        synchronized (this) {
            this.token = token;
        }
    }

    public boolean isRegistered() {
        // This only means a non-empty token is held; it says nothing about whether the server
        // still accepts it.
        return !this.getToken().isEmpty();
    }

    public boolean isRefreshing() {
        // Stays true after the loop has ended by itself, until stopRefresh clears the field.
        return this.refreshThread != null;
    }


    /**
     * The interrupt either wakes the sleep, which ends the loop, or sets the flag that the next
     * check sees. Clearing the field lets a later token start a new thread and makes a late
     * refresh response skip storeToken.
     */
    private void stopRefresh() {
        if (isRefreshing()) {
            refreshThread.interrupt();
            refreshThread = null;
        }
    }

    /**
     * Uses its own synchronous client, so refresh requests block this thread rather than the
     * registration's client. Looper.prepare lets the response handler be created here.
     */
    private void startRefreshThread(){
        refreshThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                final SyncHttpClient httpClient = new SyncHttpClient(false, 80, 443);
                httpClient.setConnectTimeout(connectTimeout);
                // expiresIn is read again on each pass, so a later token's expiry changes the
                // period. For example, expires 120 gives a sleep of 120 * 1000 / 4 = 30000 ms.
                while(expiresIn > 0) {
                    if (!Thread.interrupted()) {
                        try {
                            Thread.sleep((expiresIn * 1000) / 4);
                        } catch (InterruptedException e) {
                            break;
                        }
                    } else {
                        break;
                    }
                    applyCredentials(httpClient);
                    // The current token is read on each pass, because each successful refresh
                    // stores a new one.
                    httpClient.addHeader("token", getToken());
                    String url;
                    try {
                        url = URLEncoder.encode(address, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        url = address;
                    }
                    httpClient.post(String.format("%s/registrations/%s/refresh_token", buildBaseUrl(), url), new JsonHttpResponseHandler() {
                        // Synchronous mode runs the callbacks on this thread inside post, so the
                        // loop handles the response before it sleeps again.
                        public boolean getUseSynchronousMode() {
                            return true;
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject body) {
                            try {
                                    String status = (String) body.get("status");
                                    if (status.equals("success")) {
                                        JSONObject result = (JSONObject) body.get("result");
                                        // A refresh answered after releaseToken keeps no token.
                                        if (refreshThread == Thread.currentThread())
                                            storeToken(result);
                                        Logger.info("Registration.refreshToken", "succeeded");
                                    } else {
                                        Logger.error("Registration.refreshToken", "failed to refresh, resetting connection");
                                        // A failed refresh notifies the listener on the main
                                        // thread but keeps the loop running; the next pass tries
                                        // again with the same token.
                                        notifyConnectionReset();
                                    }
                            } catch (JSONException e) {
                                Logger.error("Registration.refreshToken", "unknown error " + e);
                                notifyConnectionReset();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject body) {
                            Logger.error("Registration.refreshToken", "returned " + statusCode + " with body " + body + " exception " + error);
                            notifyConnectionReset();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String body, Throwable error) {
                            Logger.error("Registration.refreshToken", "returned " + statusCode + " with body " + body + " exception " + error);
                            notifyConnectionReset();
                        }
                    });
                }
            }
        });
        refreshThread.start();
    }

    private void notifyConnectionReset() {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onConnectionReset();
                }
            });
        }
    }

    /**
     * Opens the stream with the token in the query string. This registration acts as the
     * connector's ConnectionInfo and receives its events through onEvent.
     */
    public void start(){
        this.eventSource = new EventSourceConnector(this);
        this.eventSource.connectWithToken();
    }
}
