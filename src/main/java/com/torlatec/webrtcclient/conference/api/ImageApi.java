/*
 * Talks to the portal server about uploaded images. uploadImages posts the picked pictures'
 * compressed files as one hand-built multipart/form-data body, and deleteImages posts a
 * semicolon-joined list of picture ids. Both read the URL template and session token from
 * MyApplication and queue a Volley StringRequest on the application's queue under a fixed tag.
 * Results reach the caller only through the ApiCallback: the upload parses the JSON reply itself,
 * and the delete hands it to ApiCallbacks' shared listeners.
 */
package com.torlatec.webrtcclient.conference.api;

import android.util.Log;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.luck.picture.lib.entity.LocalMedia;
import com.torlatec.webrtcclient.ApiHelper;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks.ApiCallback;
import com.torlatec.webrtcclient.myhomepage.UploadImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageApi {
    /**
     * Separates the parts of the upload body; the same string goes into the content-type header
     * and the body content type, or the server could not split the parts.
     */
    private static String boundary = "----WebKitFormBoundary7MA4YWxkTrZu0gW";

    public static void uploadImages(final ArrayList<LocalMedia> pictures, final ApiCallback callback) {
        MyApplication myApplication = MyApplication.getInstance();
        String url = String.format(myApplication.getPortalServerUrl(R.string.api_upload_img), myApplication.getUserInfo().getToken());
        ApiHelper.prepareRequest();
        // Method 1 is Volley's POST.
        StringRequest stringRequest = new StringRequest(1, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d("apiUploadHead response", response);
                        try {
                            JSONObject responseJson = new JSONObject(response);
                            // A reply with success true hands the whole raw string to onSuccess,
                            // and success false hands the msg field to onFailure. A reply that is
                            // not JSON, or lacks success or msg, reaches onFailure as the raw
                            // text.
                            if (responseJson.getBoolean("success")) {
                                if (callback != null) {
                                    callback.onSuccess(response);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onFailure(responseJson.getString("msg"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onFailure(response);
                            }
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The message stays empty when no HTTP response arrived, as on a timeout or with
                // no connection, because only a response body gets decoded.
                String errorMsg = "";
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    try {
                        errorMsg = new String(error.networkResponse.data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                Log.d("apiUploadHead Error.Response", errorMsg);
                if (callback != null) {
                    callback.onFailure(errorMsg);
                }
            }
        }) {

            /**
             * 这里设置请求头部
             * 在这里返回的是表单中以multipart/form-data属性上传文件需要用，而且后面还要用到boundary
             */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("content-type", "multipart/form-data; boundary=" + boundary);
                headers.put("cache-control", "no-cache");
                // The token travels twice, filled into the URL and as a JSESSIONID header.
                headers.put("JSESSIONID", MyApplication.getInstance().getUserInfo().getToken());
                return headers;
            }

            /**
             * 返回请求体的类型，带上boundary
             */
            @Override
            public String getBodyContentType() {
                return "multipart/form-data;charset=UTF-8;boundary=" + boundary;
            }

            @Override
            public byte[] getBody() throws com.android.volley.AuthFailureError {
                // With no pictures the body falls back to Volley's default, which carries no
                // files.
                if (pictures != null && pictures.size() != 0) {
                    int fileNum = pictures.size();
                    byte[] data;
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    for (int i = 0; i < pictures.size(); i++) {
                        LocalMedia picture = pictures.get(i);
                        String strDateFormat = "yyyyMMdd_HHmmss";
                        SimpleDateFormat fmt = new SimpleDateFormat(strDateFormat);
                        // Each part's file name follows IMG_yyyyMMdd_HHmmss.jpg, taken from the
                        // clock when that part is written.
                        String imageName = fmt.format(new Date());
                        // Every part goes under the form field files with type image/jpeg,
                        // whatever format the picture has.
                        UploadImage upload = new UploadImage("image/jpeg", "files", "IMG_" + imageName + ".jpg", picture.getCompressPath());
                        StringBuffer strBuf = new StringBuffer();
                        // Each part is built as a dash-dash boundary line, the Content-Disposition
                        // and Content-Type headers, a blank line, the file bytes, then CRLF before
                        // the next boundary.
                        strBuf.append("--" + boundary).append("\r\n");
                        strBuf.append("Content-Disposition: form-data;").append(" name=\"").append("files").
                                append("\"").append("; filename=\"").append(upload.getFileName()).append("\"").append("\r\n");
                        strBuf.append("Content-Type: ").append(upload.getContentType()).append("\r\n").append("\r\n");
                        try {
                            bos.write(strBuf.toString().getBytes("utf-8"));
                            bos.write(upload.getData());
                            bos.write("\r\n".getBytes("utf-8"));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // The closing delimiter is the boundary plus two trailing dashes; without it
                    // the server sees the last part as unfinished.
                    String endBoundary = "--" + boundary + "--\r\n";//结束标记
                    try {
                        bos.write(endBoundary.toString().getBytes("utf-8"));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    data = bos.toByteArray();
                    return data;
                } else {
                    return super.getBody();
                }
            }
        };
        //设置超时与重连
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(200000, 0, 1.0F));
        //加入请求队列并设置请求的tag标识
        myApplication.getStatisticsAgent().add(stringRequest).setTag((Object) "apiUploadHead");
    }

    public static void deleteImages(final ArrayList<String> data, final ApiCallback callback) {
        MyApplication mMyApplication = MyApplication.getInstance();
        final String sessionKey = mMyApplication.getUserInfo().getToken();
        String url = String.format(mMyApplication.getPortalServerUrl(R.string.api_delete_img),sessionKey);
        JSONObject json = new JSONObject();
        final StringBuffer pids = new StringBuffer();
        try {
            // Each id is followed by a semicolon, so ids 7 and 9 become 7;9; with a trailing
            // separator, and an empty list gives an empty string.
            for(int i=0; i<data.size(); i++) {
                pids.append(data.get(i) + ";");
            }
            json.put("pids", pids.toString());
            Log.d("liveactivity", "apiDeleteImg json  " + json);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        // No getBody override here, so Volley sends getParams as a url-encoded form with the pids
        // field, and the token goes both in the URL and a token header.
        StringRequest stringRequest = new StringRequest(1, url, ApiCallbacks.stringListener(callback), ApiCallbacks.errorListener(callback)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", sessionKey);
                return params;
            }

           @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("pids", pids.toString());
                return params;
            }


        };
        // Caching is off so each call reaches the network, with a 30000 ms timeout and no retry.
        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0F));
        mMyApplication.getStatisticsAgent().add(stringRequest).setTag((Object) "apiDeleteImg");
    }
}
