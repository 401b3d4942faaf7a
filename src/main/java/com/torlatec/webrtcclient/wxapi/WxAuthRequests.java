package com.torlatec.webrtcclient.wxapi;

import android.content.res.Resources;

import com.a.a.a.g;
import com.a.a.a.k;
import com.a.a.e;
import com.a.a.m;
import com.a.a.n;
import com.a.a.p;
import com.a.a.u;
import com.b.a.e_2;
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
	 * Failure path shared by every request: the callback gets the response body as UTF-8 text, or
	 * an empty string when there is no response or no body. A null callback is skipped.
	 */
	private static p.a_2 createErrorListener(final ApiCallbacks.ApiCallback callback) {
		return new p.a_2() {
			@Override
			public void a(u volleyError) {
				com.a.a.k networkResponse = volleyError.a;
				String resultString = "";
				if (networkResponse != null && networkResponse.b != null) {
					try {
						resultString = new String(networkResponse.b, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				if (callback != null)
					callback.onFailure(resultString);
			}
		};
	}

	private static p.b_2<JSONObject> createSuccessListener(final ApiCallbacks.ApiCallback callback) {
		return new p.b_2<JSONObject>() {
			@Override
			public void a(JSONObject result) {
				e_2.a("WXListener").b(result.toString());
				callback.onSuccess(result);
			}
		};
	}

	public static void getAccessToken(String code,ApiCallbacks.ApiCallback callback){
		Resources resources = MyApplication.getInstance().getResources();
		// Argument order must match the placeholders in api_wx_get_access_token: app id, secret,
		// then the code from the login response.
		String url = String.format(resources.getString(R.string.api_wx_get_access_token),"YOUR_WECHAT_APP_ID","YOUR_WECHAT_APP_SECRET",code);

		k jsonRequest = new k(0, url, null, createSuccessListener(callback), createErrorListener(callback)) {
			@Override
			public Map<String, String> i() {
				HashMap<String, String> headers = new HashMap<>();
				headers.put("Charset", "utf-8");
				headers.put("Accept-Charset", "utf-8");
				headers.put("Accept", "application/json");
				headers.put("Content-Type", "application/json; charset=UTF-8");
				return headers;
			}
		};
		jsonRequest.a(new e(30000, 1, 1.0f));

		MyApplication.getInstance().getStatisticsAgent().a(jsonRequest).a((Object) "getWXAccessTokenRequest");
	}

	public static void refreshAccessToken(ApiCallbacks.ApiCallback callback){
		// Reads the refresh token that WXEntryActivity stores in serverAddress, so this depends on
		// an earlier successful token exchange.
		String rf_token = MyApplication.getInstance().getLoginInfo().getServerAddress();
		Resources resources = MyApplication.getInstance().getResources();
		String url = String.format(resources.getString(R.string.api_wx_refresh_token),"YOUR_WECHAT_APP_ID",rf_token);

		k jsonRequest = new k(0, url, null, createSuccessListener(callback), createErrorListener(callback)) {
			@Override
			public Map<String, String> i() {
				HashMap<String, String> headers = new HashMap<>();
				headers.put("Charset", "utf-8");
				headers.put("Accept-Charset", "utf-8");
				headers.put("Accept", "application/json");
				headers.put("Content-Type", "application/json; charset=UTF-8");
				return headers;
			}
		};
		jsonRequest.a(new e(30000, 1, 1.0f));

		MyApplication.getInstance().getStatisticsAgent().a(jsonRequest).a((Object) "refreshAccessTokenRequest");
	}

	public static void verifyAccessToken(ApiCallbacks.ApiCallback callback){
		MyApplication context = MyApplication.getInstance();
		// Account holds the access token and sessionId the openid, as stored by WXEntryActivity;
		// the format string expects them in that order.
		String accessToken = context.getLoginInfo().getAccount();
		String openId = context.getLoginInfo().getSessionId();
		Resources resources = context.getResources();
		String url = String.format(resources.getString(R.string.api_wx_verify_token),accessToken,openId);

		k jsonRequest = new k(0, url, null, createSuccessListener(callback), createErrorListener(callback)) {
			@Override
			public Map<String, String> i() {
				HashMap<String, String> headers = new HashMap<>();
				headers.put("Charset", "utf-8");
				headers.put("Accept-Charset", "utf-8");
				headers.put("Accept", "application/json");
				headers.put("Content-Type", "application/json; charset=UTF-8");
				return headers;
			}
		};
		jsonRequest.a(new e(30000, 1, 1.0f));

		context.getStatisticsAgent().a(jsonRequest).a((Object) "refreshAccessTokenRequest");
	}

	public static void getUserInfo(ApiCallbacks.ApiCallback callback){
		MyApplication context = MyApplication.getInstance();
		// Same field mapping and argument order as verifyAccessToken.
		String accessToken = context.getLoginInfo().getAccount();
		String openId = context.getLoginInfo().getSessionId();
		Resources resources = context.getResources();
		String url = String.format(resources.getString(R.string.api_wx_get_userinfo),accessToken,openId);

		WxJsonRequest jsonRequest = new WxJsonRequest(url, null, createSuccessListener(callback), createErrorListener(callback)) {
			@Override
			public Map<String, String> i() {
				HashMap<String, String> headers = new HashMap<>();
				headers.put("Charset", "utf-8");
				headers.put("Accept-Charset", "utf-8");
				headers.put("Accept", "application/json");
				headers.put("Content-Type", "application/json; charset=UTF-8");
				return headers;
			}
		};
		jsonRequest.a(new e(30000, 1, 1.0f));

		context.getStatisticsAgent().a(jsonRequest).a((Object) "refreshAccessTokenRequest");
	}

	/**
	 * Request that parses the response body itself into a JSON object and hands it to the given
	 * success listener.
	 */
	static class WxJsonRequest extends n {
		private Map<String, String> headers;
		private p.b_2<JSONObject> listener;


		public WxJsonRequest(String url, Map<String, String> params, p.b_2<JSONObject> listener, p.a_2 errorListener) {
			super(0, url, errorListener);
			this.listener = listener;
			// Whatever is passed as params is what n() returns; getUserInfo passes null.
			this.headers = params;
		}

		@Override
		protected p<JSONObject> a(com.a.a.k response) {
			p<JSONObject> volleyResponse;
			try {
				// Always decoded as UTF-8, whatever charset the response declares; a body that is
				// not a JSON object becomes an error result instead of an exception.
				String jsonString = new String(response.b, "utf-8");
				volleyResponse = p.a(new JSONObject(jsonString), g.a(response));
			} catch (UnsupportedEncodingException e) {
				volleyResponse = p.a(new m(e));
			} catch (JSONException je) {
				volleyResponse = p.a(new m(je));
			}
			return volleyResponse;
		}

		protected void deliverJson(JSONObject response) {
			listener.a(response);
		}

		// Hands the parsed JSON on to the success listener.
		@Override
		protected void b(Object response) {
			deliverJson((JSONObject) response);
		}

		@Override
		protected Map<String, String> n() {
			return headers;
		}
	}
}
