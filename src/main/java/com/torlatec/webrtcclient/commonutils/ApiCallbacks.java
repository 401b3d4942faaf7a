/*
 * Adapts Volley's success and error listener interfaces to one two-method callback, so a caller
 * supplies a single object for both outcomes of a request. Success passes the parsed JSONObject or
 * String on unchanged, typed as Object.
 */
package com.torlatec.webrtcclient.commonutils;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * onSuccess gets the whole parsed response; onFailure gets the error body as UTF-8, or "". A null
 * callback drops the result.
 */
public class ApiCallbacks {

    public interface ApiCallback {
        void onSuccess(Object response);

        void onFailure(String error);
    }

    public static Response.Listener<JSONObject> jsonListener(final ApiCallback callback) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }
        };
    }

    public static Response.Listener<String> stringListener(final ApiCallback callback) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }
        };
    }

    public static Response.ErrorListener errorListener(final ApiCallback callback) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Stays empty when the error carries no network response, such as when no answer
                // came from the server, or when the bytes cannot be decoded.
                String errorBody = "";
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    try {
                        errorBody = new String(response.data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // The body is logged before the null check, so it is logged even when the result
                // is dropped.
                Log.d("ApiCallbacks", "request failed: " + errorBody);
                if (callback != null) {
                    callback.onFailure(errorBody);
                }
            }
        };
    }
}
