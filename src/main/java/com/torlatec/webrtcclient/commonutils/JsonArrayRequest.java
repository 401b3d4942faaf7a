/*
 * A Volley request that sends a JSON array as its body and expects an object in reply. The base
 * JsonRequest sends the body and content type; this class only turns the reply bytes into a
 * JSONObject for the listener.
 */
package com.torlatec.webrtcclient.commonutils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Replies parse as a JSON object (the portal's envelope). A null array sends no body. */
public class JsonArrayRequest extends JsonRequest<JSONObject> {

    public JsonArrayRequest(int method, String url, JSONArray body,
                            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, body == null ? null : body.toString(), listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, or PROTOCOL_CHARSET when the header
            // names none.
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            // Cache headers are parsed so Volley can cache the reply. A body that is not a JSON
            // object, such as a bare array, fails here and reaches the error listener as a
            // ParseError.
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
