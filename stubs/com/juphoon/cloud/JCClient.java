/*
 * Stand-in for com.juphoon.cloud.JCClient of the cloud RTC SDK: a user's login to the vendor's
 * cloud communication service. Here that service lives in this process: a logged-in client is kept
 * in a process-wide registry under its app key and user id, which is where JCCall finds the user it
 * calls. The callbacks arrive on the main looper, after the call that causes them has returned.
 */
package com.juphoon.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class JCClient {

    /** Logged out (or the login failed). */
    static final int STATE_IDLE = 1;
    /** login was called and its result is on the way. */
    static final int STATE_LOGINING = 2;
    /** Logged in: reachable by calls. */
    static final int STATE_LOGINED = 3;

    static final int REASON_NONE = 0;
    /** Logged out because another client logged in under the same user id. */
    static final int REASON_LOGIN_ELSEWHERE = 1;

    /** The logged-in clients by app key and user id. */
    private static final Map<String, JCClient> LOGGED_IN = Collections.synchronizedMap(new HashMap<String, JCClient>());

    /** The name shown to the users this client calls. */
    public String displayName;

    final Context context;
    final Handler handler = new Handler(Looper.getMainLooper());
    /** The JCCall created on this client; it receives the calls to this user. */
    JCCall call;
    int state = STATE_IDLE;
    String userId;
    private final String appKey;
    private final JCClientCallback callback;
    private final Map<String, String> config = new HashMap<>();

    private JCClient(Context context, String appKey, JCClientCallback callback) {
        this.context = context.getApplicationContext();
        this.appKey = appKey;
        this.callback = callback;
    }

    /**
     * Only clients created with the same app key can reach each other.
     *
     * @param createParam creation options; none are needed here and null is accepted
     */
    public static JCClient create(Context context, String appKey, JCClientCallback callback, Object createParam) {
        return new JCClient(context, appKey, callback);
    }

    public void setConfig(String key, String value) {
        config.put(key, value);
    }

    /** Returns the value last set for key, or null. */
    public String getConfig(String key) {
        return config.get(key);
    }

    /**
     * Starts logging in; onLogin and onClientStateChange tell the result. The service keeps no
     * accounts, so any password is accepted. A client already logged in under the same user id is
     * logged out.
     *
     * @return false when this client is not logged out or userId is empty
     */
    public boolean login(String userId, String password) {
        if (state != STATE_IDLE || TextUtils.isEmpty(userId)) {
            return false;
        }
        this.userId = userId;
        changeState(STATE_LOGINING);
        handler.post(() -> {
            JCClient previous = LOGGED_IN.put(key(userId), this);
            if (previous != null) {
                previous.leave(REASON_LOGIN_ELSEWHERE);
            }
            changeState(STATE_LOGINED);
            callback.onLogin(true, REASON_NONE);
        });
        return true;
    }

    /**
     * Logs out and ends this client's calls; onLogout and onClientStateChange follow.
     *
     * @return false when this client is not logged in
     */
    public boolean logout() {
        if (state != STATE_LOGINED) {
            return false;
        }
        leave(REASON_NONE);
        return true;
    }

    /** Returns the logged-in client of userId under this client's app key, or null. */
    JCClient find(String userId) {
        return LOGGED_IN.get(key(userId));
    }

    private String key(String userId) {
        return appKey + "/" + userId;
    }

    private void leave(int reason) {
        LOGGED_IN.remove(key(userId), this);
        if (call != null) {
            call.endAll();
        }
        handler.post(() -> callback.onLogout(reason));
        changeState(STATE_IDLE);
    }

    private void changeState(int newState) {
        int oldState = state;
        state = newState;
        handler.post(() -> callback.onClientStateChange(newState, oldState));
    }
}
