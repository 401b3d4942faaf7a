/*
 * Sends the recording-related requests to the portal server through Volley and hands each result
 * to an ApiCallback. Every request method builds its URL from a resource format string and the
 * user's token, calls ApiHelper.prepareRequest, sets UTF-8 JSON headers and a 30-second timeout
 * with one retry, and adds the request to the application's statistics agent under a fixed tag.
 * cancelRecordRequests cancels by those six tags, so a tag renamed in one place must be renamed in
 * the other. The transfer, end and transfer-result requests use the shared listeners, which report
 * success only when the body's "success" field is true. The permission, start and sample requests
 * pass any JSON body to onSuccess.
 */
package com.torlatec.webrtcclient.conference;

import android.util.Log;

import com.torlatec.webrtcclient.commonutils.LogUtils;
import com.torlatec.webrtcclient.ApiHelper;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks.ApiCallback;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 录音录像api集合
 */
public class RecordApi {
    /**
     * 取消录音录像请求
     */
    public static void cancelRecordRequests() {
        // Covers every tag set by the request methods below. Adding a new request type here needs
        // its tag added as well.
        MyApplication app = MyApplication.getInstance();
        app.getStatisticsAgent().cancelAll("recordEndRequest");
        app.getStatisticsAgent().cancelAll("recordStartRequest");
        app.getStatisticsAgent().cancelAll("recordTransferRequest");
        app.getStatisticsAgent().cancelAll("transferRequest");
        app.getStatisticsAgent().cancelAll("recordPermissionRequest");
        app.getStatisticsAgent().cancelAll("recordSampleRequest");
    }

    /**
     * 请求录像权限
     */
    public static void requestRecordPermission(ApiCallback callback) {
        final MyApplication app = MyApplication.getInstance();
        // The token fills the user-id slot of each URL.
        String userId = app.getUserInfo().getToken();

        // This format takes a single argument, the token.
        String url = String.format(app.getPortalServerUrl(R.string.api_record_result), userId);
        ApiHelper.prepareRequest();
        Log.d("apiRecordPermision url ", url);

        // Method 1 is Volley's POST. The body is null, so the URL alone carries the parameters.
        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(1, url, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtils.logDebug("record", String.valueOf(response));
                if (callback != null) {
                    // The body goes to onSuccess as it is, with no check of a "success" field.
                    callback.onSuccess(response);
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError volleyError) {
                LogUtils.logDebug("record", String.valueOf(volleyError));
                // networkResponse is null when no HTTP response arrived, for example on a timeout
                // or with no connection. onFailure then gets an empty string.
                com.android.volley.NetworkResponse response = volleyError.networkResponse;
                String data = "";
                if (response != null && response.data != null) {
                    try {
                        // UTF-8 is a charset Java always supports, so the catch only logs, and
                        // data would stay empty.
                        data = new String(response.data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                if (callback != null) {
                    callback.onFailure(data);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // A new header map is built on each call and sent with this request.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Charset", "utf-8");
                headers.put("Accept-Charset", "utf-8");
                headers.put("Content-Type", "application/json; charset=UTF-8");
                return headers;
            }

        };
        // 30000 ms timeout, one retry, and a backoff multiplier of 1.0, so the retry also waits
        // 30000 ms. A call can take about 60 seconds before the error listener runs.
        com.android.volley.DefaultRetryPolicy retryPolicy = new com.android.volley.DefaultRetryPolicy(
                30000,
                1,
                1.0F);
        request.setRetryPolicy(retryPolicy);
        // The tag is set on the object that add returns. cancelRecordRequests cancels by this
        // name.
        app.getStatisticsAgent().add(request).setTag("recordPermissionRequest");
    }

    /**
     * 请求上传录像
     */
    public static void requestRecordTransfer(RecordVideo record, ApiCallback callback) {
        final MyApplication app = MyApplication.getInstance();
        String userId = app.getUserInfo().getToken();

        // Two format arguments, in this order: the record's url, then the token. A fresh
        // RecordVideo has an empty url, which fills the first slot with an empty string.
        String url = String.format(app.getPortalServerUrl(R.string.api_record_transfer), record.getUrl(), userId);
        ApiHelper.prepareRequest();
        Log.d("apiRecordTransfer url ", url);

        // Shared listeners: onSuccess only when "success" is true, otherwise onFailure with the
        // "msg" text.
        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(1, url, null, createJsonListener(callback), createStringListener(callback)) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Charset", "utf-8");
                headers.put("Accept-Charset", "utf-8");
                headers.put("Content-Type", "application/json; charset=UTF-8");
                return headers;
            }

        };
        com.android.volley.DefaultRetryPolicy retryPolicy = new com.android.volley.DefaultRetryPolicy(
                30000,
                1,
                1.0F);
        request.setRetryPolicy(retryPolicy);
        // Tag listed in cancelRecordRequests.
        app.getStatisticsAgent().add(request).setTag("recordTransferRequest");
    }

    /**
     * 请求结束录音录像
     */
    public static void requestRecordEnd(String confId, ApiCallback callback) {
        final MyApplication app = MyApplication.getInstance();
        String userId = app.getUserInfo().getToken();

        // Conference id first, token second.
        String url = String.format(app.getPortalServerUrl(R.string.api_record_end), confId, userId);
        ApiHelper.prepareRequest();
        Log.d("apiEndRecord url ", url);

        // Like the transfer request, success here depends on the body's "success" field.
        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(1, url, null, createJsonListener(callback), createStringListener(callback)) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Charset", "utf-8");
                headers.put("Accept-Charset", "utf-8");
                headers.put("Content-Type", "application/json; charset=UTF-8");
                return headers;
            }

        };
        com.android.volley.DefaultRetryPolicy retryPolicy = new com.android.volley.DefaultRetryPolicy(
                30000,
                1,
                1.0F);
        request.setRetryPolicy(retryPolicy);
        // Tag listed in cancelRecordRequests.
        app.getStatisticsAgent().add(request).setTag("recordEndRequest");
    }

