/*
 * Wraps each meeting-portal HTTP call in a Volley JsonObjectRequest and queues it on the queue
 * returned by getStatisticsAgent(). Each call builds its URL by formatting ids, and for most calls
 * the user token, into a string resource read through getPortalServerUrl, then calls
 * ApiHelper.prepareRequest. It sets a 30-second timeout and tags the request so that
 * addRequestTags can cancel it. Results reach the caller's ApiCallback through the shared
 * jsonSuccessListener and errorListener. queryConference and getConferenceUuid are the exceptions:
 * they check the response's success flag themselves.
 */
package com.torlatec.webrtcclient.conference;

import android.util.Log;

import com.torlatec.webrtcclient.ApiHelper;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MeetingApi {

    /**
     * Cancels every request still queued or in flight under each listed tag. A new request method
     * must add its tag here to be cancellable this way.
     */
    public static void addRequestTags() {
        MyApplication instance = MyApplication.getInstance();

        instance.getStatisticsAgent().cancelAll("apiGetGoingMeetings");
        instance.getStatisticsAgent().cancelAll("apiGetReadyMeetings");
        instance.getStatisticsAgent().cancelAll("apiGetHistoryMeetings");

        instance.getStatisticsAgent().cancelAll("apiCreateMeeting");
        instance.getStatisticsAgent().cancelAll("apiGetFreeVmr");
        instance.getStatisticsAgent().cancelAll("apiCancelMeeting");
        instance.getStatisticsAgent().cancelAll("apiEditMeeting");
        instance.getStatisticsAgent().cancelAll("apiJoinMeeting");
        instance.getStatisticsAgent().cancelAll("apiStartOrEndMeeting");
        instance.getStatisticsAgent().cancelAll("apiQueryMeetList");
        instance.getStatisticsAgent().cancelAll("apiQueryMeetById");

        instance.getStatisticsAgent().cancelAll("apiQueryMeetStatusById");
        instance.getStatisticsAgent().cancelAll("apiExtendConfTime");
        instance.getStatisticsAgent().cancelAll("apiReadMeeting");
        instance.getStatisticsAgent().cancelAll("apiGetConferenceUuid");

        instance.getStatisticsAgent().cancelAll("apiSwitchLock");
        instance.getStatisticsAgent().cancelAll("apiQueryVideoListByFileKey");
        instance.getStatisticsAgent().cancelAll("apiQueryRecordFile");
        instance.getStatisticsAgent().cancelAll("queryConferenceRequest");
    }

    public static void getGoingMeetings(final ApiCallbacks.ApiCallback callback) {
        final MyApplication application = MyApplication.getInstance();
        final String token = application.getUserInfo().getToken();

        // The format needs exactly one placeholder, filled with the token; the same token also
        // goes in the header below.
        String url = String.format(application.getPortalServerUrl(R.string.api_goingmeeting), token);
        Log.d("url", url);
        ApiHelper.prepareRequest();

        // Method 0 is Volley's GET, and the null body means nothing is posted.
        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(0, url, null,
                jsonSuccessListener(callback), errorListener(callback)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("token", token);
                return headers;
            }
        };
        // Caching is off so every list fetch reaches the server instead of returning a stored
        // Volley response; the other calls keep Volley's default.
        request.setShouldCache(false);
        // 30000 ms timeout, 0 retries and backoff 1.0: one attempt, which fails after 30 seconds
        // without an answer.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                30 * 1000, 0,
                1.0F));
        // add returns the same request, so the tag is set on the queued request and is the key
        // addRequestTags cancels by.
        application.getStatisticsAgent().add(request).setTag((Object) "apiGetGoingMeetings");
    }

    /**
     * Same shape as getGoingMeetings; only the URL resource and the tag differ.
     */
    public static void getReadyMeetings(final ApiCallbacks.ApiCallback callback) {
        final MyApplication application = MyApplication.getInstance();
        final String token = application.getUserInfo().getToken();

        String url = String.format(application.getPortalServerUrl(R.string.api_readymeeting), token);
        ApiHelper.prepareRequest();

        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(0, url, null,
                jsonSuccessListener(callback), errorListener(callback)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("token", token);
                return headers;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                30 * 1000, 0,
                1.0F));
        application.getStatisticsAgent().add(request).setTag((Object) "apiGetReadyMeetings");
    }

    /**
     * Posts one page of history with the row count fixed at 10; page is sent exactly as given.
     */
    public static void getHistoryMeetings(int page, final ApiCallbacks.ApiCallback callback) {
        final MyApplication application = MyApplication.getInstance();
        final String token = application.getUserInfo().getToken();

        String url = String.format(application.getPortalServerUrl(R.string.api_historymeeting), token);
        ApiHelper.prepareRequest();
        JSONObject json = new JSONObject();

        // put with an int value and a non-null key does not fail here, so the catch only logs.
        try {
            json.put("rows", 10);
            json.put("page", page);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("apiGetHistoryMeetings Json", json.toString());
        Log.d("apiGetHistoryMeetings url", url);

        // Method 1 is POST, with the page JSON as the body.
        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(1, url, json,
                jsonSuccessListener(callback), errorListener(callback)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("token", token);
                return headers;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                30 * 1000, 0,
                1.0F));
        application.getStatisticsAgent().add(request).setTag((Object) "apiGetHistoryMeetings");
    }

    public static void createMeeting(JSONObject requestJson, ApiCallbacks.ApiCallback callback) {
        final MyApplication application = MyApplication.getInstance();
        final String token = application.getUserInfo().getToken();

        // The caller builds the whole meeting body; it is logged and posted unchanged.
        String url = String.format(application.getPortalServerUrl(R.string.api_createmeeting), token);
        ApiHelper.prepareRequest();
        Log.d("apiCreateMeeting url", url);
        Log.d("apiCreateMeetingJson", requestJson.toString());

        // There is no getHeaders() override here, so no token header is sent and the token travels only in
        // the URL.
        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(1, url, requestJson,
                jsonSuccessListener(callback), errorListener(callback));
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                30 * 1000, 0,
                1.0F));
        application.getStatisticsAgent().add(request).setTag((Object) "apiCreateMeeting");
    }

    /**
     * Posts to the same URL resource as createMeeting. The only differences are the token header
     * and its own tag, so an edit differs from a create only by what requestJson contains.
     */
    public static void editMeeting(JSONObject requestJson, ApiCallbacks.ApiCallback callback) {
        final MyApplication application = MyApplication.getInstance();
        final String token = application.getUserInfo().getToken();

        String url = String.format(application.getPortalServerUrl(R.string.api_createmeeting), token);
        ApiHelper.prepareRequest();

        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(1, url, requestJson,
                jsonSuccessListener(callback), errorListener(callback)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("token", token);
                return headers;
            }
        };
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                30 * 1000, 0,
                1.0F));
        application.getStatisticsAgent().add(request).setTag((Object) "apiEditMeeting");
    }


    public static void cancelMeeting(String meetingUuid, ApiCallbacks.ApiCallback callback) {
        final MyApplication application = MyApplication.getInstance();
        final String token = application.getUserInfo().getToken();

        // Formats meetingUuid and then token, so the resource needs two placeholders in that
        // order; method 3 is Volley's DELETE, with no body.
        String url = String.format(application.getPortalServerUrl(R.string.api_cancel_meeting), meetingUuid, token);
        ApiHelper.prepareRequest();

        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(3, url, null,
                jsonSuccessListener(callback), errorListener(callback)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("token", token);
                return headers;
            }
        };
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                30 * 1000, 0,
                1.0F));
        application.getStatisticsAgent().add(request).setTag((Object) "apiCancelMeeting");
    }

    public static void queryConference(final String conferenceId, final ApiCallbacks.ApiCallback callback) {
        MyApplication application = MyApplication.getInstance();
        // queryType is fixed at "2"; the URL takes conferenceId, type and token in that order.
        String queryType = "2";
        String token = application.getUserInfo().getToken();
        String url = String.format(application.getPortalServerUrl(R.string.api_queryconference), conferenceId, queryType, token);
        ApiHelper.prepareRequest();
        Log.d("apiQueryConference", url);

        // This checks the body's success flag. If it is true, the whole response is forwarded. If
        // it is false, the msg text is forwarded. A missing or non-boolean success, or a missing
        // msg, reaches onFailure as the exception text. With a null callback, the result is only
        // logged.
        com.android.volley.Response.Listener<JSONObject> listener = new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("apiQueryConference response ", response.toString());
                try {
                    boolean success = response.getBoolean("success");
                    if (success) {
                        if (callback != null) {
                            callback.onSuccess(response);
                        }
                    } else {
                        if (callback != null) {
                            String errorMsg = response.getString("msg");
                            callback.onFailure(errorMsg);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onFailure(e.toString());
                    }
                }
            }
        };

        // No token header is sent, so the token travels only in the URL; the headers set UTF-8
        // charset and a JSON content type.
        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(0, url, null, listener, errorListener(callback)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Charset", "utf-8");
                headers.put("Accept-Charset", "utf-8");
                headers.put("Content-Type", "application/json; charset=UTF-8");
                return headers;
            }
        };
        // One retry. With backoff 1.0 the second attempt waits 30000 + 30000*1.0 = 60000 ms, so an
        // unresponsive server reaches errorListener after about 90 seconds.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                30 * 1000, 1,
                1.0F));
        application.getStatisticsAgent().add(request).setTag((Object) "queryConferenceRequest");
    }

    /**
     * Uses no user token: the URL is built from mid and cid only. The response is screened for
     * success the same way as in queryConference.
     */
    public static void getConferenceUuid(String mid, String cid, final ApiCallbacks.ApiCallback callback) {
        MyApplication application = MyApplication.getInstance();

        String url = String.format(application.getPortalServerUrl(R.string.api_getconferenceuuid), mid, cid);
        ApiHelper.prepareRequest();
        Log.d("apiGetConferenceUuid", url);

        com.android.volley.Response.Listener<JSONObject> listener = new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("apiGetConferenceUuid response ", response.toString());
                try {
                    boolean success = response.getBoolean("success");
                    if (success) {
                        if (callback != null) {
                            callback.onSuccess(response);
                        }
                    } else {
                        if (callback != null) {
                            String errorMsg = response.getString("msg");
                            callback.onFailure(errorMsg);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onFailure(e.toString());
                    }
                }
            }
        };

        // Same charset headers and the same single-retry policy as queryConference.
        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(0, url, null, listener, errorListener(callback)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Charset", "utf-8");
                headers.put("Accept-Charset", "utf-8");
                headers.put("Content-Type", "application/json; charset=UTF-8");
                return headers;
            }
        };
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                30 * 1000, 1,
                1.0F));
        application.getStatisticsAgent().add(request).setTag((Object) "apiGetConferenceUuid");
    }

    public static void readMeeting(String uuid, final ApiCallbacks.ApiCallback callback) {
        final MyApplication application = MyApplication.getInstance();
        final String token = application.getUserInfo().getToken();

        // uuid and then token fill the URL, and the token is also sent as a header. The raw
        // response goes to the callback without a success check.
        String url = String.format(application.getPortalServerUrl(R.string.api_meeting_read), uuid, token);
        ApiHelper.prepareRequest();
        Log.d("apiReadMeeting url", url);
        Log.d("apiReadMeeting id", uuid);
        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(0, url, null,
                jsonSuccessListener(callback), errorListener(callback)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("token", token);
                return headers;
            }
        };
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                30 * 1000, 0,
                1.0F));
        application.getStatisticsAgent().add(request).setTag((Object) "apiReadMeeting");
    }

    public static void startOrEndMeeting(int urlId, String uuid, ApiCallbacks.ApiCallback callback) {
        final MyApplication application = MyApplication.getInstance();
        final String token = application.getUserInfo().getToken();

        // urlId is a string resource id chosen by the caller, so one method can send different
        // endpoints. Any resource passed must take uuid and then token.
        String url = String.format(application.getPortalServerUrl(urlId), uuid, token);
        ApiHelper.prepareRequest();
        Log.d("apiStartOrEndMeetingUrl", url);
        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(1, url, null,
                jsonSuccessListener(callback), errorListener(callback)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("token", token);
                return headers;
            }
        };
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                30 * 1000, 0,
                1.0F));
        application.getStatisticsAgent().add(request).setTag((Object) "apiStartOrEndMeeting");
    }

    public static void extendConfTime(String uuid, int addMinutes, ApiCallbacks.ApiCallback callback) {
        final MyApplication application = MyApplication.getInstance();
        final String token = application.getUserInfo().getToken();

        // addMinutes sits between uuid and token as an int, so the resource's middle placeholder
        // must accept an integer, e.g. 15 is written into the URL as 15.
        String url = String.format(application.getPortalServerUrl(R.string.api_meeting_extendtime), uuid, addMinutes, token);
        ApiHelper.prepareRequest();
        Log.d("apiExtendConfTime", url);
        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(1, url, null,
                jsonSuccessListener(callback), errorListener(callback)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("token", token);
                return headers;
            }
        };
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                30 * 1000, 0,
                1.0F));
        application.getStatisticsAgent().add(request).setTag((Object) "apiExtendConfTime");
    }

    public static void queryMeetStatusById(String uuid, final ApiCallbacks.ApiCallback callback) {
        final MyApplication application = MyApplication.getInstance();
        final String token = application.getUserInfo().getToken();

        String url = String.format(application.getPortalServerUrl(R.string.api_queryMeetStatusById), uuid, token);
        ApiHelper.prepareRequest();
        Log.d("apiQueryMeetStatusById", url);
        // Sent as a POST with a null body, so uuid and token reach the server only through the URL
        // and header.
        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(1, url, null,
                jsonSuccessListener(callback), errorListener(callback)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("token", token);
                return headers;
            }
        };
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                30 * 1000, 0,
                1.0F));
        application.getStatisticsAgent().add(request).setTag((Object) "apiQueryMeetStatusById");
    }

    public static void switchLock(int urlId, String uuid, ApiCallbacks.ApiCallback callback) {
        final MyApplication application = MyApplication.getInstance();
        final String token = application.getUserInfo().getToken();

        // Like startOrEndMeeting, the endpoint comes from the caller's urlId, formatted with uuid
        // and then token.
        String url = String.format(application.getPortalServerUrl(urlId), uuid, token);
        ApiHelper.prepareRequest();
        Log.d("apiSwitchLock", url);
        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(1, url, null,
                jsonSuccessListener(callback), errorListener(callback)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("token", token);
                return headers;
            }
        };
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                30 * 1000, 0,
                1.0F));
        application.getStatisticsAgent().add(request).setTag((Object) "apiSwitchLock");
    }

    public static void queryRecordFile(String mid, int sequence, String recordId, String sid, ApiCallbacks.ApiCallback callback) {
        final MyApplication application = MyApplication.getInstance();
        final String token = application.getUserInfo().getToken();

        // The token fills the placeholder after mid.
        String url = String.format(application.getPortalServerUrl(R.string.api_query_recordfile), mid, token);
        Log.d("url:", url);
        JSONObject json = new JSONObject();

        // Optional fields are left out rather than sent empty: seq only when above 0, and recordId
        // and sid only when non-empty. size is always 20. recordId and sid must not be null, since
        // isEmpty is called on them. E.g. (0, "", "s1") sends {"size":20,"sid":"s1"}.
        try {
            if (sequence > 0)
                json.put("seq", sequence);
            json.put("size", 20);
            if (!recordId.isEmpty())
                json.put("recordId", recordId);
            if (!sid.isEmpty())
                json.put("sid", sid);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("apiQueryRecordFile  json", json.toString());
        ApiHelper.prepareRequest();
        Log.d("apiQueryRecordFile", url);
        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(1, url, json,
                jsonSuccessListener(callback), errorListener(callback)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("token", token);
                return headers;
            }
        };
        // Allows one retry, so the second attempt's timeout grows to 60000 ms.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                30 * 1000, 1,
                1.0F));
        application.getStatisticsAgent().add(request).setTag((Object) "apiQueryRecordFile");
    }

    /**
     * Searches meetings by key, asking the server to sort by startTime, one page at a time.
     */
    public static void queryMeetList(int page, String key, ApiCallbacks.ApiCallback callback) {
        MyApplication application = MyApplication.getInstance();
        // The token is sent twice, in the URL and in the header below.
        String token = application.getUserInfo().getToken();
        String url = String.format(application.getPortalServerUrl(R.string.api_queryMeetList), token);

        Log.i("searchUrl", url);
        JSONObject json = new JSONObject();
        try {
            json.put("page", page);
            json.put("key", key);
            json.put("sort", "startTime");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("apiQueryMeetList  json", json.toString());
        ApiHelper.prepareRequest();
        Log.d("apiQueryMeetListUrl", url);
        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(1, url, json,
                jsonSuccessListener(callback), errorListener(callback)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("token", token);
                return headers;
            }
        };
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                30 * 1000, 0,
                1.0F));
        application.getStatisticsAgent().add(request).setTag((Object) "apiQueryMeetList");
    }

    /**
     * Passes every successful body straight to onSuccess. Callers using it must check any success
     * flag in the JSON themselves, and a null callback drops the result.
     */
    private static com.android.volley.Response.Listener jsonSuccessListener(final ApiCallbacks.ApiCallback callback) {
        return new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }
        };
    }

    /**
     * Turns any Volley error into onFailure with the server's response body decoded as UTF-8, e.g.
     * the text of an HTTP 500 error page.
     */
    private static com.android.volley.Response.ErrorListener errorListener(final ApiCallbacks.ApiCallback callback) {
        return new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                String errorValue = "";
                com.android.volley.NetworkResponse response = error.networkResponse;
                // Errors with no network response, such as a timeout or a refused connection,
                // leave errorValue empty, so the callback receives "".
                if (response != null && response.data != null) {
                    try {
                        errorValue = new String(response.data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                Log.d("error", errorValue);
                if (callback != null) {
                    callback.onFailure(errorValue);
                }
            }
        };
    }
}
