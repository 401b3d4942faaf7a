/*
 * Builds Volley GET requests for WeChat's OAuth endpoints and passes them to the object returned
 * by getStatisticsAgent. Each public method fills a URL template from getWxApiUrl with values
 * taken from its arguments or from the LoginInfo stored by WXEntryActivity. Each request also gets
 * the same JSON headers and a 30-second retry policy. The caller's ApiCallback is wrapped in a
 * shared success listener and a shared error listener. refreshAccessToken, verifyAccessToken and
 * getUserInfo read the tokens that a successful getAccessToken leads WXEntryActivity to store, so
 * they assume LoginInfo is already set.
 */
package com.torlatec.webrtcclient.wxapi;

import android.content.res.Resources;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlatec.webrtcclient.commonutils.LogUtils;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WxAuthRequests {
	/**
	 * Turns any Volley failure into onFailure with the response body decoded as UTF-8. If there is
	 * no response, as on a timeout, or no body, it passes an empty string. A null callback is
	 * skipped.
	 */
	private static Response.ErrorListener createErrorListener(final ApiCallbacks.ApiCallback callback) {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				com.android.volley.NetworkResponse networkResponse = volleyError.networkResponse;
				String resultString = "";
				if (networkResponse != null && networkResponse.data != null) {
					try {
						resultString = new String(networkResponse.data, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				if (callback != null)
					callback.onFailure(resultString);
			}
		};
	}

	/**
	 * Logs the JSON and forwards it unchanged to onSuccess; callers receive it as Object and cast
	 * it back to JSONObject.
	 */
	private static Response.Listener<JSONObject> createSuccessListener(final ApiCallbacks.ApiCallback callback) {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject result) {
				LogUtils.logDebug("WXListener", result.toString());
				callback.onSuccess(result);
			}
		};
	}

	public static void getAccessToken(String code,ApiCallbacks.ApiCallback callback){
		Resources resources = MyApplication.getInstance().getResources();
		// The template takes three %s values in order: app id, secret, then the auth code from
		// WXEntryActivity.
		String url = String.format(MyApplication.getInstance().getWxApiUrl(R.string.api_wx_get_access_token),"YOUR_WECHAT_APP_ID","YOUR_WECHAT_APP_SECRET",code);

		// Method 0 is Volley's GET, and the null argument means no request body.
		JsonObjectRequest jsonRequest = new JsonObjectRequest(0, url, null, createSuccessListener(callback), createErrorListener(callback)) {
			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> headers = new HashMap<>();
				headers.put("Charset", "utf-8");
				headers.put("Accept-Charset", "utf-8");
				headers.put("Accept", "application/json");
				headers.put("Content-Type", "application/json; charset=UTF-8");
				return headers;
			}
		};
		// 30000 ms timeout, one retry, multiplier 1.0: Volley adds timeout×multiplier before
		// retrying, so the second attempt waits 60000 ms.
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));

		MyApplication.getInstance().getStatisticsAgent().add(jsonRequest).setTag((Object) "getWXAccessTokenRequest");
	}

	public static void refreshAccessToken(ApiCallbacks.ApiCallback callback){
		// The refresh token is read from serverAddress, where requestAccessToken in
		// WXEntryActivity put it.
		String rf_token = MyApplication.getInstance().getLoginInfo().getServerAddress();
		Resources resources = MyApplication.getInstance().getResources();
		String url = String.format(MyApplication.getInstance().getWxApiUrl(R.string.api_wx_refresh_token),"YOUR_WECHAT_APP_ID",rf_token);

		JsonObjectRequest jsonRequest = new JsonObjectRequest(0, url, null, createSuccessListener(callback), createErrorListener(callback)) {
			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> headers = new HashMap<>();
				headers.put("Charset", "utf-8");
				headers.put("Accept-Charset", "utf-8");
				headers.put("Accept", "application/json");
				headers.put("Content-Type", "application/json; charset=UTF-8");
				return headers;
			}
		};
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));

		MyApplication.getInstance().getStatisticsAgent().add(jsonRequest).setTag((Object) "refreshAccessTokenRequest");
	}

	public static void verifyAccessToken(ApiCallbacks.ApiCallback callback){
		MyApplication context = MyApplication.getInstance();
		// Access token and openid come from the account and sessionId fields filled in by
		// WXEntryActivity.
		String accessToken = context.getLoginInfo().getAccount();
		String openId = context.getLoginInfo().getSessionId();
		Resources resources = context.getResources();
		String url = String.format(MyApplication.getInstance().getWxApiUrl(R.string.api_wx_verify_token),accessToken,openId);

		JsonObjectRequest jsonRequest = new JsonObjectRequest(0, url, null, createSuccessListener(callback), createErrorListener(callback)) {
			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> headers = new HashMap<>();
				headers.put("Charset", "utf-8");
				headers.put("Accept-Charset", "utf-8");
				headers.put("Accept", "application/json");
				headers.put("Content-Type", "application/json; charset=UTF-8");
				return headers;
			}
		};
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));

		// Same tag string as refreshAccessToken, and getUserInfo uses it too, so anything keyed on
		// that tag matches all three requests.
		context.getStatisticsAgent().add(jsonRequest).setTag((Object) "refreshAccessTokenRequest");
	}

	public static void getUserInfo(ApiCallbacks.ApiCallback callback){
		MyApplication context = MyApplication.getInstance();
		String accessToken = context.getLoginInfo().getAccount();
		String openId = context.getLoginInfo().getSessionId();
		Resources resources = context.getResources();
		String url = String.format(MyApplication.getInstance().getWxApiUrl(R.string.api_wx_get_userinfo),accessToken,openId);

		// Uses WxJsonRequest rather than JsonObjectRequest, so the body is always decoded as UTF-8
		// whatever charset the response headers declare.
		WxJsonRequest jsonRequest = new WxJsonRequest(url, null, createSuccessListener(callback), createErrorListener(callback)) {
			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> headers = new HashMap<>();
				headers.put("Charset", "utf-8");
				headers.put("Accept-Charset", "utf-8");
				headers.put("Accept", "application/json");
				headers.put("Content-Type", "application/json; charset=UTF-8");
				return headers;
			}
		};
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));

		context.getStatisticsAgent().add(jsonRequest).setTag((Object) "refreshAccessTokenRequest");
	}

	/**
	 * Minimal GET request whose result is a JSONObject; only getUserInfo uses it.
	 */
	static class WxJsonRequest extends Request {
		/**
		 * Holds the params map, not HTTP headers; the anonymous subclass in getUserInfo supplies
		 * headers through getHeaders.
		 */
		private Map<String, String> headers;
		private Response.Listener<JSONObject> listener;


		public WxJsonRequest(String url, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			super(0, url, errorListener);
			this.listener = listener;
			// Whatever is passed as params is what getParams() returns; getUserInfo passes null.
			this.headers = params;
		}

		@Override
		protected Response<JSONObject> parseNetworkResponse(com.android.volley.NetworkResponse response) {
			Response<JSONObject> volleyResponse;
			try {
				String jsonString = new String(response.data, "utf-8");
				volleyResponse = Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
			} catch (UnsupportedEncodingException e) {
				volleyResponse = Response.error(new ParseError(e));
			} catch (JSONException je) {
				volleyResponse = Response.error(new ParseError(je));
			}
			return volleyResponse;
		}

		/**
		 * Calls the listener built by createSuccessListener, which logs the JSON and forwards it
		 * to the ApiCallback.
		 */
		protected void deliverJson(JSONObject response) {
			listener.onResponse(response);
		}

		// Hands the parsed JSON on to the success listener.
		@Override
		protected void deliverResponse(Object response) {
			deliverJson((JSONObject) response);
		}

		@Override
		protected Map<String, String> getParams() {
			return headers;
		}
	}
}
