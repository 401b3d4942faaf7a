package com.torlatec.webrtcclient.conference;

import android.util.Log;

import com.b.a.e_2;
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
        // These tag strings must match the ones given when each request below is submitted. Add a
        // new request's tag here too, or this method will not cover it.
        MyApplication app = MyApplication.getInstance();
        app.getStatisticsAgent().a("recordEndRequest");
        app.getStatisticsAgent().a("recordStartRequest");
        app.getStatisticsAgent().a("recordTransferRequest");
        app.getStatisticsAgent().a("transferRequest");
        app.getStatisticsAgent().a("recordPermissionRequest");
        app.getStatisticsAgent().a("recordSampleRequest");
    }

    /**
     * 请求录像权限
     */
    public static void requestRecordPermission(ApiCallback callback) {
        final MyApplication app = MyApplication.getInstance();
        String userId = app.getUserInfo().getUserId();

        // The template takes the user id as its only format argument.
        String url = String.format(app.getPortalServerUrl(R.string.api_record_result), userId);
        ApiHelper.prepare();
        Log.d("apiRecordPermision url ", url);

        // This request uses its own listeners, not the shared ones. Any parsed JSON reply goes
        // straight to onSuccess, and no "success" field is checked.
        com.a.a.a.k request = new com.a.a.a.k(1, url, null, new com.a.a.p.b_2<JSONObject>() {
            @Override
            public void a(JSONObject response) {
                e_2.a("record").a(response);
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }
        }, new com.a.a.p.a_2() {
            @Override
            public void a(com.a.a.u volleyError) {
                e_2.a("record").a(volleyError);
                // On failure the raw body is decoded as UTF-8. With no response or no body,
                // onFailure receives an empty string.
                com.a.a.k response = volleyError.a;
                String data = "";
                if (response != null && response.b != null) {
                    try {
                        // UTF-8 is always supported, so the catch is not expected to run. If it
                        // did, data would stay "".
                        data = new String(response.b, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                // The callback is optional. With null, the request still runs and the result is
                // only logged.
                if (callback != null) {
                    callback.onFailure(data);
                }
            }
        }) {
            @Override
            public Map<String, String> i() {
                // Every request in this class sends this same header set. The body passed to the
                // constructor is null.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Charset", "utf-8");
                headers.put("Accept-Charset", "utf-8");
                headers.put("Content-Type", "application/json; charset=UTF-8");
                return headers;
            }

        };
        // Every request in this class uses the same retry settings (30000, 1, 1.0F). Change them
        // together.
        com.a.a.e retryPolicy = new com.a.a.e(
                30000,
                1,
                1.0F);
        request.a(retryPolicy);
        // The tag must stay equal to the one in cancelRecordRequests.
        app.getStatisticsAgent().a(request).a("recordPermissionRequest");
    }

    /**
     * 请求上传录像
     */
    public static void requestRecordTransfer(RecordVideo record, ApiCallback callback) {
        final MyApplication app = MyApplication.getInstance();
        String userId = app.getUserInfo().getUserId();

        // The argument order is record URL, then user id. record must be non-null.
        String url = String.format(app.getPortalServerUrl(R.string.api_record_transfer), record.getUrl(), userId);
        ApiHelper.prepare();
        Log.d("apiRecordTransfer url ", url);

        // The shared listeners treat HTTP success as success only when the body's "success" field
        // is true.
        com.a.a.a.k request = new com.a.a.a.k(1, url, null, createJsonListener(callback), createStringListener(callback)) {
            @Override
            public Map<String, String> i() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Charset", "utf-8");
                headers.put("Accept-Charset", "utf-8");
                headers.put("Content-Type", "application/json; charset=UTF-8");
                return headers;
            }

        };
        com.a.a.e retryPolicy = new com.a.a.e(
                30000,
                1,
                1.0F);
        request.a(retryPolicy);
        app.getStatisticsAgent().a(request).a("recordTransferRequest");
    }

    /**
     * 请求结束录音录像
     */
    public static void requestRecordEnd(String confId, ApiCallback callback) {
        final MyApplication app = MyApplication.getInstance();
        String userId = app.getUserInfo().getUserId();

        // The argument order is conference id, then user id.
        String url = String.format(app.getPortalServerUrl(R.string.api_record_end), confId, userId);
        ApiHelper.prepare();
        Log.d("apiEndRecord url ", url);

        com.a.a.a.k request = new com.a.a.a.k(1, url, null, createJsonListener(callback), createStringListener(callback)) {
            @Override
            public Map<String, String> i() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Charset", "utf-8");
                headers.put("Accept-Charset", "utf-8");
                headers.put("Content-Type", "application/json; charset=UTF-8");
                return headers;
            }

        };
        com.a.a.e retryPolicy = new com.a.a.e(
                30000,
                1,
                1.0F);
        request.a(retryPolicy);
        app.getStatisticsAgent().a(request).a("recordEndRequest");
    }

    /**
     * 请求开始录音录像
     */
    public static void requestRecordStart(String confId, ApiCallback callback) {
        final MyApplication app = MyApplication.getInstance();
        String userId = app.getUserInfo().getUserId();

        String url = String.format(app.getPortalServerUrl(R.string.api_record_start), confId, userId);
        ApiHelper.prepare();
        Log.d("apiStartRecord url ", url);

        // Like the permission request, any parsed reply is reported as success.
        com.a.a.a.k request = new com.a.a.a.k(1, url, null, new com.a.a.p.b_2<JSONObject>() {
            @Override
            public void a(JSONObject response) {
                e_2.a("record").a(response);
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }
        }, new com.a.a.p.a_2() {
            @Override
            public void a(com.a.a.u volleyError) {
                e_2.a("record").a(volleyError);
                com.a.a.k response = volleyError.a;
                String data = "";
                if (response != null && response.b != null) {
                    try {
                        data = new String(response.b, "UTF-8");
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
            public Map<String, String> i() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Charset", "utf-8");
                headers.put("Accept-Charset", "utf-8");
                headers.put("Content-Type", "application/json; charset=UTF-8");
                return headers;
            }

        };
        com.a.a.e retryPolicy = new com.a.a.e(
                30000,
                1,
                1.0F);
        request.a(retryPolicy);
        app.getStatisticsAgent().a(request).a("recordStartRequest");
    }

    /**
     * 请求录像样本
     */
    public static void requestRecordSample(ApiCallback callback) {
        final MyApplication app = MyApplication.getInstance();
        String userId = app.getUserInfo().getUserId();

        // The template takes the user id as its only format argument.
        String url = String.format(app.getPortalServerUrl(R.string.api_record_sample), userId);
        ApiHelper.prepare();
        Log.d("apiRecordSample url ", url);

        com.a.a.a.k request = new com.a.a.a.k(0, url, null, new com.a.a.p.b_2<JSONObject>() {
            @Override
            public void a(JSONObject response) {
                e_2.a("record").a(response);
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }
        }, new com.a.a.p.a_2() {
            @Override
            public void a(com.a.a.u volleyError) {
                e_2.a("record").a(volleyError);
                com.a.a.k response = volleyError.a;
                String data = "";
                if (response != null && response.b != null) {
                    try {
                        data = new String(response.b, "UTF-8");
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
            public Map<String, String> i() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Charset", "utf-8");
                headers.put("Accept-Charset", "utf-8");
                headers.put("Content-Type", "application/json; charset=UTF-8");
                return headers;
            }

        };
        com.a.a.e retryPolicy = new com.a.a.e(
                30000,
                1,
                1.0F);
        request.a(retryPolicy);
        app.getStatisticsAgent().a(request).a("recordSampleRequest");
    }

    /**
     * 请求录像传输结果
     */
    public static void requestTransferResult(RecordVideo record, ApiCallback callback) {
        final MyApplication app = MyApplication.getInstance();
        String userId = app.getUserInfo().getUserId();

        // The argument order is record URL, then user id, the same as requestRecordTransfer.
        String url = String.format(app.getPortalServerUrl(R.string.api_transfer_result), record.getUrl(), userId);
        ApiHelper.prepare();
        Log.d("apiTransferRequest url ", url);

        com.a.a.a.k request = new com.a.a.a.k(1, url, null, createJsonListener(callback), createStringListener(callback)) {
            @Override
            public Map<String, String> i() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Charset", "utf-8");
                headers.put("Accept-Charset", "utf-8");
                headers.put("Content-Type", "application/json; charset=UTF-8");
                return headers;
            }

        };
        com.a.a.e retryPolicy = new com.a.a.e(
                30000,
                1,
                1.0F);
        request.a(retryPolicy);
        app.getStatisticsAgent().a(request).a("transferRequest");
    }

    /**
     * Shared error listener. It passes the decoded error body, or "", to onFailure.
     */
    private static com.a.a.p.a_2 createStringListener(final ApiCallback callback) {
        return new com.a.a.p.a_2() {
            @Override
            public void a(com.a.a.u volleyError) {
                e_2.a("record").a(volleyError);
                com.a.a.k response = volleyError.a;
                String data = "";
                if (response != null && response.b != null) {
                    try {
                        data = new String(response.b, "UTF-8");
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
     * Shared success listener. A reply counts as success only if its "success" field is true.
     * Otherwise its "msg" field goes to onFailure.
     */
    private static com.a.a.p.b_2 createJsonListener(final ApiCallback callback) {
        return new com.a.a.p.b_2<JSONObject>() {
            @Override
            public void a(JSONObject response) {
                try {
                    e_2.a("record").a(response);
                    // getBoolean throws when "success" is missing or not a boolean. The catch
                    // below then swallows it, so the callback gets neither onSuccess nor
                    // onFailure.
                    boolean success = response.getBoolean("success");
                    if (success) {
                        if (callback != null) {
                            callback.onSuccess(response);
                        }
                    } else {
                        if (callback != null) {
                            // "msg" is read only when a callback exists. If "msg" is missing, the
                            // callback gets no call.
                            String data = response.getString("msg");
                            callback.onFailure(data);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }
}
