/*
 * Sends JSON requests to the portal server for sign-in, sign-out, registration, verification
 * codes, password changes and email binding. Each call formats an endpoint from a string resource
 * with url(), filling in the session token for calls made by a signed-in user. It builds an
 * optional body with json() and passes a success listener and the callback to send(), which queues
 * a Volley request. Login, logout, register and bindEmail pass the whole answer through
 * ApiCallbacks.jsonListener. The other calls use checkedListener, which tests the success flag
 * first.
 */
package com.torlatec.webrtcclient.login;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;

import org.json.JSONException;
import org.json.JSONObject;

/** Portal requests of the sign-in screens; answers are {success, msg, data}. */
public class ApiClient {

    private static final String TAG = "ApiClient";

    /**
     * Method 1 is Volley's POST; 0 is GET.
     */
    public static void login(String username, String password, ApiCallbacks.ApiCallback callback) {
        send(1, url(R.string.api_login), json("username", username, "password", password),
                ApiCallbacks.jsonListener(callback), callback, TAG);
    }

    public static void logout(ApiCallbacks.ApiCallback callback) {
        // token() reads the current user's info, so logout, changePassword and bindEmail assume a
        // signed-in user.
        send(1, url(R.string.api_logout, token()), null, ApiCallbacks.jsonListener(callback), callback, TAG);
    }

    /** onSuccess gets the new session. */
    public static void refreshToken(String token, ApiCallbacks.ApiCallback callback) {
        send(1, url(R.string.api_refresh_token, token), null, checkedListener(callback, "data"), callback, TAG);
    }

    public static void register(String phone, String password, String code, ApiCallbacks.ApiCallback callback) {
        send(1, url(R.string.api_register), json("phone", phone, "password", password, "code", code),
                ApiCallbacks.jsonListener(callback), callback, TAG);
    }

    /** The portal sends a code to the phone. */
    public static void verifyMobile(String phone, ApiCallbacks.ApiCallback callback) {
        send(1, url(R.string.api_verify_mobile), json("phone", phone), checkedListener(callback, null), callback, TAG);
    }

    /** onSuccess gets the message. */
    public static void getValidate(String email, ApiCallbacks.ApiCallback callback) {
        send(1, url(R.string.api_get_validate), json("email", email), checkedListener(callback, "msg"), callback, TAG);
    }

    /** account: the email or phone the code was sent to. */
    public static void resetPassword(String account, String code, String password, ApiCallbacks.ApiCallback callback) {
        send(1, url(R.string.api_reset_password), json("account", account, "code", code, "password", password),
                checkedListener(callback, "msg"), callback, TAG);
    }

    public static void changePassword(String oldPassword, String newPassword, ApiCallbacks.ApiCallback callback) {
        send(1, url(R.string.api_change_password, token()), json("oldPassword", oldPassword, "newPassword", newPassword),
                checkedListener(callback, "msg"), callback, TAG);
    }

    public static void bindEmail(String userId, String email, ApiCallbacks.ApiCallback callback) {
        send(1, url(R.string.api_bind_email, token()), json("userId", userId, "email", email),
                ApiCallbacks.jsonListener(callback), callback, TAG);
    }

    /**
     * Passes on a successful answer, or its value under key when key isn't null; a failure gives
     * onFailure(msg). A null callback drops the answer.
     */
    public static Response.Listener<JSONObject> checkedListener(final ApiCallbacks.ApiCallback callback, final String key) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (callback == null) {
                    return;
                }
                // optBoolean gives false when success is missing or not a boolean, so such an
                // answer counts as a failure; optString gives "" when msg is missing.
                if (response.optBoolean("success")) {
                    // opt returns null for a missing key, so onSuccess can receive null, for
                    // example when an answer has success true but no data.
                    callback.onSuccess(key == null ? response : response.opt(key));
                } else {
                    callback.onFailure(response.optString("msg"));
                }
            }
        };
    }

    /** A null body sends none. Failures reach callback through ApiCallbacks.errorListener. */
    public static void send(int method, String url, JSONObject body, Response.Listener<JSONObject> listener,
                            ApiCallbacks.ApiCallback callback, String tag) {
        JsonObjectRequest request = new JsonObjectRequest(method, url, body, listener, ApiCallbacks.errorListener(callback));
        request.setShouldCache(false);
        // 30000 ms timeout, 0 retries and a backoff multiplier of 1.0, so a timed-out request
        // fails once and is never resent.
        request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 0, 1.0F));
        // The tag marks which caller queued the request: TAG here, or the names ApiRequests
        // passes.
        request.setTag(tag);
        MyApplication.getInstance().getStatisticsAgent().add(request);
    }

    public static String url(int pathRes, Object... args) {
        // String.format fills the path's format specifiers from args in order and ignores extra
        // args. For example, a path with one %s and the argument "abc" becomes that path with abc
        // in its place.
        return String.format(MyApplication.getInstance().getPortalServerUrl(pathRes), args);
    }

    public static String token() {
        return MyApplication.getInstance().getUserInfo().getToken();
    }

    /** From name, value pairs. */
    public static JSONObject json(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            // Pairs are read two at a time: even index is the name, cast to String, and odd index
            // is the value, so callers must pass an even count. A null value puts no key, since
            // JSONObject.put removes the mapping for null. On JSONException the object keeps the
            // pairs already put.
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
}
