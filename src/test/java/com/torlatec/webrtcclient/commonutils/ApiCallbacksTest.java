/*
 * Checks the Volley listeners made by ApiCallbacks. JSON and string responses reach onSuccess
 * unchanged, whatever their "success" flag says. Errors reach onFailure as the error response's
 * body text, or as an empty string when there is no response.
 */
package com.torlatec.webrtcclient.commonutils;

import static org.junit.Assert.assertEquals;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiCallbacksTest {

    /**
     * Both lists keep arrival order, so each index matches the order of the calls below.
     */
    private final List<Object> successes = new ArrayList<>();
    private final List<String> failures = new ArrayList<>();
    private final ApiCallbacks.ApiCallback callback = new ApiCallbacks.ApiCallback() {
        @Override
        public void onSuccess(Object response) {
            successes.add(response);
        }

        @Override
        public void onFailure(String error) {
            failures.add(error);
        }
    };

    @Test
    public void envelopesReachOnSuccessWholeAndErrorsOnFailure() throws Exception {
        JSONObject ok = new JSONObject("{\"success\":true,\"msg\":\"\",\"code\":0,\"data\":{\"JSESSIONID\":\"s1\"}}");
        JSONObject refused = new JSONObject("{\"success\":false,\"msg\":\"expired\",\"code\":507}");
        ApiCallbacks.jsonListener(callback).onResponse(ok);
        // The callers read success and code themselves (e.g. 507 asks to log in again).
        ApiCallbacks.jsonListener(callback).onResponse(refused);
        // The string listener passes the raw text on, without parsing it.
        ApiCallbacks.stringListener(callback).onResponse("{\"success\":true}");
        assertEquals("s1", ((JSONObject) successes.get(0)).getJSONObject("data").getString("JSESSIONID"));
        // A refused envelope (code 507) still arrives through onSuccess.
        assertEquals(507, ((JSONObject) successes.get(1)).getInt("code"));
        assertEquals("{\"success\":true}", successes.get(2));

        byte[] body = "{\"msg\":\"服务器错误\"}".getBytes(StandardCharsets.UTF_8);
        // The error body is bytes encoded as UTF-8. onFailure gets the same text back, non-ASCII
        // characters included.
        ApiCallbacks.errorListener(callback).onErrorResponse(new VolleyError(new NetworkResponse(body)));
        // This error has no network response, so onFailure gets an empty string.
        ApiCallbacks.errorListener(callback).onErrorResponse(new VolleyError("timeout"));
        assertEquals("{\"msg\":\"服务器错误\"}", failures.get(0));
        assertEquals("", failures.get(1));
        // No error reached onSuccess.
        assertEquals(3, successes.size());
    }
}
