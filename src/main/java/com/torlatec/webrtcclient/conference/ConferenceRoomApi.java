/*
 * Fetches one page of conference rooms from the portal server with a Volley POST, passing the
 * page, a name filter and a row count as form fields. The reply is unwrapped by its success flag,
 * and the callback gets the data string on success or an error string on each failure path.
 */
package com.torlatec.webrtcclient.conference;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.torlatec.webrtcclient.ApiHelper;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConferenceRoomApi {
    public static void fetchConferenceRooms(final int page, final String filterKey, final ApiCallbacks.ApiCallback callback) {
        MyApplication app = MyApplication.getInstance();
        // The user's token fills the placeholder of the URL template from
        // R.string.api_conference_room.
        String userId = app.getUserInfo().getToken();
        String url = String.format(app.getPortalServerUrl(R.string.api_conference_room), userId);
        ApiHelper.prepareRequest();
        // Asks for 10 rows when AppHelper.isInvalidString rejects the filter and 1000 otherwise,
        // e.g. page 2 with filter "a" sends rows=1000.
        final int rows = AppHelper.isInvalidString(filterKey) ? 10 : 1000;
        Log.d("apiGetConferenceRoom url ", url);

        Response.Listener<String> successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("apiGetConferenceRoom response ", response.toString());
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    // The "data" string goes to onSuccess and the "msg" string to onFailure. A
                    // malformed body or missing key logs a stack trace and passes the raw body
                    // to onFailure.
                    if (jsonObject.getBoolean("success")) {
                        String result = jsonObject.getString("data");
                        // A null callback is allowed; the response is then only logged.
                        if (callback != null) {
                            callback.onSuccess((Object) result);
                        }
                    } else {
                        if (callback != null) {
                            String result = jsonObject.getString("msg");
                            callback.onFailure(result);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onFailure(response);
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Stays empty when there is no network response, such as on a timeout, so
                // onFailure gets an empty string; otherwise the body is decoded as UTF-8.
                String response = "";
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    try {
                        response = new String(networkResponse.data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                Log.d("apiGetConferenceRoom Error.Response", response);
                if (callback != null)
                    callback.onFailure(response);
            }
        };
        Log.d("getConferenceRoomRequest", page + "\n" + filterKey);
        // Method 1 is POST in Volley's Request.Method, so getParams supplies the form body.
        StringRequest contactDataRequest = new StringRequest(1, url, successListener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("page", String.valueOf(page));
                // filterKey is sent unchanged, even when it failed the check that chose rows.
                params.put("name", filterKey);
                params.put("rows", String.valueOf(rows));
                return params;
            }
        };
        // A 30 s first timeout and one retry; with multiplier 1 Volley adds the timeout times the
        // multiplier, so the retry gets 60 s.
        contactDataRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        // The fixed tag lets queued requests of this kind be matched by that tag later.
        app.getStatisticsAgent().add(contactDataRequest).setTag((Object) "getConferenceRoomRequest");
    }
}
