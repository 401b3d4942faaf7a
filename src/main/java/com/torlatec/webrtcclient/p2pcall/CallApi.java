package com.torlatec.webrtcclient.p2pcall;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torlatec.webrtcclient.commonutils.LogUtils;
import com.torlatec.webrtcclient.ApiHelper;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API calls for p2p call information
 */
public class CallApi {
	
	private static String logTag = "p2pCallApi";


	/**
	 * Create the error listener for the API request
	 */

	private static Response.ErrorListener createStringListener(
			final ApiCallbacks.ApiCallback callback){
		return new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError volleyError) {

				// The body stays empty when there is no network response, such as on a timeout, so
				// the callback may receive an empty string.
				String body = "";

				//get response body and parse with appropriate encoding
				if(volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
					try {
						body = new String(volleyError.networkResponse.data,"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}

				LogUtils.logDebug(logTag, body);

				if(callback != null)
				{
					// callback may be null; in that case the error is not reported to any caller.
					callback.onFailure(body);
				}
			}
		};

	}

	/**
	 * call api for saving call information
	 *
	 */
	  
	public static void saveCall(CallSaveData callSsaveData,ApiCallbacks.ApiCallback callback)
	{
		//get  a  app instance
		MyApplication app = MyApplication.getInstance();
		//get the user id used in the api url
		String userId = app.getUserInfo().getToken();
		//get  api  URI   from res/values/strings
		String api = String.format(app.getPortalServerUrl(R.string.api_p2p_save), userId);

		ApiHelper.prepareRequest();

		LogUtils.logDebug("apiP2PCallSve url ", api);
		//init json  parameters for post  to your  app server
		JSONObject params = new JSONObject();

		// A JSONException is only printed. The request is still sent with the fields added before
		// it.
		try {
			params.put("callType", callSsaveData.getCallType());
			params.put("callTime", callSsaveData.getCallTime());
			params.put("callResult", callSsaveData.getCallResult());
			params.put("telphone", callSsaveData.getTelphone());
			params.put("name", callSsaveData.getName());

		} catch (JSONException e) {
			e.printStackTrace();
		}

		//print request json  data
		LogUtils.logDebug("apiP2PCallSve json", params.toString());

		//create  a  json  request  with volley
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, api, params,
				createJsonResponseListener(callback), createStringListener(callback)){

			@Override
			public Map<String, String> getHeaders() {
				// These three headers are the only ones this request adds.
				Map<String, String> headers = new HashMap<>();
				headers.put("Charset", "utf-8");
				headers.put("Accept-Charset", "utf-8");
				headers.put("Content-Type", "application/json; charset=UTF-8");
				return headers;
			}
		};

		// This sets a 30,000 ms timeout, 1 retry, and a backoff multiplier of 1.0. The retry also
		// waits 30 s, so a failure can take about 60 s to report.
		request.setRetryPolicy(new DefaultRetryPolicy(30*1000
				, 1,1.0f));

		// The tag lets queued save requests be cancelled together through the request queue.
		app.getStatisticsAgent().add(request).setTag("p2PCallSveRequest");

	}


	/**
	 *  Create  json  response listener   for  json  request
	 */

	private static Response.Listener<JSONObject> createJsonResponseListener(
			final ApiCallbacks.ApiCallback callback)
	{
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				//print  responese json
				try {
					LogUtils.logDebug(logTag, jsonObject.toString());

					//the app server marks a successful request with "success"
					boolean success = jsonObject.getBoolean("success");
					if(success){
						if(callback != null){
							callback.onSuccess(jsonObject);
						}
					}else{
						//if fail, return the app server error message
						if(callback != null){
							// msg is read only when a callback exists.
							String  msg = jsonObject.getString("msg");
							callback.onFailure(msg);
						}
					}
				} catch (JSONException e) {

					// If "success" is missing, or "msg" is missing on failure, the exception lands
					// here and its text goes to onFailure.
					e.printStackTrace();
					if (callback != null) {
						callback.onFailure(e.toString());
					}
				}


			}
		};
	}
}
