/*
 * Builds the request bodies for three meeting-room terminal calls and sends each through one
 * private post helper. Each public method differs only in its JSON body, the resource id of its
 * URL template, the answer key handed to onSuccess and the tag used for logging and cancelling.
 * post reads the signed-in user's token from the application singleton, puts it into both the URL
 * and a header, and queues a single-attempt, uncached POST.
 */
package com.torlatec.webrtcclient.conference;

import android.util.Log;

import com.torlatec.webrtcclient.ApiHelper;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.login.ApiClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meeting-room terminals. Each sends a JSON POST with the token in the URL and "token" header;
 * onSuccess only on "success": true, else onFailure gets "msg" or the error body.
 */
public class ConferenceApi {

    /** 10 rows per page, from page 1; data is {"total": int, "rows": [{"name", "account"}]}. */
    public static void fetchTerminalList(int page, final ApiCallbacks.ApiCallback callback) {
        JSONObject json = new JSONObject();
        try {
            // The page number is sent as given; the page size of 10 is fixed here, so a caller
            // computes the page count from "total" with 10 per page.
            json.put("page", page);
            json.put("rows", 10);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The "data" key makes onSuccess receive the object holding the total and the rows, not
        // the whole answer.
        post(R.string.api_room_terminals, json, "data", callback, "apiFetchTerminalList");
    }

    /** peer: the name or address the user typed. onSuccess gets "msg". */
    public static void callPeer(String roomAccount, String peer, final ApiCallbacks.ApiCallback callback) {
        // Android's org.json put removes the mapping when the value is null, so a null account or
        // peer leaves that key out of the body.
        JSONObject json = new JSONObject();
        try {
            json.put("account", roomAccount);
            json.put("peer", peer);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post(R.string.api_room_call, json, "msg", callback, "apiCallPeer");
    }

    /** onSuccess gets "msg". */
    public static void hangUp(String roomId, final ApiCallbacks.ApiCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", roomId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post(R.string.api_room_hangup, json, "msg", callback, "apiRoomHangUp");
    }

    private static void post(int urlId, JSONObject body, final String resultKey,
                             final ApiCallbacks.ApiCallback callback, String tag) {
        MyApplication application = MyApplication.getInstance();
        // The token is read once and kept final so that the anonymous request's getHeaders sends
        // the same value that went into the URL.
        final String token = application.getUserInfo().getToken();
        // String.format puts the token into the template's first %s; a template with no
        // placeholder comes back unchanged, leaving the token only in the header.
        String url = String.format(application.getPortalServerUrl(urlId), token);
        ApiHelper.prepareRequest();
        Log.d(tag, url + " " + body.toString());

        // Method 1 is Volley's Request.Method.POST.
        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(1, url, body,
                ApiClient.checkedListener(callback, resultKey), ApiCallbacks.errorListener(callback)) {
            // Replaces Volley's default header map with one that holds only the token.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("token", token);
                return headers;
            }
        };
        request.setShouldCache(false);
        // A 30-second timeout with 0 retries gives exactly one attempt; the 1.0 backoff multiplier
        // has no effect without retries.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                30 * 1000, 0,
                1.0F));
        // The per-method tag, for example "apiCallPeer", lets cancelAll on the same queue drop
        // just that kind of call.
        application.getStatisticsAgent().add(request).setTag((Object) tag);
    }
}
