/*
 * Shows the signed-in user's profile screen and routes its taps to other screens, a hotline call
 * dialog and logout. onCreateView records the fragment as the static instance and caches the
 * application, its user info and that user's PersonalVmr. It then inflates the layout, lets
 * initViews fill the labels and wire the listeners, registers a local broadcast receiver and
 * starts the access-token check through WxAuthRequests. loadCurrentUserInfo rewrites the cached
 * user and VMR from the server and refreshes the labels. It runs on a pull-to-refresh or when a
 * my-info-change broadcast arrives. onDestroyView unregisters the receiver registered in
 * onCreateView, so each created view registers exactly one receiver and removes it again.
 */
package com.torlatec.webrtcclient.myhomepage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlatec.webrtcclient.commonutils.LogUtils;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.torlatec.webrtcclient.BaseFragment;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.AvatarColors;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.contact.ContactInfo;
import com.torlatec.webrtcclient.login.ApiClient;
import com.torlatec.webrtcclient.login.ChangePasswordActivity;
import com.torlatec.webrtcclient.login.UserLoginActivity;
import com.torlatec.webrtcclient.p2pcall.juphone.a.CloudManager;
import com.torlatec.webrtcclient.ui.AppTextView;
import com.torlatec.webrtcclient.ui.CircleImageView;
import com.torlatec.webrtcclient.wxapi.WxAuthRequests;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class MyHomePageFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Extra key under which openUserInfo passes currentUser to UserInfoActivity; the receiving
     * screen has to read the same key.
     */
    public static String CURRENT_USER_KEY = "CURUSERINFO";
    private AppTextView nameText;
    private AppTextView emailText;
    private AppTextView cloudRoomText;
    private ContactInfo currentUser;
    private MyApplication application;
    /**
     * Starts as an empty object, but onCreateView replaces it with the user's own PersonalVmr
     * before initViews reads its number.
     */
    private PersonalVmr personalVmr = new PersonalVmr();
    private TextView customerNumberText;

    private CircleImageView headImage;
    private AppTextView headText;
    /**
     * Created in registerLoginReceiver and removed in unregisterLoginReceiver; it stays null until
     * a view has been created.
     */
    private BroadcastReceiver userInfoReceiver = null;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * The fragment whose view was created last; the hotline dialog dials from its activity.
     */
    private static MyHomePageFragment instance;

    public MyHomePageFragment() {
    }

    /**
     * Returns null until some instance has created its view; the hotline dialog's call button
     * depends on it.
     */
    public static MyHomePageFragment getInstance() {
        return instance;
    }

    /**
     * Requires currentUser, personalVmr and application to be set, which onCreateView does before
     * calling this; the labels show the cached values until a refresh replaces them.
     */
    protected void initViews(View view) {

        AppTextView btLogoutText = view.findViewById(R.id.logout_text);
        btLogoutText.setOnClickListener(this);

        nameText = view.findViewById(R.id.cur_name_text);
        emailText = view.findViewById(R.id.cur_email_text);
        cloudRoomText = view.findViewById(R.id.cloud_room_text);

        RelativeLayout changeLoginPwdRelative = view.findViewById(R.id.change_login_pwd_relative);
        changeLoginPwdRelative.setOnClickListener(this);

        headImage = view.findViewById(R.id.head_image);
        headImage.setOnClickListener(this);

        headText = view.findViewById(R.id.head_text);
        headText.setOnClickListener(this);

        RelativeLayout cloudRoomRelative = view.findViewById(R.id.cloud_room_relative);
        cloudRoomRelative.setOnClickListener(this);

        RelativeLayout aboutRelative = view.findViewById(R.id.about_relative);
        aboutRelative.setOnClickListener(this);

        RelativeLayout helpRelative = view.findViewById(R.id.help_support_relative);
        helpRelative.setOnClickListener(this);
        // Values 1 and 2 append a suffix to the shown name; any value other than 0, 1 or 2 leaves
        // nameText unchanged by this switch.
        switch (MyApplication.getInstance().environment) {
            case 0:
                this.nameText.setText(currentUser.getCompany());
                break;
            case 1:
                this.nameText.setText(currentUser.getCompany() + "(测试环境)");
                break;
            case 2:
                this.nameText.setText(currentUser.getCompany() + "(开发环境)");
        }

        // title holds the email under the field mapping used by loadCurrentUserInfo; an invalid
        // one shows the str_null text instead.
        if (AppHelper.isInvalidString(currentUser.getTitle())) {
            this.emailText.setText(this.getResources().getString(R.string.str_null));
        } else {
            this.emailText.setText(currentUser.getTitle());
        }
        this.cloudRoomText.setText(personalVmr.getNumber());
        this.headText.setBackgroundResource(AvatarColors.getAvatarBackground(currentUser.getUserId()));
        String headStr = currentUser.getCompany();

        // Keeps only the last two characters as the avatar text, e.g. "Alice" becomes "ce"; a name
        // of one character is shown whole.
        if (headStr.length() >= 2) {
            headStr = headStr.substring(headStr.length() - 2);
        }
        headText.setText(headStr);

        String headUrl = application.getPortalServerUrl(R.string.head_url);
        // sipAccount holds the head image path taken from headImageUrl, and it fills the head_url
        // format string.
        String sHeadPaths = String.format(headUrl, currentUser.getSipAccount());

        LogUtils.logDebug("sHeadPaths", sHeadPaths);
        Bitmap headBitmap;
        try {
            // The download runs inside this call; if it throws IOException, the image view keeps
            // whatever the layout gave it.
            headBitmap = AppHelper.downloadBitmap(sHeadPaths);
            headImage.setImageBitmap(headBitmap);

        } catch (IOException e) {
            e.printStackTrace();
        }
        /***刷新控件*/
        final RefreshLayout refreshLayout = view.findViewById(R.id.refreshLayout);

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                loadCurrentUserInfo();
                // Closes the refresh indicator after 2000 ms, whether or not the user-info reply
                // has arrived by then, because loadCurrentUserInfo returns before its callback
                // runs.
                refreshLayout.finishRefresh(2000);
            }
        });
        View languageView = view.findViewById(R.id.language_relative);
        languageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //语言切换
                Intent langugeIntent = new Intent(getActivity(), LanguageActivity.class);
                startActivity(langugeIntent);

            }
        });
        customerNumberText = view.findViewById(R.id.customer_number_text);
        // The hotline number comes from a string resource and is read back from this view when its
        // row is tapped.
        customerNumberText.setText(getResources().getString(R.string.str_customer_hotline_number));
        RelativeLayout helpQuickFeedbackRelative = view.findViewById(R.id.help_quick_feedback_relative);
        helpQuickFeedbackRelative.setOnClickListener(this);

        RelativeLayout helpCustomerHotlineRelative = view.findViewById(R.id.help_customer_hotline_relative);
        helpCustomerHotlineRelative.setOnClickListener(this);
        RelativeLayout registerRelative = view.findViewById(R.id.register_relative);
        registerRelative.setOnClickListener(this);

    }

    private void openHelpActivity(ContactInfo currentUser) {
        Intent helpIntent = new Intent(getActivity(), HelpActivity.class);
        helpIntent.putExtra("CURRENTUSER", currentUser);

        startActivity(helpIntent);
    }

    private void openCloudRoomActivity(PersonalVmr vmr) {
        Intent vmrIntent = new Intent(getActivity(), CloudRoomActivity.class);
        vmrIntent.putExtra("PersonalVMR", vmr);
        startActivity(vmrIntent);
    }

    /**
     * Only opens the confirmation dialog; the call itself starts from the dialog's positive
     * button.
     */
    private void callHotline(String hotlineNumber) {
        showCallDialog(hotlineNumber);

    }

    private void openWebBrowser(String url, String content) {
        Intent intent = new Intent(getActivity(), WebBrowserActivity.class);
        intent.putExtra(WebBrowserActivity.EXTRA_URL, url);
        // The page title is always the str_menu_mine text, while content carries the caller's
        // label for the page.
        intent.putExtra(WebBrowserActivity.EXTRA_TITLE, this.getResources().getString(R.string.str_menu_mine));
        intent.putExtra(WebBrowserActivity.EXTRA_CONTENT, content);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        // Each case handles one registered view id; an id without a case does nothing.
        switch (id) {
            case R.id.logout_text:
                logout();
                break;
            case R.id.change_login_pwd_relative://更改密码
                openChangePassword();
                break;
            case R.id.head_image: //头像
                openUserInfo();
                break;
            case R.id.cloud_room_relative: //云会议室
                // Checks the VMR id held by the application's user info and, when it is valid,
                // opens the room screen with the cached personalVmr.
                if(AppHelper.isInvalidString(application.getUserInfo().getPersonalVmr().getId())){
                    AppHelper.showToast(getActivity(), this.getResources().getString(R.string.str_nocloudroom));
                } else {
                    openCloudRoomActivity(personalVmr);
                }
                break;
            case R.id.about_relative: //关于
                openAbout();
                break;
            case R.id.help_support_relative: //帮助与支持
                openHelpActivity(currentUser);
                break;
            case R.id.help_quick_feedback_relative: //快速反馈
                openFeedback();
                break;
            case R.id.help_customer_hotline_relative: //客户热线
                callHotline(customerNumberText.getText().toString());
                break;
            case R.id.register_relative: //注册
                openRegisterTerminal();
                break;
        }
    }

    private void openRegisterTerminal() {

        ContactInfo userInfo = MyApplication.getInstance().getUserInfo();

        String name = "";
        String corpName = "";
        try {
            // note holds tenantName and company holds the user's name under the refresh mapping;
            // both are URL-encoded for the query, and if encoding throws, both stay "".
            name = URLEncoder.encode(userInfo.getNote(), "UTF-8");
            corpName = URLEncoder.encode(userInfo.getCompany(), "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String registerTerminalUrl = application.getPortalServerUrl(R.string.h5_register_terminal);
        // The format arguments go in order name, corpName, title, ipAddress; title and ipAddress
        // (email and phone under the mapping) are inserted as they are.
        openWebBrowser(String.format(registerTerminalUrl,name,corpName,userInfo.getTitle(),userInfo.getIpAddress()),this.getResources().getString(R.string.str_register_terminal));

    }


    private void verifyAccessToken() {

        // An errmsg of "ok" (any case) leads to loadWxUserInfo and any other value to
        // refreshAccessToken; a reply without errmsg only prints the JSONException, and neither
        // step follows.
        WxAuthRequests.verifyAccessToken(new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                LogUtils.logDebug("verifyAccessToken success", response.toString());
                try {
                    String errmsg = ((JSONObject) response).getString("errmsg");
                    if ("ok".equalsIgnoreCase(errmsg)) {
                        loadWxUserInfo();
                    } else {
                        refreshAccessToken();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errorMessage) {

                LogUtils.logDebug("verifyAccessToken error", errorMessage);
            }
        });
    }

    private void showCallDialog(final String hotlineNumber) {
        new AlertDialog.Builder(getActivity())
                .setTitle(hotlineNumber)
                .setPositiveButton(R.string.str_call, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Dials through the activity of the fragment held in the static instance
                        // rather than through this fragment.
                        AppHelper.callPhone(hotlineNumber, MyHomePageFragment.getInstance().getActivity());
                    }
                })
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void refreshAccessToken() {

        // The refreshed result is only logged; the check is not rerun, so loadWxUserInfo does not
        // follow a refresh.
        WxAuthRequests.refreshAccessToken(new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                LogUtils.logDebug("refreshAccessToken success", response.toString());

            }

            @Override
            public void onFailure(String errorMessage) {

                LogUtils.logDebug("refreshAccessToken error", errorMessage);
            }
        });
    }

    private void loadWxUserInfo() {

        WxAuthRequests.getUserInfo(new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                LogUtils.logDebug("getWXUserInfo success", response.toString());

                try {
                    // The nickname is only logged, after a UTF-8 encode-and-decode round trip that
                    // gives back the same text; nothing on screen uses it.
                    final String nickname = ((JSONObject) response).getString("nickname");
                    try {
                        LogUtils.logDebug("getWXUserInfo success", URLDecoder.decode(URLEncoder.encode(nickname,"UTF-8"),"UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errorMessage) {

                LogUtils.logDebug("getWXUserInfo error", errorMessage);
            }
        });
    }

    /**
     * 调用API获取当前登录用户的信息
     */
    private void loadCurrentUserInfo() {

        // Maps the response onto ContactInfo fields whose names do not match: id to userId,
        // name to company, email to title, deptName to remark, phone to ipAddress, displayName to
        // mobile, tenantName to note, positionName to avatarUrl, headImageUrl to sipAccount,
        // account.address to groupName.
        // Other screens read the user through this mapping.
        ApiRequests.getCurrentUserInfo(new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object response) {

                Log.i("apiGetCurrUserInfo", response.toString());

                try {
                    JSONObject jsonObject = (JSONObject) response;
                    // getString throws JSONException for any missing key, so the user is left
                    // unchanged when one of these fields is absent.
                    String userId = jsonObject.getString("id");
                    String userAvatar = jsonObject.getString("headImageUrl");
                    String userName = jsonObject.getString("name");
                    String email = jsonObject.getString("email");
                    String deptName = jsonObject.getString("deptName");
                    String phone = jsonObject.getString("phone");
                    String mobile = "";
                    // Android's JSONObject.NULL equals null, so a JSON null displayName leaves
                    // mobile as ""; a missing displayName key still throws.
                    if (!jsonObject.get("displayName").equals(null)) {
                        mobile = jsonObject.getString("displayName");
                    }
                    String tenantName = jsonObject.getString("tenantName");
                    String positionName = jsonObject.getString("positionName");

                    String vmr = jsonObject.getString("vmr");
                    String corpid = "";
                    // account is optional; without it groupName is set to "".
                    if (jsonObject.has("account")) {
                        JSONObject accountObject = jsonObject.getJSONObject("account");
                        corpid = accountObject.getString("address");
                    }

                    // vmr is read as a string first, so an empty value or JSON null (read back as
                    // "null") skips the block; otherwise it is read again as an object.
                    if (!AppHelper.isInvalidString(vmr.trim()) && !"null".equals(vmr)) {
                        JSONObject objectVmr = jsonObject.getJSONObject("vmr");
                        // Each field overwrites personalVmr only when the new value is valid, so
                        // earlier values stay when the server omits one; name is tested only with
                        // isInvalidString.
                        if (!AppHelper.isInvalidString(objectVmr.getString("id")) && !"null".equals(objectVmr.getString("id"))) {
                            personalVmr.setId(objectVmr.getString("id"));
                        }
                        if (!AppHelper.isInvalidString(objectVmr.getString("name"))) {
                            personalVmr.setName(objectVmr.getString("name"));
                        }
                        if (!AppHelper.isInvalidString(objectVmr.getString("pin")) && !"null".equals(objectVmr.getString("pin"))) {
                            personalVmr.setPin(objectVmr.getString("pin"));
                        }
                        if (!AppHelper.isInvalidString(objectVmr.getString("number")) && !"null".equals(objectVmr.getString("number"))) {
                            personalVmr.setNumber(objectVmr.getString("number"));
                        }
                        if (!AppHelper.isInvalidString(objectVmr.getString("guestPin")) && !"null".equals(objectVmr.getString("guestPin"))) {
                            personalVmr.setGuestPin(objectVmr.getString("guestPin"));
                        }

                    }
                    currentUser.setUserId(userId);
                    currentUser.setCompany(userName);
                    currentUser.setTitle(email);
                    currentUser.setSipAccount(userAvatar);
                    currentUser.setRemark(deptName);
                    currentUser.setIpAddress(phone);
                    currentUser.setMobile(mobile);
                    currentUser.setNote(tenantName);
                    currentUser.setAvatarUrl(positionName);

                    // Puts the updated VMR object back onto the user so that other screens reading
                    // getPersonalVmr see the new values.
                    currentUser.setPersonalVmr(personalVmr);
                    currentUser.setGroupName(corpid);

                    nameText.setText(userName);
                    emailText.setText(email);
                    nameText.setText(userName);
                    emailText.setText(email);
                    if (AppHelper.isInvalidString(email)) {
                        emailText.setText(MyHomePageFragment.this.getResources().getString(R.string.str_null));
                    } else {
                        emailText.setText(email);
                    }
                    cloudRoomText.setText(personalVmr.getNumber());
                    // Recomputed here because the server may return a different userId from the
                    // one used in initViews.
                    headText.setBackgroundResource(AvatarColors.getAvatarBackground(currentUser.getUserId()));

                    String headStr = userName;
                    // Uses the same last-two-characters rule as initViews, e.g. "Alice" gives
                    // "ce".
                    if (userName.length() >= 2) {
                        headStr = headStr.substring(headStr.length() - 2);
                    }
                    headText.setText(headStr);

                    String headUrl = application.getPortalServerUrl(R.string.head_url);
                    String sHeadPaths = String.format(headUrl, userAvatar);
                    LogUtils.logDebug("sHeadPaths", sHeadPaths);
                    Bitmap headBitmap;
                    try {
                        headBitmap = AppHelper.downloadBitmap(sHeadPaths);
                        headImage.setImageBitmap(headBitmap);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errorMsg) {

                // On failure the screen keeps the values it already showed.
                Log.i("apiGetCurrUserInfo", "apiGetCurrUserInfo back Fail");
            }
        });
    }

    private void openFeedback() {
        Intent feedByeIntent = new Intent(getActivity(), FeedbackActivity.class);
        feedByeIntent.putExtra("CURRENTUSER", currentUser);
        feedByeIntent.putExtra(FeedbackActivity.BACK_TEXT_EXTRA,
                getResources().getString(R.string.str_menu_mine));
        startActivity(feedByeIntent);
    }

    private void openAbout() {
        Intent aboutIntent = new Intent(getActivity(), AboutActivity.class);
        startActivity(aboutIntent);
    }

    private void openUserInfo() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), UserInfoActivity.class);
        intent.putExtra(CURRENT_USER_KEY, currentUser);
        startActivity(intent);
    }

    private void apiLogout() {
        ApiClient.logout(new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                // The reply is only logged, and logout goes on without waiting for it.
                Log.i("apiLogout", "apiLogout Success");
            }

            @Override
            public void onFailure(String errorMessage) {
                Log.i("apiLogout", "apiLogout Fail");
                if (!AppHelper.isInvalidString(errorMessage)) {
                }
            }
        });
    }

    private void logout() {
        // Runs first because it reads the user id from getCallSettings, which reset clears further
        // down.
        unbindPushAlias();
        // The SDK may not exist, so it is unregistered only when present.
        if (MyApplication.getInstance().getSdk() != null) {
            MyApplication.getInstance().getSdk().unregister();
        }

        CloudManager.getInstance().client.logout();
        application.loginSucceeded = false;
        apiLogout();
        clearPreferences();
        // Clears the shared user info after the server logout is sent and the preferences are
        // cleared.
        application.getUserInfo().reset();
        startActivity(new Intent(getActivity(), UserLoginActivity.class));
        LogUtils.logDebug("MyHomePage", "clearData");
        // Finishing the activity after the login screen starts keeps Back from returning to the
        // signed-in screens.
        getActivity().finish();
    }

    private void unbindPushAlias() {
        // Removes the push alias of type "android" for the user's id; the result arrives later and
        // is only logged.
        PushAgent.getInstance(getActivity()).deleteAlias(application.getUserInfo().getCallSettings().getUserId(), "android", new UTrack.ICallBack() {

            @Override
            public void onMessage(boolean isSuccess, String message) {
                Log.d("deleteAlias", "  isSuccess   " + isSuccess + "    message    " + message);
            }
        });

    }

    private void clearPreferences() {
        SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.PREF_NAME),
                Context.MODE_PRIVATE);
        try {
            SharedPreferences.Editor editor = prefs.edit();
            // Turns off remember-me and auto-login, blanks the saved password and zeroes its save
            // date; commit writes these right away.
            editor.putBoolean(getString(R.string.PREF_WEBRTC_REMEMBER_ME), false);
            editor.putBoolean(getString(R.string.PREF_WEBRTC_LOGIN), false);
            editor.putString(getString(R.string.PREF_WEBRTC_USERPASSWORD), "");
            editor.putLong(getString(R.string.PREF_WEBRTC_PASSSAVEDATE), 0);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when writing the preferences threw, so the in-memory logged-in flag is always
        // cleared.
        MyApplication.getInstance().setLoggedIn(false);
    }

    private void openChangePassword() {
        Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Set before anything else so that the dialog callback can reach this fragment.
        instance = this;
        application = MyApplication.getInstance();
        currentUser = application.getUserInfo();
        // Replaces the field's default with the user's own VMR, which initViews and the refresh
        // both write to.
        personalVmr = currentUser.getPersonalVmr();
        final View view = inflater.inflate(R.layout.fragment_myhomepage, container, false);
        initViews(view);
        registerLoginReceiver();
        // Runs on every view creation, so the access-token check repeats each time the screen is
        // rebuilt.
        verifyAccessToken();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregisters before super so that the receiver cannot fire loadCurrentUserInfo against a
        // view that is being torn down.
        unregisterLoginReceiver();
        super.onDestroyView();
    }

    private void registerLoginReceiver() {

        broadcastManager = LocalBroadcastManager.getInstance(getActivity());

        userInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {


                // The filter lists only this action, and the check keeps loadCurrentUserInfo tied
                // to it.
                if (intent != null && intent.getAction().equals(BroadcastActions.myInfoChangeAction)) {

                    loadCurrentUserInfo();
                }
            }

        };
        IntentFilter filter = new IntentFilter();

        filter.addAction(BroadcastActions.myInfoChangeAction);

        broadcastManager.registerReceiver(userInfoReceiver, filter);
    }

    private void unregisterLoginReceiver() {
        if (this != null) {
            broadcastManager.unregisterReceiver(userInfoReceiver);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