    /**
     * 请求开始录音录像
     */
    public static void requestRecordStart(String confId, ApiCallback callback) {
        final MyApplication app = MyApplication.getInstance();
        String userId = app.getUserInfo().getToken();

        // Same argument order as the end request: conference id, then token.
        String url = String.format(app.getPortalServerUrl(R.string.api_record_start), confId, userId);
        ApiHelper.prepareRequest();
        Log.d("apiStartRecord url ", url);

        // Unlike the end request, any JSON body from the start request reaches onSuccess.
        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(1, url, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtils.logDebug("record", String.valueOf(response));
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError volleyError) {
                LogUtils.logDebug("record", String.valueOf(volleyError));
                com.android.volley.NetworkResponse response = volleyError.networkResponse;
                String data = "";
                if (response != null && response.data != null) {
                    try {
                        data = new String(response.data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                if (callback != null) {
                    callback.onFailure(data);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Charset", "utf-8");
                headers.put("Accept-Charset", "utf-8");
                headers.put("Content-Type", "application/json; charset=UTF-8");
                return headers;
            }

        };
        com.android.volley.DefaultRetryPolicy retryPolicy = new com.android.volley.DefaultRetryPolicy(
                30000,
                1,
                1.0F);
        request.setRetryPolicy(retryPolicy);
        // Tag listed in cancelRecordRequests.
        app.getStatisticsAgent().add(request).setTag("recordStartRequest");
    }

    /**
     * 请求录像样本
     */
    public static void requestRecordSample(ApiCallback callback) {
        final MyApplication app = MyApplication.getInstance();
        String userId = app.getUserInfo().getToken();

        // Takes only the token.
        String url = String.format(app.getPortalServerUrl(R.string.api_record_sample), userId);
        ApiHelper.prepareRequest();
        Log.d("apiRecordSample url ", url);

        // Method 0 is Volley's GET, the only GET request in this class.
        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(0, url, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtils.logDebug("record", String.valueOf(response));
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError volleyError) {
                LogUtils.logDebug("record", String.valueOf(volleyError));
                com.android.volley.NetworkResponse response = volleyError.networkResponse;
                String data = "";
                if (response != null && response.data != null) {
                    try {
                        data = new String(response.data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                if (callback != null) {
                    callback.onFailure(data);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Charset", "utf-8");
                headers.put("Accept-Charset", "utf-8");
                headers.put("Content-Type", "application/json; charset=UTF-8");
                return headers;
            }

        };
        com.android.volley.DefaultRetryPolicy retryPolicy = new com.android.volley.DefaultRetryPolicy(
                30000,
                1,
                1.0F);
        request.setRetryPolicy(retryPolicy);
        // Tag listed in cancelRecordRequests.
        app.getStatisticsAgent().add(request).setTag("recordSampleRequest");
    }

    /**
     * 请求录像传输结果
     */
    public static void requestTransferResult(RecordVideo record, ApiCallback callback) {
        final MyApplication app = MyApplication.getInstance();
        String userId = app.getUserInfo().getToken();

        // Same argument order as requestRecordTransfer, the record's url then the token, but with
        // a different resource and tag.
        String url = String.format(app.getPortalServerUrl(R.string.api_transfer_result), record.getUrl(), userId);
        ApiHelper.prepareRequest();
        Log.d("apiTransferRequest url ", url);

        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(1, url, null, createJsonListener(callback), createStringListener(callback)) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Charset", "utf-8");
                headers.put("Accept-Charset", "utf-8");
                headers.put("Content-Type", "application/json; charset=UTF-8");
                return headers;
            }

        };
        com.android.volley.DefaultRetryPolicy retryPolicy = new com.android.volley.DefaultRetryPolicy(
                30000,
                1,
                1.0F);
        request.setRetryPolicy(retryPolicy);
        // "transferRequest" differs from "recordTransferRequest", so each tag appears separately
        // in cancelRecordRequests.
        app.getStatisticsAgent().add(request).setTag("transferRequest");
    }

    /**
     * Builds the error listener for the transfer, end and transfer-result requests. It logs the
     * error, decodes any response body as UTF-8 and passes it to onFailure, or passes an empty
     * string when there is no body. With a null callback it only logs.
     */
    private static com.android.volley.Response.ErrorListener createStringListener(final ApiCallback callback) {
        return new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError volleyError) {
                LogUtils.logDebug("record", String.valueOf(volleyError));
                com.android.volley.NetworkResponse response = volleyError.networkResponse;
                String data = "";
                if (response != null && response.data != null) {
                    try {
                        data = new String(response.data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                if (callback != null) {
                    callback.onFailure(data);
                }
            }
        };
    }

    /**
     * Builds the success listener for the same three requests. Volley calls it for any parsed JSON
     * object, and it decides the outcome from the body. Example: {"success":false,"msg":"busy"}
     * gives onFailure("busy"), and {"success":true} gives onSuccess with the whole object. The raw
     * Listener type lets it fit any request constructor.
     */
    private static com.android.volley.Response.Listener createJsonListener(final ApiCallback callback) {
        return new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    LogUtils.logDebug("record", String.valueOf(response));
                    // getBoolean throws when "success" is missing or not a boolean. The catch
                    // below then passes an empty string to onFailure.
                    boolean success = response.getBoolean("success");
                    if (success) {
                        if (callback != null) {
                            callback.onSuccess(response);
                        }
                    } else {
                        if (callback != null) {
                            // "msg" is read only when a callback exists. If "msg" is missing, the
                            // callback gets onFailure with an empty string.
                            String data = response.getString("msg");
                            callback.onFailure(data);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onFailure("");
                    }
                }
            }
        };
    }
}
