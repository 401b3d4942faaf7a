/*
 * Wraps three live-session calls to the portal server as Volley JsonObjectRequests: changing a
 * live's status, querying its attributes and saving them. Each call fills a URL template from
 * MyApplication with the live id and session token as it needs. Each also sends the token as a
 * token header, turns caching off, allows one 30-second attempt and queues the request under its
 * own tag. Replies and errors reach the ApiCallback through ApiCallbacks' shared JSON and error
 * listeners, so no method returns a result.
 */
package com.torlatec.webrtcclient.conference.api;

import android.util.Log;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.DefaultRetryPolicy;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks.ApiCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LiveApi {

    /**
     * The caller picks the status endpoint by passing its string resource id, and the template is
     * filled with the live id first, then the token. The POST carries a null JSON body.
     */
    public static void changeLiveStatus(int apiUrlRes, final String liveId, ApiCallback callback) {
        MyApplication mMyApplication = MyApplication.getInstance();
        final String sessionKey = mMyApplication.getUserInfo().getToken();
        String url = String.format(mMyApplication.getPortalServerUrl(apiUrlRes), liveId, sessionKey);
        JsonObjectRequest jsonRequest = new JsonObjectRequest(1, url, null,
                ApiCallbacks.jsonListener(callback),
                ApiCallbacks.errorListener(callback)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", sessionKey);
                return params;
            }
        };
        // DefaultRetryPolicy(30000, 0, 1.0F) means one attempt with a 30-second timeout, so a
        // silent server yields one failure after 30 s.
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0F));
        mMyApplication.getStatisticsAgent().add(jsonRequest).setTag((Object) "apiChangeLiveStatus");
    }

    public static void queryLiveAttribute(final String liveId, final ApiCallback callback) {
        MyApplication mMyApplication = MyApplication.getInstance();
        final String sessionKey = mMyApplication.getUserInfo().getToken();
        String url = String.format(mMyApplication.getPortalServerUrl(R.string.api_live_attribute_query), liveId, sessionKey);

        Log.d("apiQueryLiveAttributel", "url    " + url);
        // Method 0 is GET, so the query sends the live id and token only in the URL and header,
        // with no body.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(0, url, null,
                ApiCallbacks.jsonListener(callback),
                ApiCallbacks.errorListener(callback)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", sessionKey);
                return params;
            }
        };
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0F));
        mMyApplication.getStatisticsAgent().add(jsonRequest).setTag((Object) "apiQueryLiveAttribute");
    }

    public static void saveLiveAttribute(JSONObject liveJson, final ApiCallback callback) {
        Log.d("apiSaveLiveAttribute", "liveJson   " + liveJson.toString());
        MyApplication mMyApplication = MyApplication.getInstance();
        final String sessionKey = mMyApplication.getUserInfo().getToken();
        String url = String.format(mMyApplication.getPortalServerUrl(R.string.api_live_attribute_save),sessionKey);
        // Unlike the status change, this POST sends liveJson as its body, and the URL carries only
        // the token.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(1, url, liveJson,
                ApiCallbacks.jsonListener(callback),
                ApiCallbacks.errorListener(callback)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", sessionKey);
                return params;
            }
        };
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0F));
        mMyApplication.getStatisticsAgent().add(jsonRequest).setTag((Object) "apiSaveLiveAttribute");
    }

}
