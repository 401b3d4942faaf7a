/* Stand-in for the cloud RTC SDK's JCClient; callbacks arrive on the main looper after the call returns. */
package com.juphoon.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class JCClient {

    static final int STATE_IDLE = 1;
    static final int STATE_LOGINING = 2;
    static final int STATE_LOGINED = 3;

    static final int REASON_NONE = 0;
    static final int REASON_LOGIN_ELSEWHERE = 1;

    /** Keyed by app key and user id. */
    private static final Map<String, JCClient> LOGGED_IN = Collections.synchronizedMap(new HashMap<String, JCClient>());

    public String displayName;

    final Context context;
    final Handler handler = new Handler(Looper.getMainLooper());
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

    /** Only clients with the same app key reach each other; createParam may be null. */
    public static JCClient create(Context context, String appKey, JCClientCallback callback, Object createParam) {
        return new JCClient(context, appKey, callback);
    }

    public void setConfig(String key, String value) {
        config.put(key, value);
    }

    public String getConfig(String key) {
        return config.get(key);
    }

    /** Any password is accepted; a client already logged in under the same user id is logged out. */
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

    /** Also ends this client's calls. */
    public boolean logout() {
        if (state != STATE_LOGINED) {
            return false;
        }
        leave(REASON_NONE);
        return true;
    }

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
