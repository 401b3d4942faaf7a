/*
 * Reacts to connectivity broadcasts by checking the active network, debouncing, and then running
 * either the connected or the disconnected path. When a token is stored, the connected path
 * refreshes it; if the refresh fails it logs in again with the saved phone number and password,
 * and a rejected login shows a toast or an expiry dialog. The disconnected path shows a toast,
 * ends a float-window call if one is showing, and sends a local broadcast. onReceive stores the
 * context that every later step uses, so it must run before the other instance methods.
 */
package com.torlatec.webrtcclient.commonutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;

import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.conference.FloatWindowHelper;
import com.torlatec.webrtcclient.login.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @类名 NetworkChangeReceiver
 * @描述 监听网络改变
 */
public class NetworkChangeReceiver extends BroadcastReceiver {


    /**
     * The app's own type codes, returned by getNetworkType; they are not ConnectivityManager's
     * TYPE_ numbers.
     */
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_ETHERNET = 3;
    public static int TYPE_CONNECTED_OTHER = 9;
    public static int TYPE_NONE = 0;
    /**
     * Minimum gap in milliseconds between two handled connect events, and between two handled
     * disconnect events.
     */
    private static final Long connectedDebounceMillis = Long.valueOf(2000L);
    private static final Long disconnectedDebounceMillis = Long.valueOf(1000L);
    SharedPreferences preferences;
    private Context context = null;
    private LocalBroadcastManager localBroadcastManager = null;

    /**
     * Wi-Fi, Ethernet and mobile are reported from the active network's type even when it is not
     * connected. Any other type is reported only while connected, and no active network gives
     * TYPE_NONE.
     */
    public static int getNetworkType(Context context) {
        int netType = TYPE_NONE;
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                netType = TYPE_WIFI;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                netType = TYPE_ETHERNET;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                netType = TYPE_MOBILE;
            } else if (networkInfo.isConnected()) {
                netType = TYPE_CONNECTED_OTHER;
            }
        } else {
            netType = TYPE_NONE;
        }
        return netType;
    }

    private void refreshToken() {
        // On success the response's string form becomes the stored token; any failure falls
        // through to relogin with the saved credentials.
        ApiClient.refreshToken(MyApplication.getInstance().getUserInfo().getToken(), new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.i("apiRefreshToken", "token refreshed");
                String token = response.toString();
                MyApplication.getInstance().getUserInfo().setToken(token);
            }

            @Override
            public void onFailure(String requestId) {
                Log.i("apiRefreshToken", "apiRefreshTokenFail:" + requestId + ",重新登录一次");
                relogin();
            }
        });
    }

    /**
     * A receiver has no screen of its own, so the dialog is an overlay window in the app's theme,
     * as the float window is; where the app may not draw over other apps, the message is toasted.
     */
    private void showLoginExpiredDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            AppHelper.showToast(context, context.getResources().getString(R.string.str_login_expired_error));
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppTheme));
        builder.setMessage(context.getResources().getString(R.string.str_login_expired_error))
                .setPositiveButton(
                        context.getResources().getString(R.string.str_forget_it),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(
                        context.getResources().getString(R.string.str_dial),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The negative button dials the hotline number from resources; the
                                // positive button only closes the dialog.
                                AppHelper.callPhone(
                                        context.getResources().getString(R.string.str_customer_hotline_number),
                                        context);
                            }
                        });
        AlertDialog dialog = builder.create();
        // Overlay windows use TYPE_APPLICATION_OVERLAY from Android O on, and TYPE_PHONE before
        // that.
        dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
        dialog.show();
    }


    public void onNetworkDisconnected() {

        AppHelper.showToast(context, context.getResources().getString(R.string.str_network_error));
        // A call still shown in the float window is ended as soon as the network is lost.
        if (FloatWindowHelper.getInstance().isShowing()) {
            FloatWindowHelper.getInstance().endCall();
        }
        // Receivers registered with LocalBroadcastManager for networkDisconnectAction learn of the
        // loss here.
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        Intent netIntent = new Intent();
        netIntent.setAction(BroadcastActions.networkDisconnectAction);
        localBroadcastManager.sendBroadcast(netIntent);
        Log.i("NetworkState", "网络断开了");
    }

    public void onNetworkConnected() {
        Log.i("NetworkState", "网络连上了");

        // With no stored token there is no session to refresh, so nothing is sent.
        if (!TextUtils.isEmpty(MyApplication.getInstance().getUserInfo().getToken())) {
            refreshToken();
        }
    }


    public void relogin() {
        Log.i("relogin", "relogin begin");
        ApiClient.login(MyApplication.getInstance().getUserInfo().getPhoneNumber(), MyApplication.getInstance().getUserInfo().getPassword(), new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject json = (JSONObject) response;
                    LogUtils.logDebug("relogin", "relogin response received");
                    // A missing success, data, JSESSIONID, code or msg field throws JSONException.
                    // It is only printed, and the logged-in flag stays as it was.
                    boolean success = json.getBoolean("success");
                    if (success) {
                        JSONObject data = json.getJSONObject("data");
                        String token = data.getString("JSESSIONID");
                        MyApplication.getInstance().setLoggedIn(true);
                        MyApplication.getInstance().getUserInfo().setToken(token);
                    } else {
                        int code=0;
                        // A code string that AppHelper.isInvalidString rejects is treated as 0 and
                        // shown as a toast of msg; only 507 opens the login-expired dialog.
                        if (AppHelper.isInvalidString(json.getString("code"))) {
                            code=0;
                        } else {
                            code=json.getInt("code");
                        }
                        switch (code) {
                            case 507:
                                showLoginExpiredDialog();
                                break;
                            default:
                                AppHelper.showToast(context, json.getString("msg"));
                                break;
                        }
                        MyApplication.getInstance().setLoggedIn(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(String requestId) {
                Log.i("relogin", "apiLogin fail:" + requestId);
                // A request that fails outright also marks the user logged out, with no message
                // shown.
                MyApplication.getInstance().setLoggedIn(false);
            }
        });
    }


    @Override
    public final void onReceive(Context context, Intent intent) {
        this.context = context;
        // The timestamps live in the default SharedPreferences, so the debounce holds across
        // receiver instances.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            // 防抖动
            if (System.currentTimeMillis() - preferences.getLong("LASTTIMECONNECTED", 0) >= connectedDebounceMillis) {
                // A connect event 1500 ms after the last handled one is dropped, and one 2500 ms
                // after is handled. commit writes the time synchronously before onNetworkConnected
                // runs.
                preferences.edit().putLong("LASTTIMECONNECTED", System.currentTimeMillis()).commit();
                onNetworkConnected();
            }

        } else {
            // 防抖动
            if (System.currentTimeMillis() - preferences.getLong("LASTTIMEDISCONNECTED", 0) >= disconnectedDebounceMillis) {
                // The disconnect time is stored apart from the connect time, so each direction is
                // debounced on its own.
                preferences.edit().putLong("LASTTIMEDISCONNECTED", System.currentTimeMillis()).commit();
                onNetworkDisconnected();
            }
        }
    }


}
