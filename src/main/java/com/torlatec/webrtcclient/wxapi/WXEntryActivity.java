/*
 * Receives WeChat SDK callbacks for a login or share started elsewhere in the app. onCreate and
 * onNewIntent hand the intent to the application-wide IWXAPI, which calls back onReq or onResp
 * here. A successful auth response passes its code to requestAccessToken, which stores the
 * returned tokens as the application's LoginInfo. Every branch of onReq and onResp calls finish.
 */
package com.torlatec.webrtcclient.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.torlatec.webrtcclient.commonutils.LogUtils;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.login.LoginInfo;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	/**
	 * Copied from MyApplication in onCreate; onNewIntent relies on onCreate having set it on this
	 * instance.
	 */
	private IWXAPI wxApi;

	/**
	 * Asynchronous: the activity has usually finished by the time the callback runs, and the
	 * callback writes only to MyApplication, never to the activity.
	 */
	private void requestAccessToken(String code){
		WxAuthRequests.getAccessToken(code, new ApiCallbacks.ApiCallback() {
			@Override
			public void onSuccess(Object result) {
				LogUtils.logDebug("getWXAccessToken success", result.toString());
				try {
					JSONObject data = (JSONObject) result;
					// Response keys are mapped onto LoginInfo setters with other names;
					// WxAuthRequests later reads the refresh token back through getServerAddress,
					// and the access token and openid through getAccount and getSessionId. Any
					// missing key throws JSONException, and then nothing is stored.
					LoginInfo loginInfo = new LoginInfo();
					loginInfo.setAccount(data.getString("access_token"));
					loginInfo.setLoginType(data.getInt("expires_in"));
					loginInfo.setServerAddress(data.getString("refresh_token"));
					loginInfo.setSessionId(data.getString("openid"));
					loginInfo.setToken(data.getString("scope"));
					loginInfo.setDeviceId("unionid");
					MyApplication.getInstance().setLoginInfo(loginInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String detail) {
				LogUtils.logDebug("getWXAccessToken fail", detail);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("微信","微信响应页面");
		wxApi = MyApplication.wxApi;
		MyApplication.wxApi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Makes later getIntent calls return this newer intent.
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq baseReq) {
		Log.d("微信","BaseReq:"+baseReq.getType());
		switch (baseReq.getType()) {
			case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
				Log.d("微信","ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX");
				break;
			case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
				Log.d("微信","ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX");
				break;
			default:
				break;
		}
		// Requests from WeChat are only logged; the activity closes whatever their type.
		finish();
	}

	@Override
	public void onResp(BaseResp baseResp) {
		Log.d("微信","BaseResp:"+baseResp.errCode);
		String result = "";
		switch (baseResp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				switch (baseResp.getType()) {
					// Type 1 is the auth response, so only this branch casts to SendAuth.Resp;
					// type 2 is a share.
					case 1:
						String code = ((SendAuth.Resp) baseResp).code;
						LogUtils.logDebug("code = ", code);
						requestAccessToken(code);
						Toast.makeText(this, result, Toast.LENGTH_LONG).show();
						finish();
						break;
					case 2:
						result = "亲，分享成功了";
						Toast.makeText(this, result, Toast.LENGTH_LONG).show();
						finish();
						break;
					default:
						Toast.makeText(this, result, Toast.LENGTH_LONG).show();
						finish();
						break;
				}

				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				// Type 2 (share) selects the share-cancel text; any other type selects the
				// login-cancel text.
				result = 2 == baseResp.getType() ? "取消分享" : "取消登录";
				Toast.makeText(this, result, Toast.LENGTH_LONG).show();
				finish();
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				result = "认证失败";
				Toast.makeText(this, result, Toast.LENGTH_LONG).show();
				finish();
				break;
			default:
				result = "errcode_unknown";
				Toast.makeText(this, result, Toast.LENGTH_LONG).show();
				finish();
				break;
		}
	}
}
