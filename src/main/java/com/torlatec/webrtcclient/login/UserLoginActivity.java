/*
 * Drives the sign-in screen: on start it either replays a remembered login without showing the
 * form or builds the form, then sends credentials through ApiClient.login and reacts to the JSON
 * answer. A successful answer updates the shared ContactInfo from MyApplication, registers the
 * first "pexip" account with the WebRTC SDK, writes preferences and history, opens IndexActivity
 * and finishes. In the meantime loadUserInfo fills the profile asynchronously and starts contact
 * caching, the push alias and the cloud client login. Failures clear the logged-in flag, and on
 * the silent path the form is inflated only at that point.
 */
package com.torlatec.webrtcclient.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.pelmenix.webrtcsdk.CCIWebRTCSdk;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCache;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.commonutils.DialogUtils;
import com.torlatec.webrtcclient.commonutils.LogUtils;
import com.torlatec.webrtcclient.conference.FloatWindowHelper;
import com.torlatec.webrtcclient.contact.ContactApi;
import com.torlatec.webrtcclient.contact.ContactInfo;
import com.torlatec.webrtcclient.myhomepage.ApiRequests;
import com.torlatec.webrtcclient.myhomepage.PersonalVmr;
import com.torlatec.webrtcclient.p2pcall.UserInfo;
import com.torlatec.webrtcclient.p2pcall.juphone.a.CloudManager;
import com.torlatec.webrtcclient.ui.ClearEditText;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengNotifyClickActivity;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginActivity extends UmengNotifyClickActivity implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Created when the activity object is constructed, so it is bound to that thread's looper;
     * onMessage posts push bodies to it.
     */
    private Handler uiHandler = new Handler();
    //normal variables
    private SharedPreferences sharedPreferences;
    /**
     * Read from preferences in onCreate; when true and the network is up, start goes straight to
     * autoLogin without inflating the form first.
     */
    private boolean rememberMe = false;
    /**
     * Holds the visibility before the next toggle; togglePasswordVisibility reads it and then
     * flips it.
     */
    private boolean passwordVisible = false;
    /**
     * Written by checkInputValid and read right after each call to it by startLogin and autoLogin,
     * so those calls must stay paired.
     */
    private boolean inputValid = false;

    //helper variables
    private HistoryDao historyStore = new HistoryDao(this);
    private MyApplication app;
    /**
     * Shown by startLogin, dismissed on every path of the login callback, and dismissed again in
     * onDestroy if still set.
     */
    private Dialog loadingDialog;

    //UI components
    private ImageView showPasswordImage;
    private ClearEditText usernameEdit, passwordEdit;
    private Button loginButton;
    private AccountListAdapter historyAdapter;
    /**
     * Handed to historyAdapter in initHistoryPopup; showHistoryPopup refills this same object in
     * place so the adapter keeps reading it.
     */
    private ArrayList<LoginHistoryItem> historyList;
    private ListPopupWindow historyPopup;
    private TextView forgetPasswordText;
    private ImageView historyImage;
    private ApiCache apiCache;

    private static String TAG = UserLoginActivity.class.getName();
    //webrtc sdk
    private CCIWebRTCSdk webRtcSdk = null;

    /**
     * Set from the "isVideoActivity" extra; when true, leaving the screen first returns to the
     * floating call window.
     */
    private boolean fromVideoActivity = false;


    /**
     * Runs the stored value through AppHelper.decryptDes; any exception yields an empty string,
     * which checkInputValid treats as missing, so an unreadable stored value sends autoLogin to
     * the form.
     */
    private String decryptPassword(String username) {
        String decryptedPassword = "";
        try {
            decryptedPassword = AppHelper.decryptDes(username);
        } catch (Exception e) {
        }
        return decryptedPassword;
    }

    /**
     * Uses the address, name and display name copied from the "pexip" account entry in
     * requestLogin.
     */
    private void registerPexip(UserInfo info) {
        LogUtils.logDebug("userloginactivity", "   registerToPexip   ");
        webRtcSdk.register(info.getUserId(), info.getJcId(), info.getDisplayName());
    }

    /**
     * Validates both values itself so callers need not; on empty input nothing is shown, nothing
     * is sent and the user gets no feedback.
     */
    private void startLogin(String username, String password, boolean autoLogin) {
        checkInputValid(username, password);
        if (inputValid) {
            loadingDialog = DialogUtils.showLoadingDialog(UserLoginActivity.this);
            requestLogin(username, password, autoLogin);
        }
    }


    private void readIntentExtras() {
        // getExtras() is null when the activity is launched without extras, and the flag then
        // keeps its default of false.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fromVideoActivity = extras.getBoolean("isVideoActivity", false);
        }

    }

    /**
     * Called only for manual logins, with the password already passed through encryptDes by
     * onLoginSuccess, so history rows hold the same form that onItemClick later decrypts.
     */
    private void saveLoginHistory(String name, String pwd) {
        LoginHistoryItem item = new LoginHistoryItem(name, pwd);
        // Every stored entry whose username matches ignoring case is deleted from storage before
        // the insert, so storage keeps one row per account name.
        for (LoginHistoryItem existItem : historyList) {
            if (item.getUsername().equalsIgnoreCase(existItem.getUsername())) {
                historyStore.deleteById(existItem.getHistoryId());
                historyList.remove(item);
                historyAdapter.notifyDataSetChanged();
            }
        }

        historyStore.insert(item);
        // Re-reads storage so the trim below counts the new row too.
        historyList = historyStore.queryAll();
        // keep at most three stored accounts
        int size = historyList.size();
        // Trims from the front of the queried list one entry at a time; with five stored rows the
        // loop runs twice, deleting the entry at index 0 on each pass and leaving three.
        if (size > 3) {
            for (int i = 0; i < size - 3; i++) {
                LoginHistoryItem temp_item = historyList.get(0);
                historyStore.deleteById(temp_item.getHistoryId());
                historyList.remove(0);
                historyAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Both callbacks dismiss the loading dialog. The autoLogin flag decides whether a failure must
     * build the form, because the silent start path never inflated it.
     */
    private void requestLogin(final String userId, final String password, final boolean autoLogin) {

        ApiClient.login(userId, password, new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(final Object result) {
                try {
                    DialogUtils.dismissDialog(loadingDialog);
                    LogUtils.logDebug("apiLogin", "login response received");
                    JSONObject loginAnswer = ((JSONObject) result);
                    // getBoolean throws JSONException when "success" is absent; that lands in the
                    // catch below and is handled like a rejected login but without a toast.
                    boolean loginSucceed = loginAnswer.getBoolean("success");
                    JSONArray accounts = null;
                    if (loginSucceed) {
                        MyApplication.getInstance().setLoggedIn(true);
                        LogUtils.logDebug("UserLoginActivity", String.valueOf(MyApplication.getInstance().getLoggedIn()));
                        // The shared ContactInfo is updated in place with the login name, the
                        // password and the session id taken from "JSESSIONID".
                        JSONObject data = loginAnswer.getJSONObject("data");
                        String jsessionId = data.getString("JSESSIONID");
                        LogUtils.logInfo("apiLoginapiLogin", "login data received");
                        ContactInfo curcontactInfo = app.getUserInfo();
                        curcontactInfo.setPhoneNumber(userId);
                        curcontactInfo.setPassword(password);
                        curcontactInfo.setToken(jsessionId);
                        UserInfo info = new UserInfo();
                        accounts = data.getJSONArray("accounts");
                        // Only the first account whose platType is "pexip" is used: it is stored
                        // as call settings and registered, and then the loop stops. Accounts
                        // without platType are skipped, and when none match, no SDK registration
                        // happens here.
                        for (int i = 0; i < accounts.length(); i++) {
                            JSONObject accountJO = accounts.getJSONObject(i);
                            LogUtils.logInfo("apiLoginaccountJO", accountJO.toString());
                            if (accountJO.has("platType")) {
                                String plattype = accountJO.getString("platType");
                                if ("pexip".equals(plattype)) {
                                    info.setUserId(accountJO.getString("address"));
                                    info.setJcId(accountJO.getString("name"));
                                    info.setDisplayName(password);
                                    curcontactInfo.setCallSettings(info);
                                    registerPexip(info);
                                    break;
                                }
                            }

                        }
                        // Must be assigned before loadUserInfo, because that method's asynchronous
                        // callback reads apiCache to check and fill the contact cache.
                        apiCache = ApiCache.getInstance(UserLoginActivity.this);
                        loadUserInfo();
                        LogUtils.logDebug("UserLogin", "onLoginSucceed1");
                        // loadUserInfo's request may still be in flight here, so profile fields
                        // can arrive after IndexActivity has started.
                        onLoginSuccess(userId, password, autoLogin);
                        closeActivity();
                    } else {
                        // The code defaults to 0 and stays 0 when "code" is blank per
                        // isInvalidString, while a missing "code" key throws into the catch. For
                        // example, code "507" opens the expired-account dialog, and any other code
                        // shows the server's "msg" text as a toast.
                        int errorCode = 0;
                        if (!AppHelper.isInvalidString(loginAnswer.getString("code"))) {
                            errorCode = loginAnswer.getInt("code");
                        }
                        switch (errorCode) {
                            case 507:
                                showLoginExpiredDialog();
                                break;
                            default:
                                AppHelper.showToast(getApplicationContext(), loginAnswer.getString("msg"));
                                break;
                        }
                        DialogUtils.dismissDialog(loadingDialog);
                        MyApplication.getInstance().setLoggedIn(false);
                        // On the automatic path no layout has been set yet, so the form is built
                        // only now, prefilled from preferences.
                        if (autoLogin) {
                            initLoginView();
                        }
                    }

                } catch (JSONException ex) {
                    // A malformed field in either branch ends here: the dialog is closed and the
                    // logged-in flag cleared, with no message to the user.
                    ex.printStackTrace();
                    DialogUtils.dismissDialog(loadingDialog);
                    MyApplication.getInstance().setLoggedIn(false);
                    if (autoLogin) {
                        initLoginView();
                    }
                }
            }

            @Override
            public void onFailure(String error) {
                // For a transport-level failure the error text is shown as a toast, followed by
                // the same cleanup as a rejected login.
                Log.i("apiLoginapiLogin", "onFailure");
                AppHelper.showToast(getApplicationContext(), error);
                DialogUtils.dismissDialog(loadingDialog);
                MyApplication.getInstance().setLoggedIn(false);
                if (autoLogin) {
                    initLoginView();
                }
            }
        });
    }

    /**
     * The views must be wired before the popup, because initHistoryPopup anchors to usernameEdit,
     * which initViews looks up.
     */
    private void initLoginView() {
        setContentView(R.layout.activity_user_login);
        initViews();
        initHistoryPopup();
    }

    /**
     * Persists the session so that the next onCreate finds rememberMe true and tries autoLogin
     * with the saved username and password. commit writes synchronously before IndexActivity
     * starts.
     */
    private void onLoginSuccess(String username, String password, boolean autoLogin) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(getString(R.string.PREF_WEBRTC_REMEMBER_ME), true);
        editor.putString(getString(R.string.PREF_WEBRTC_USERNAME), username);
        editor.putBoolean(getString(R.string.PREF_WEBRTC_LOGIN), true);

        // Every successful login here clears the test-environment flag.
        editor.putBoolean(getString(R.string.PREF_IS_TEST_ENVIRONMENT), false);

        try {
            // The local password is replaced by its encrypted form, so both the preference below
            // and saveLoginHistory receive that value.
            password = AppHelper.encryptDes(password);
        } catch (Exception e) {
            e.printStackTrace();
        }

        editor.putString(getString(R.string.PREF_WEBRTC_USERPASSWORD), password);
        editor.putLong(getString(R.string.PREF_WEBRTC_PASSSAVEDATE), System.currentTimeMillis());
        editor.commit();

        markFirstRun();
        MobclickAgent.onEvent(this, "login");


        // Only manual logins reach saveLoginHistory; automatic ones reuse the remembered account
        // from preferences.
        if (!autoLogin) {
            saveLoginHistory(username, password);
        }
        // IndexActivity learns whether this was an automatic login through the "isAutoLogin"
        // extra.
        Intent intent = new Intent(UserLoginActivity.this, IndexActivity.class);
        intent.putExtra("isAutoLogin", autoLogin);
        startActivity(intent);
        LogUtils.logDebug("UserLogin", "onLoginSucceed");
        finish();
    }

    /**
     * A "RELOGON" extra of true forces the form even when credentials are stored, and getBoolean
     * gives false when the key is absent. Otherwise, a stored username plus a password that
     * decrypts to something non-empty starts a login without inflating any layout.
     */
    private void autoLogin() {
        String username;
        Boolean reLogOn = false;
        if (getIntent().getExtras() != null) {
            reLogOn = getIntent().getExtras().getBoolean("RELOGON");
        }
        username = sharedPreferences.getString(getString(R.string.PREF_WEBRTC_USERNAME), "");
        String password = decryptPassword(sharedPreferences.getString(getString(R.string.PREF_WEBRTC_USERPASSWORD), ""));
        checkInputValid(username, password);
        if (!reLogOn && inputValid) {
            startLogin(username, password, true);
        } else {
            initLoginView();
        }
    }

    /**
     * Both fields are prefilled before the text watchers are attached, so the prefill does not
     * fire them. The last line sets the button state once for the prefilled values.
     */
    private void initViews() {
        historyImage = findViewById(R.id.history_image);
        historyImage.setOnClickListener(this);
        findViewById(R.id.back_image).setOnClickListener(this);
        findViewById(R.id.back_text).setOnClickListener(this);

        usernameEdit = findViewById(R.id.username_edit);
        usernameEdit.setText(sharedPreferences.getString(getString(R.string.PREF_WEBRTC_USERNAME), ""));

        passwordEdit = findViewById(R.id.password_edit);
        AppHelper.maskPasswordInput(passwordEdit);

        String password = decryptPassword(sharedPreferences.getString(getString(R.string.PREF_WEBRTC_USERPASSWORD), ""));
        passwordEdit.setText(password);

        usernameEdit.addTextChangedListener(this);
        passwordEdit.addTextChangedListener(this);

        forgetPasswordText = findViewById(R.id.pwd_find_edit);
        forgetPasswordText.setOnClickListener(this);

        loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);

        showPasswordImage = findViewById(R.id.show_image);
        showPasswordImage.setOnClickListener(this);

        ImageView wxLoginImage = findViewById(R.id.wx_login_image);
        wxLoginImage.setOnClickListener(this);

        findViewById(R.id.register_text).setOnClickListener(this);

        updateLoginButton();
    }


    /**
     * When opened from a call (fromVideoActivity), returns to the floating call window before
     * finishing.
     */
    private void exitOnBack() {
        if (fromVideoActivity) {
            FloatWindowHelper.getInstance().returnToCall();
        }
        closeActivity();
    }

    private void openRegister() {
        Intent registerIntent = new Intent(UserLoginActivity.this, RegisterActivity.class);
        startActivity(registerIntent);
    }

    /**
     * While passwordVisible is true the text is masked and the closed icon shown; while it is
     * false the text is revealed and the open icon shown. The flag flips only after the switch.
     */
    private void togglePasswordVisibility() {
        if (passwordVisible) {
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            showPasswordImage.setImageResource(R.drawable.close);
        } else {
            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            showPasswordImage.setImageResource(R.drawable.open);
        }

        // Puts the cursor back after the last character once the transformation has changed.
        passwordEdit.setSelection(passwordEdit.getText().toString().length());
        passwordVisible = !passwordVisible;
    }

    /**
     * Shown for error code 507: one button just closes the dialog, and the other dials the hotline
     * number from resources through AppHelper.callPhone.
     */
    private void showLoginExpiredDialog() {
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.str_login_expired_error))
                .setPositiveButton(getResources().getString(R.string.str_forget_it), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.str_dial), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        AppHelper.callPhone(getResources().getString(R.string.str_customer_hotline_number), getApplicationContext());
                    }
                })
                .create().show();

    }


    /**
     * Fetches the current profile and copies it into the shared ContactInfo. A missing key throws
     * JSONException partway through: fields read before it keep their values, the rest stay empty
     * strings, and the writes below still run, so a partial profile is stored.
     */
    private void loadUserInfo() {
        ApiRequests.getCurrentUserInfo(new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(final Object result) {
                String id = "", company = "", title = "", userName = "", mobile = "", accountName = "";
                String status = "", dept = "", ip = "", corp = "", position = "", site = "";
                PersonalVmr info = new PersonalVmr();
                Log.i("apiGetCurrUserInfo", result.toString());
                JSONObject userinfo = ((JSONObject) result);
                try {
                    id = userinfo.getString("id");
                    company = userinfo.getString("name");
                    title = userinfo.getString("email");
                    userName = userinfo.getString("userName");
                    // get throws when the key is absent; a JSON null compares equal to null here,
                    // which leaves mobile empty.
                    if (!userinfo.get("displayName").equals(null)) {
                        mobile = userinfo.getString("displayName");
                    }
                    // The vmr value is read as text first so its emptiness can be checked before
                    // it is parsed as an object.
                    String vmrjosn = userinfo.getString("vmr");
                    status = userinfo.getString("headImageUrl");
                    dept = userinfo.getString("deptName");
                    ip = userinfo.getString("phone");
                    corp = userinfo.getString("tenantName");
                    position = userinfo.getString("positionName");
                    site = userinfo.getString("tenantModel");
                    if (userinfo.has("account")) {
                        accountName = userinfo.getJSONObject("account").getString("address");

                    }

                    // Within vmr, the id, pin, number and guestPin entries are skipped when blank
                    // or the literal "null", and name only when blank; skipped values stay at
                    // PersonalVmr's defaults.
                    if (!AppHelper.isInvalidString(vmrjosn.trim())) {
                        JSONObject vmr = userinfo.getJSONObject("vmr");
                        if (!AppHelper.isInvalidString(vmr.getString("id")) && !"null".equals(vmr.getString("id"))) {
                            info.setId(vmr.getString("id"));
                        }
                        if (!AppHelper.isInvalidString(vmr.getString("name"))) {
                            info.setName(vmr.getString("name"));
                        }
                        if (!AppHelper.isInvalidString(vmr.getString("pin")) && !"null".equals(vmr.getString("pin"))) {
                            info.setPin(vmr.getString("pin"));
                        }
                        if (!AppHelper.isInvalidString(vmr.getString("number")) && !"null".equals(vmr.getString("number"))) {
                            info.setNumber(vmr.getString("number"));
                        }
                        if (!AppHelper.isInvalidString(vmr.getString("guestPin")) && !"null".equals(vmr.getString("guestPin"))) {
                            info.setGuestPin(vmr.getString("guestPin"));
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                // A tenantModel of "model1" marks the user "old"; any other value, including empty
                // when the field was missing, marks "new".
                if ("model1".equals(site)) {
                    app.getUserInfo().setStatus("old");
                } else {
                    app.getUserInfo().setStatus("new");
                }
                // Each setter takes the local read from the JSON key above, for example setCompany
                // gets "name" and setIpAddress gets "phone", so change a read and its write
                // together.
                app.getUserInfo().setUserId(id);
                app.getUserInfo().setCompany(company);
                app.getUserInfo().setTitle(title);
                app.getUserInfo().setEmail(title);
                app.getUserInfo().setPhoneNumber(userName);
                app.getUserInfo().setMobile(mobile);
                app.getUserInfo().setPersonalVmr(info);

                app.getUserInfo().setSipAccount(status);
                app.getUserInfo().setRemark(dept);
                app.getUserInfo().setIpAddress(ip);
                app.getUserInfo().setMobile(mobile);

                app.getUserInfo().setNote(corp);
                app.getUserInfo().setAvatarUrl(position);
                app.getUserInfo().setPersonalVmr(info);
                app.getUserInfo().setGroupName(accountName);
                // Company contacts are fetched only when the cache has no array under the user id
                // plus extraContactCompany, so a cached list is reused until it expires.
                if (apiCache.getAsJSONArray(app.getUserInfo().getUserId() + BroadcastActions.extraContactCompany) == null) {
                    loadCompanyContacts();
                }

                // The push alias uses the call-settings user id that came from the "pexip" account
                // in requestLogin.
                setPushAlias();
                CloudManager.getInstance().client.displayName = MyApplication.getInstance().getUserInfo().getCompany();
                // The cloud client logs in with the user id prefixed by AppHelper.addCciPrefix,
                // using the company as its display name; the boolean result is only logged.
                boolean isLogin = CloudManager.getInstance().client.login(AppHelper.addCciPrefix(MyApplication.getInstance().getUserInfo().getUserId()), "CLOUD_PASSWORD");
                Log.i("jufenglogin", "isLogin            " + isLogin);
                Log.i("jufenglogin", "isLogin  ID          " + AppHelper.addCciPrefix(MyApplication.getInstance().getUserInfo().getUserId()));
                Log.i("jufenglogin", "MyApplication.getInstance().getWebRTCUserInfo().getId()    " + MyApplication.getInstance().getUserInfo().getUserId());

            }

            @Override
            public void onFailure(String s) {
                // On failure the profile keeps what requestLogin wrote, and contact caching, the
                // push alias and the cloud login are all skipped.
                Log.i("apiGetCurrUserInfo", "apiGetCurrUserInfo back Fail");
            }
        });
    }

    /**
     * Requests the company contact list with an empty argument and caches the returned array under
     * the key that loadUserInfo checks.
     */
    private void loadCompanyContacts() {
        ContactApi.getContactCompany("", new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                Log.i("apiGetContactCompany", "callApiCompanyCommon Success");
                LogUtils.logInfo("apiGetContactCompany", result.toString());
                JSONArray companyContactJA = (JSONArray) result;
                // cached for one day
                apiCache.put(app.getUserInfo().getUserId() + BroadcastActions.extraContactCompany, companyContactJA, 86400);
            }

            @Override
            public void onFailure(String message) {
                Log.i("callApiCompanyCommon", "callApiCompanyCommon Fail" + message);
                // Only a non-blank failure message is shown to the user.
                if (!AppHelper.isInvalidString(message)) {
                    AppHelper.showToast(getApplicationContext(), message);
                }
            }
        });
    }

    /**
     * Sets the push alias to the call-settings user id with alias type "android"; the callback
     * only logs the outcome.
     */
    private void setPushAlias() {
        PushAgent.getInstance(this).setAlias(app.getUserInfo().getCallSettings().getUserId(), "android", new UTrack.ICallBack() {
            @Override
            public void onMessage(boolean b, String s) {
                Log.d("setAlias", " isSuccess   " + b);
                Log.d("setAlias", " message   " + s);
            }
        });
    }

    /**
     * Writes isFirstRun as true into the app's preferences file on each successful login; errors
     * are only printed.
     */
    private void markFirstRun() {
        SharedPreferences wmbPreference = getSharedPreferences(getString(R.string.PREF_NAME),
                MODE_PRIVATE);
        try {
            SharedPreferences.Editor editor = wmbPreference.edit();
            editor.putBoolean("isFirstRun", true);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the trimmed username to the reset screen as "UserName", so the form must already be
     * built when this runs.
     */
    private void openForgetPassword() {
        Intent intent = new Intent(this, ForgetPasswordActivity.class);
        String username = usernameEdit.getText().toString().trim();
        intent.putExtra("UserName", username);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Status bar styling and the push start hook run before super.onCreate.
        AppHelper.setTranslucentStatusBar(this);
        // 应用开启
        PushAgent.getInstance(this).onAppStart();
        super.onCreate(savedInstanceState);
        app = MyApplication.getInstance();
        webRtcSdk = app.getSdk();
        sharedPreferences = getSharedPreferences(getString(R.string.PREF_NAME), MODE_PRIVATE);

        rememberMe = sharedPreferences.getBoolean(getString(R.string.PREF_WEBRTC_REMEMBER_ME), false);

        // A remembered login with network goes to autoLogin, which inflates the form only when it
        // cannot log in silently. Without network a toast is shown and the form is built.
        if (rememberMe) {
            if (AppHelper.isNetworkAvailable(this)) {
                autoLogin();
            } else {
                AppHelper.showToast(this, getResources().getString(R.string.str_network_error));
                initLoginView();
            }
        } else {
            initLoginView();
        }
        // Read last, which is enough because fromVideoActivity is only used when the user leaves
        // the screen.
        readIntentExtras();
    }

    /**
     * The width is 230 dp converted to pixels. The stored list is reversed, so stored rows A, B, C
     * appear as C, B, A.
     */
    private void initHistoryPopup() {
        historyPopup = new ListPopupWindow(UserLoginActivity.this);
        int width = AppHelper.dipToPx(UserLoginActivity.this, 230.0F);
        historyPopup.setWidth(width);
        historyPopup.setOnItemClickListener(this);
        historyPopup.setAnchorView(usernameEdit);
        historyList = historyStore.queryAll();
        Collections.reverse(historyList);
        historyAdapter = new AccountListAdapter(UserLoginActivity.this, historyList);
        historyPopup.setAdapter(historyAdapter);
    }

    /**
     * Clears and refills the list object the adapter was given, reversing it as initHistoryPopup
     * does, so onItemClick positions index what the popup shows.
     */
    private void showHistoryPopup() {
        historyList.clear();
        historyList.addAll(historyStore.queryAll());
        Collections.reverse(historyList);
        historyAdapter.notifyDataSetChanged();
        historyPopup.show();
    }

    private void closeActivity() {
        finish();
    }

    /**
     * The button is enabled only when both trimmed fields are non-blank per isInvalidString; for
     * example, a username of only spaces keeps it disabled with the translucent background.
     */
    private void updateLoginButton() {
        if (AppHelper.isInvalidString(passwordEdit.getText().toString().trim())
                || AppHelper.isInvalidString(usernameEdit.getText().toString().trim())) {
            loginButton.setEnabled(false);
            loginButton.setBackground(getResources().getDrawable(R.drawable.rounded_button_bluetrans));
        } else {
            loginButton.setEnabled(true);
            loginButton.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));
        }
    }

    /**
     * Without the WeChat app installed, a toast is shown and nothing is sent. Otherwise an auth
     * request for the user-info scope is sent, and this class handles no reply.
     */
    public void loginWithWechat() {
        if (!MyApplication.wxApi.isWXAppInstalled()) {
            AppHelper.showToast(this, "您还未安装微信客户端");
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "diandi_wx_login";
        MyApplication.wxApi.sendReq(req);
    }

    /**
     * Checks only for empty strings, so a value of spaces passes here even though
     * updateLoginButton trims it; a null argument throws.
     */
    protected void checkInputValid(String username, String password) {
        if (username.isEmpty() || password.isEmpty()) {
            inputValid = false;
        } else {
            inputValid = true;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The watchers are attached in initViews before loginButton is assigned, so the null check
        // skips updates until the button exists.
        if (loginButton != null) updateLoginButton();
    }

    @Override
    public void onBackPressed() {
        // Returns to the call first when opened from one, then lets the default back handling run.
        exitOnBack();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id. Login runs only with network and as a manual login, so that path
        // saves history.
        switch (view.getId()) {
            case R.id.back_image:
            case R.id.back_text:
                exitOnBack();
                break;
            case R.id.history_image:
                showHistoryPopup();
                break;
            case R.id.login_button:
                if (AppHelper.isNetworkAvailable(this))
                    startLogin(usernameEdit.getText().toString(), passwordEdit.getText().toString(), false);
                else {
                    AppHelper.showToast(this, getResources().getString(R.string.str_network_error));
                }
                break;
            case R.id.show_image:
                togglePasswordVisibility();
                break;
            case R.id.pwd_find_edit:
                openForgetPassword();
                break;
            case R.id.wx_login_image:
                loginWithWechat();
                break;
            case R.id.register_text:
                openRegister();
                break;

        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position indexes historyList in its reversed order. The stored password is the
        // encrypted value saved at login, so it is decrypted before filling the field, giving an
        // empty string if decryption fails.
        LoginHistoryItem item = historyList.get(position);
        usernameEdit.setText(item.getUsername());
        passwordEdit.setText(decryptPassword(item.getPassword()));
        historyPopup.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The login callback may not have run before destruction, so the dialog is closed here as
        // well.
        if (loadingDialog != null) {
            DialogUtils.dismissDialog(loadingDialog);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the onPause call below to mark the analytics session for this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onMessage(Intent intent) {
        try {
            // The parent handler runs inside a try so its exceptions are printed and do not stop
            // the "body" extra from being wrapped in a pooled Message and sent to uiHandler.
            super.onMessage(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String body = intent.getStringExtra("body");
        Log.i(TAG, body);
        Message message = Message.obtain();
        message.obj = body;
        uiHandler.sendMessage(message);
    }
}
