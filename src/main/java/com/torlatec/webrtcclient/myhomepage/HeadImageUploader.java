/*
 * Sends one image to the portal server as a multipart/form-data POST and reports the result
 * through an ApiCallback. uploadHeadImage builds a one-off StringRequest subclass. Its getHeaders,
 * getBodyContentType and getBody supply the multipart framing, and getBody hands off to
 * assembleContent. assembleContent writes a single part holding the image's name, file name,
 * content type and bytes, then the closing boundary. A reply is parsed as JSON carrying "success"
 * and "msg", and an error reply passes its raw body text to onFailure. The request is tagged
 * "apiUploadHead" so that cancelHeadUpload can reach it later.
 */
package com.torlatec.webrtcclient.myhomepage;

import android.util.Log;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlatec.webrtcclient.ApiHelper;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HeadImageUploader {

    /**
     * Used in the content-type header, in getBodyContentType() and as the body delimiter; all three must agree for
     * the server to split the body.
     */
    private static String BOUNDARY = "----WebKitFormBoundary7MA4YWxkTrZu0gW";


    /**
     * The tag passed here must stay equal to the one set at the end of uploadHeadImage, or this
     * call cannot reach the upload.
     */
    public static void cancelHeadUpload() {
        MyApplication.getInstance().getStatisticsAgent().cancelAll("apiUploadHead");
    }

    public static void uploadHeadImage(final UploadImage image, final ApiCallbacks.ApiCallback callback) {

        String url;
        MyApplication application = MyApplication.getInstance();
        // The URL resource is a format string whose placeholder is filled with the logged-in
        // user's token; the same token is sent again in the JSESSIONID header.
        url = String.format(application.getPortalServerUrl(R.string.api_upload_headimg),
                application.getUserInfo().getToken());
        ApiHelper.prepareRequest();

        // Method code 1 is Volley's POST; the subclass below replaces the headers, content type
        // and body, while the two listeners turn the reply into callback calls.
        StringRequest headImageRequest = new StringRequest(
                1, // POST
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.d("apiUploadHead response", response);
                        try {
                            // The "success" flag picks which callback receives "msg"; a body that
                            // is not this JSON goes whole to onFailure. callback may be null.
                            JSONObject jsonObject = new JSONObject(response);
                            boolean success = jsonObject.getBoolean("success");
                            if (success) {
                                if (callback != null) {
                                    callback.onSuccess(jsonObject.getString("msg"));
                                }
                            } else {
                                if (callback != null) {
                                    callback.onFailure(jsonObject.getString("msg"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onFailure(response);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Starts empty so onFailure gets "" when the error carries no response, as
                        // with a timeout or a lost connection.
                        String message = "";
                        NetworkResponse response = error.networkResponse;
                        if (response != null && response.data != null) {

                            try {
                                // The bytes are decoded as UTF-8 whatever charset the server
                                // declared; if decoding throws, message stays empty.
                                message = new String(response.data, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }

                        Log.d("apiUploadHead Error.Response", message);
                        if (callback != null) {
                            callback.onFailure(message);
                        }
                    }
                }
        ) {

            @Override
            public
            Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("content-type", "multipart/form-data; boundary=" + BOUNDARY);
                headers.put("cache-control", "no-cache");
                headers.put("JSESSIONID", MyApplication.getInstance().getUserInfo().getToken());
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "multipart/form-data;charset=UTF-8;boundary=" + BOUNDARY;
            }

            @Override
            public byte[] getBody() throws com.android.volley.AuthFailureError {

                return assembleContent();
            }

            /*
             * 拼接上传图片的multipart表单内容
             */
            private byte[] assembleContent() throws com.android.volley.AuthFailureError {

                byte[] data;
                // Without an image the base request's body is used, so no multipart part is
                // written.
                if (image == null) {
                    data = super.getBody();
                } else {

                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    StringBuffer strBuf = new StringBuffer();
                    // For a part named "file" with file name "a.jpg" and type "image/jpeg", the
                    // text built here is the boundary line, then Content-Disposition: form-data;
                    // name="file"; filename="a.jpg", then Content-Type:image/jpeg, each ending in
                    // CRLF.
                    strBuf.append("--" + BOUNDARY).append("\r\n");
                    strBuf.append("Content-Disposition: form-data;").append(" name=\"").append(image.getName()).append("\"");
                    strBuf.append("; filename=\"").append(image.getFileName()).append("\"").append("\r\n");
                    strBuf.append("Content-Type:" + image.getContentType()).append("\r\n");
                    // The empty line ends the part headers; without it the server would read the
                    // image bytes as more headers.
                    strBuf.append("\r\n");
                    try {
                        outputStream.write(strBuf.toString().getBytes("utf-8"));
                        // Header text goes out UTF-8 encoded and the image bytes go out raw; the
                        // CRLF written after them closes the part before the final delimiter.
                        outputStream.write(image.getData());
                        outputStream.write("\r\n".getBytes("utf-8"));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    strBuf = new StringBuffer();
                    // The closing delimiter is the boundary with a trailing "--"; it tells the
                    // server that no more parts follow.
                    strBuf.append("--" + BOUNDARY + "--" + "\r\n");
                    try {
                        outputStream.write(strBuf.toString().getBytes("utf-8"));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Log.v("devlog", "=====formImage====\n" + outputStream.toString());
                    data = outputStream.toByteArray();
                }
                return data;
            }
        };


        // Waits up to 200000 ms (200 seconds) with zero retries, so Volley does not resend a slow
        // upload; the 1.0 backoff multiplier has no effect without retries.
        headImageRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(200000, 0, 1.0f));

        // The tag set here is what cancelHeadUpload uses to find this request.
        application.getStatisticsAgent().add(headImageRequest).setTag((Object) "apiUploadHead");
    }
}
