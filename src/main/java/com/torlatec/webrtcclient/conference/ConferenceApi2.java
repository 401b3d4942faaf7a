/*
 * Builds and sends the conference-control requests: muting, calling, hanging up, removing,
 * inviting and notifying members, and choosing the speaker, host and screen mode. Each public
 * method reads the session token from MyApplication, fills a portal URL template with it, calls
 * ApiHelper.prepareRequest and logs the URL with the token masked. It then hands a Volley request
 * with fixed JSON headers and a retry policy to the object returned by getStatisticsAgent. Replies
 * go through two shared factories. toResultListener turns a JSON reply into onSuccess or onFailure
 * by its "success" flag, and toStringListener turns an error into onFailure with the raw body.
 * When the callback is null, both drop the outcome.
 */
package com.torlatec.webrtcclient.conference;

import android.util.Log;

import com.torlatec.webrtcclient.commonutils.LogUtils;
import com.torlatec.webrtcclient.ApiHelper;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.commonutils.JsonArrayRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method is static and builds a fresh request on each call. The only setup needed is that
 * getUserInfo returns a non-null user, because getToken is called on it directly.
 */
public class ConferenceApi2 {

    // Passes the body of a failed response to the callback as a string.
    private static com.android.volley.Response.ErrorListener toStringListener(final ApiCallbacks.ApiCallback callback) {
        // A new listener is created per request and captures only that request's callback.
        return new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError volleyError) {
                // Stays empty when volleyError.networkResponse is null or its b bytes are null, so onFailure can
                // receive an empty string.
                String errorStr = "";
                com.android.volley.NetworkResponse response = volleyError.networkResponse;
                if (response != null && response.data != null) {
                    try {
                        // The raw body bytes are decoded as UTF-8. Java requires every runtime to
                        // support UTF-8, so the catch is not expected to run; if it did, errorStr
                        // would stay empty.
                        errorStr = new String(response.data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // With a null callback the error is discarded without any report.
                if (callback != null) {
                    callback.onFailure(errorStr);
                }
            }
        };
    }

    // Reports the result object on success, otherwise the server's "msg" text.
    private static com.android.volley.Response.Listener toResultListener(final ApiCallbacks.ApiCallback callback) {
        // The declared return type is the raw Listener, so the same factory plugs into both
        // JsonObjectRequest and the JsonArrayRequest used below. The reply itself is always
        // handled as a JSONObject.
        return new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // If "success" is missing or not a boolean, getBoolean throws, and the catch
                    // below logs it and passes the exception text to onFailure.
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        if (callback != null) {
                            // The whole reply is passed on, including "success" and every other
                            // field, and callers pick out what they need.
                            callback.onSuccess(jsonObject);
                        }
                    } else {
                        if (callback != null) {
                            // "msg" is read only when a callback exists. A failed response without
                            // "msg" also ends in the catch.
                            String msg = jsonObject.getString("msg");
                            callback.onFailure(msg);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        // e.toString() puts the exception class name before the message, for
                        // example "org.json.JSONException: No value for success".
                        callback.onFailure(e.toString());
                    }
                }
            }
        };
    }


    /**
     * Posts the caller's JSON array unchanged to the mute-audio member endpoint, so the shape of
     * each entry is left entirely to the caller.
     */
    public static void apiSwitchAudio(String conferenceId, JSONArray parameterArray,
                                               final ApiCallbacks.ApiCallback callback) {
        MyApplication myApplication = MyApplication.getInstance();
        String sessionKey = myApplication.getUserInfo().getToken();
        // Arguments are substituted by position, so the string resource must take the conference
        // id first and the token second.
        String apiUrl = String.format(myApplication.getPortalServerUrl(R.string.api_mcmember_muteaudio),
                conferenceId,
                sessionKey);
        ApiHelper.prepareRequest();
        // Only the masked URL is logged; logging apiUrl directly would write the token to logcat.
        Log.d("apiSwitchAudio url ", maskSessionKey(apiUrl, sessionKey));

        // Method 1 is Volley's POST constant. The body is a JSON array, while the reply is read as
        // a JSON object by toResultListener.
        JsonArrayRequest inviteRequest = new JsonArrayRequest(1, apiUrl, parameterArray,
                toResultListener(callback),
                toStringListener(callback)) {
            @Override
            public Map<String, String> getHeaders() {
                // A new header map is built on every call, and the JSON Content-Type with UTF-8
                // matches the serialized body.
                Map<String, String> headers = new HashMap<>();
                headers.put("Charset", "utf-8");
                headers.put("Accept-Charset", "utf-8");
                headers.put("Accept", "application/json");
                headers.put("Content-Type",
                        "application/json; charset=UTF-8");
                return headers;
            }
        };
        // The policy is a 30 s timeout, one retry and a multiplier of 1.0. Volley grows the
        // timeout by timeout × multiplier on each retry, so the second attempt waits 30000 + 30000
        // = 60000 ms. Because a timed-out POST is resent, the server may receive it twice.
        inviteRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                30000, 1,
                1.0F));
        // The tag is set on whatever add returns and labels the request by operation name.
        myApplication.getStatisticsAgent().add(inviteRequest)
                .setTag((Object) "apiSwitchAudio");

    }


    /**
     * Posts {"mute": !isOnOff} for the whole conference. With isOnOff true it sends "mute": false,
     * and with isOnOff false it sends "mute": true.
     */
    public static void apiSwitchMuteAll(String conferenceId, boolean isOnOff,
                               final ApiCallbacks.ApiCallback callback) {
        MyApplication myApplication = MyApplication.getInstance();
        String sessionKey = myApplication.getUserInfo().getToken();
        String apiUrl = String.format(myApplication.getPortalServerUrl(R.string.api_mc_muteall),
                conferenceId,
                sessionKey);
        ApiHelper.prepareRequest();
        Log.d("apiSwitchMuteAll url ", maskSessionKey(apiUrl, sessionKey));

        JSONObject parameterObject = new JSONObject();
        // Putting a boolean under a non-null key does not throw. If it ever did, the request would
        // still go out with an empty object.
        try {
            parameterObject.put("mute", !isOnOff);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Unlike the member calls, this one sends a JSON object through Volley's own
        // JsonObjectRequest.
        com.android.volley.toolbox.JsonObjectRequest inviteRequest = new com.android.volley.toolbox.JsonObjectRequest(1, apiUrl, parameterObject,
                toResultListener(callback),
                toStringListener(callback)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Charset", "utf-8");
                headers.put("Accept-Charset", "utf-8");
                headers.put("Accept", "application/json");
                headers.put("Content-Type",
                        "application/json; charset=UTF-8");
                return headers;
            }
        };
        inviteRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                30000, 1,
                1.0F));
        myApplication.getStatisticsAgent().add(inviteRequest)
                .setTag((Object) "apiSwitchMuteAll");
    }

    /**
     * Posts [{"address": callId}] for one member to the hang-up endpoint. conferenceMember must be
     * non-null, because getCallId is read before any request is built.
     */
    public static void apiHangupTerminal(String conferenceId, ConferenceMember conferenceMember,
                                          final ApiCallbacks.ApiCallback callback) {
        MyApplication myApplication = MyApplication.getInstance();
        String sessionKey = myApplication.getUserInfo().getToken();
        String apiUrl = String.format(myApplication.getPortalServerUrl(R.string.api_mcmember_hangup),
                conferenceId,
                sessionKey);
        ApiHelper.prepareRequest();
        Log.d("apiHangupTerminal url ", maskSessionKey(apiUrl, sessionKey));

        JSONArray parameterArray = new JSONArray();
        JSONObject objectJSON = new JSONObject();
        try {
            objectJSON.put("address", conferenceMember.getCallId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body is a one-element array, the same array-of-members shape that apiSwitchAudio and
        // apiInviteTerminal accept from callers.
        parameterArray.put(objectJSON);

        JsonArrayRequest inviteRequest = new JsonArrayRequest(1, apiUrl, parameterArray,
                toResultListener(callback),
                toStringListener(callback)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Charset", "utf-8");
                headers.put("Accept-Charset", "utf-8");
                headers.put("Accept", "application/json");
                headers.put("Content-Type",
                        "application/json; charset=UTF-8");
                return headers;
            }
        };
        inviteRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                30000, 1,
                1.0F));
        myApplication.getStatisticsAgent().add(inviteRequest)
                .setTag((Object) "hangupTerminalRequest");
    }

    /**
     * Has the same flow as apiHangupTerminal, but the entry also carries the member's guest flag
     * unchanged. A guest, for example, is sent as {"address": id, "guest": true}.
     */
    public static void apiCallTerminal(String conferenceId, ConferenceMember conferenceMember, final
    ApiCallbacks.ApiCallback callback) {
        MyApplication myApplication = MyApplication.getInstance();
        String sessionKey = myApplication.getUserInfo().getToken();
        String apiUrl = String.format(myApplication.getPortalServerUrl(R.string.api_mcmember_call),
                conferenceId,
                sessionKey);
        ApiHelper.prepareRequest();
        Log.d("apiCallTerminal url ", maskSessionKey(apiUrl, sessionKey));

        JSONArray parameterArray = new JSONArray();
        JSONObject objectJSON = new JSONObject();
        try {
            objectJSON.put("address", conferenceMember.getCallId());
            objectJSON.put("guest", conferenceMember.isGuest());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        parameterArray.put(objectJSON);

        JsonArrayRequest inviteRequest = new JsonArrayRequest(1, apiUrl, parameterArray,
                toResultListener(callback),
                toStringListener(callback)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Charset", "utf-8");
                headers.put("Accept-Charset", "utf-8");
                headers.put("Accept", "application/json");
                headers.put("Content-Type",
                        "application/json; charset=UTF-8");
                return headers;
            }
        };
        inviteRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                30000, 1,
                1.0F));

        myApplication.getStatisticsAgent().add(inviteRequest)
                .setTag((Object) "callTerminalRequest");
    }


    /**
     * Removes one member. The member's call id goes into the URL as the second of three positional
     * arguments, after the conference id and before the token.
     */
    public static void apiDeleteTerminal(String conferenceId, ConferenceMember conferenceMember,
                                           final ApiCallbacks.ApiCallback callback) {
        MyApplication myApplication = MyApplication.getInstance();
        String sessionKey = myApplication.getUserInfo().getToken();
        String destAddress = conferenceMember.getCallId();
        String apiUrl = String.format(myApplication.getPortalServerUrl(R.string.api_mcmember_deleteterminal),
                conferenceId, destAddress,
                sessionKey);
        ApiHelper.prepareRequest();
        Log.d("apiDeleteTerminal url ", maskSessionKey(apiUrl, sessionKey));

        // With a null request object, Volley's JsonObjectRequest sends no body, although the
        // Content-Type header still says JSON.
        com.android.volley.toolbox.JsonObjectRequest followRequest = new com.android.volley.toolbox.JsonObjectRequest(1, apiUrl, null,
                toResultListener(callback),
                toStringListener(callback)) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Charset", "utf-8");
                headers.put("Accept-Charset", "utf-8");
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json; charset=UTF-8");
                return headers;
            }
        };
        followRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                30000, 1,
                1.0F));
        myApplication.getStatisticsAgent().add(followRequest)
                .setTag((Object) "deleteTerminalRequest");
    }


    /**
     * Makes one member the speaker with a bodiless PUT (Volley method 2). The member's call id is
     * the second URL argument.
     */
    public static void apiSetSpeaker(String conferenceId, ConferenceMember conferenceMember,
                                          final ApiCallbacks.ApiCallback callback) {
        MyApplication myApplication = MyApplication.getInstance();
        String sessionKey = myApplication.getUserInfo().getToken();
        String destAddress = conferenceMember.getCallId();
        String apiUrl = String.format(myApplication.getPortalServerUrl(R.string.api_mcmember_setaspeaker),
                conferenceId, destAddress, sessionKey);
        ApiHelper.prepareRequest();
        Log.d("apiSetSpeaker url ", maskSessionKey(apiUrl, sessionKey));

        com.android.volley.toolbox.JsonObjectRequest followRequest = new com.android.volley.toolbox.JsonObjectRequest(2, apiUrl, null,
                toResultListener(callback),
                toStringListener(callback)) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Charset", "utf-8");
                headers.put("Accept-Charset", "utf-8");
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json; charset=UTF-8");
                return headers;
            }
        };
        // With zero retries, a timeout after 30 s goes straight to onFailure and the PUT is not
        // resent.
        followRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                30000, 0,
                1.0F));
        myApplication.getStatisticsAgent().add(followRequest)
                .setTag((Object) "setSpeakerRequest");
    }


    /**
     * Clears the speaker with a bodiless PUT that needs only the conference id and the token.
     * Unlike apiSetSpeaker, it allows one retry.
     */
    public static void apiCancelSpeaker(String conferenceId, final ApiCallbacks.ApiCallback callback) {
        MyApplication myApplication = MyApplication.getInstance();
        String sessionKey = myApplication.getUserInfo().getToken();
        String apiUrl = String.format(myApplication.getPortalServerUrl(R.string.api_mcmember_cancelspeaker),
                conferenceId, sessionKey);
        ApiHelper.prepareRequest();
        Log.d("apiCancelSpeaker url ", maskSessionKey(apiUrl, sessionKey));

        com.android.volley.toolbox.JsonObjectRequest followRequest = new com.android.volley.toolbox.JsonObjectRequest(2, apiUrl, null,
                toResultListener(callback),
                toStringListener(callback)) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Charset", "utf-8");
                headers.put("Accept-Charset", "utf-8");
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json; charset=UTF-8");
                return headers;
            }
        };
        followRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                30000, 1,
                1.0F));
        myApplication.getStatisticsAgent().add(followRequest)
                .setTag((Object) "cancelSpeakerRequest");
    }

    /**
     * Wraps the caller's user array as {"users": [...], "mail": true, "sms": true, "webChat":
     * true}, so all three channel flags are always on. parameterArray must be non-null: its
     * toString() runs inside the try, and a NullPointerException is not caught there.
     */
    public static void apiNoticeTerminal(String conferenceId, JSONArray parameterArray,
                                               final ApiCallbacks.ApiCallback callback) {
        MyApplication myApplication = MyApplication.getInstance();
        String sessionKey = myApplication.getUserInfo().getToken();
        String apiUrl = String.format(myApplication.getPortalServerUrl(R.string.api_mcmember_notice),
                conferenceId,
                sessionKey);
        ApiHelper.prepareRequest();
        Log.d("apiNoticeTerminal url ", maskSessionKey(apiUrl, sessionKey));

        JSONObject parameterObject = new JSONObject();
        try {
            parameterObject.put("users", parameterArray);
            parameterObject.put("mail", true);
            parameterObject.put("sms", true);
            parameterObject.put("webChat", true);
            // The full user list and the assembled body are both written at debug level through
            // LogUtils.
            LogUtils.logDebug("users", parameterArray.toString());
            LogUtils.logDebug("users", parameterObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }


        com.android.volley.toolbox.JsonObjectRequest inviteRequest = new com.android.volley.toolbox.JsonObjectRequest(1, apiUrl, parameterObject,
                toResultListener(callback),
                toStringListener(callback)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Charset", "utf-8");
                headers.put("Accept-Charset", "utf-8");
                headers.put("Accept", "application/json");
                headers.put("Content-Type",
                        "application/json; charset=UTF-8");
                return headers;
            }
        };
        inviteRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                30000, 1,
                1.0F));
        // This tag, "inviteRequset", is also used by apiInviteTerminal, so the two operations
        // cannot be told apart by tag.
        myApplication.getStatisticsAgent().add(inviteRequest)
                .setTag((Object) "inviteRequset");

    }


    /**
     * Posts the caller's member array unchanged to the invite endpoint; the flow matches
     * apiSwitchAudio with a different URL template.
     */
    public static void apiInviteTerminal(String conferenceId, JSONArray parameterArray,
                                              final ApiCallbacks.ApiCallback callback) {
        MyApplication myApplication = MyApplication.getInstance();
        String sessionKey = myApplication.getUserInfo().getToken();
        String apiUrl = String.format(myApplication.getPortalServerUrl(R.string.api_mcmember_invite),
                conferenceId,
                sessionKey);
        ApiHelper.prepareRequest();
        Log.d("apiInviteTerminal url ", maskSessionKey(apiUrl, sessionKey));

        JsonArrayRequest inviteRequest = new JsonArrayRequest(1, apiUrl, parameterArray,
                toResultListener(callback),
                toStringListener(callback)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Charset", "utf-8");
                headers.put("Accept-Charset", "utf-8");
                headers.put("Accept", "application/json");
                headers.put("Content-Type",
                        "application/json; charset=UTF-8");
                return headers;
            }
        };
        inviteRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                30000, 1,
                1.0F));
        myApplication.getStatisticsAgent().add(inviteRequest)
                .setTag((Object) "inviteRequset");
    }

    /**
     * Here the second argument is a plain string rather than a ConferenceMember. It is formatted
     * into the URL between the conference id and the token, and the POST has no body.
     */
    public static void apiScreenMode(String conferenceId, String conferenceMember,
                                           final ApiCallbacks.ApiCallback callback) {
        MyApplication myApplication = MyApplication.getInstance();
        String sessionKey = myApplication.getUserInfo().getToken();
        String apiUrl = String.format(myApplication.getPortalServerUrl(R.string.api_screenmode),
                conferenceId, conferenceMember,
                sessionKey);
        ApiHelper.prepareRequest();
        Log.d("apiScreenMode url ", maskSessionKey(apiUrl, sessionKey));

        com.android.volley.toolbox.JsonObjectRequest followRequest = new com.android.volley.toolbox.JsonObjectRequest(1, apiUrl, null,
                toResultListener(callback),
                toStringListener(callback)) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Charset", "utf-8");
                headers.put("Accept-Charset", "utf-8");
                // Accept also names UTF-8 here, unlike the plain "application/json" used by the
                // other methods.
                headers.put("Accept", "application/json; charset=UTF-8");
                headers.put("Content-Type", "application/json; charset=UTF-8");
                return headers;
            }
        };
        // No retry is allowed, as in apiSetSpeaker and apiSetAsHost.
        followRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                30000, 0,
                1.0F));
        myApplication.getStatisticsAgent().add(followRequest)
                .setTag((Object) "apiScreenMode");
    }

    /**
     * Posts {"participants": [{"address": callId, "guest": !isGuest()}]} to the set-as-host
     * endpoint; only the conference id and the token go into the URL.
     */
    public static void apiSetAsHost(String conferenceId, ConferenceMember conferenceMember,
                                          final ApiCallbacks.ApiCallback callback) {
        MyApplication myApplication = MyApplication.getInstance();
        String sessionKey = myApplication.getUserInfo().getToken();
        String destAddress = conferenceMember.getCallId();
        String apiUrl = String.format(myApplication.getPortalServerUrl(R.string.api_mcmember_setashost),
                conferenceId,
                sessionKey);
        ApiHelper.prepareRequest();
        Log.d("setAsHostRequest url ", maskSessionKey(apiUrl, sessionKey));

        JSONArray parameterArray = new JSONArray();
        JSONObject objectJSON = new JSONObject();
        try {
            objectJSON.put("address", conferenceMember.getCallId());
            // "guest" is the opposite of isGuest(): the request toggles the member's role, so a
            // guest is sent with "guest": false.
            objectJSON.put("guest", !conferenceMember.isGuest());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        parameterArray.put(objectJSON);

        // The member array is nested under "participants", whereas hang-up and call send the bare
        // array.
        JSONObject parameterObject = new JSONObject();
        try {
            parameterObject.put("participants", parameterArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body, including the member's address, is written to the log at info level.
        Log.i("setAsHostRequest", parameterObject.toString());

        com.android.volley.toolbox.JsonObjectRequest followRequest = new com.android.volley.toolbox.JsonObjectRequest(1, apiUrl, parameterObject,
                toResultListener(callback),
                toStringListener(callback)) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Charset", "utf-8");
                headers.put("Accept-Charset", "utf-8");
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json; charset=UTF-8");
                return headers;
            }
        };
        followRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                30000, 0,
                1.0F));
        myApplication.getStatisticsAgent().add(followRequest)
                .setTag((Object) "setHostRequest");
    }

    // Hides the session key when a request URL is written to the log.
    private static String maskSessionKey(String url, String sessionKey) {
        // An empty key has to be skipped, because String.replace with an empty target inserts the
        // replacement between every character: "ab".replace("", "***") gives "***a***b***".
        if (sessionKey == null || sessionKey.isEmpty()) {
            return url;
        }
        // Every occurrence is replaced, so a token that appears more than once in the URL is
        // hidden each time.
        return url.replace(sessionKey, "***");
    }
}
