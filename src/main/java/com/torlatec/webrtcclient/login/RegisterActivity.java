/*
 * Runs the phone-number sign-up screen: the user requests a verification code, enters the code and
 * a password, accepts the agreement and taps next. Text, focus and click callbacks all feed
 * updateButtonState, which makes the code link clickable only for a valid phone number and enables
 * the next button only when every field is filled and the agreement is checked. register posts to
 * ApiClient and, on success, login signs in with the same credentials, stores the session token on
 * the shared ContactInfo and starts fetchUserInfo. saveLoginInfo then persists preferences and the
 * recent-account history before handing off to PerfectInfoActivity. The inner timer and dialog
 * listener share the view fields set in initViews.
 */
package com.torlatec.webrtcclient.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlatec.webrtcclient.commonutils.LogUtils;
import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks.ApiCallback;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.contact.ContactInfo;
import com.torlatec.webrtcclient.myhomepage.ApiRequests;
import com.torlatec.webrtcclient.myhomepage.PersonalVmr;
import com.torlatec.webrtcclient.myhomepage.WebBrowserActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the TextWatcher for all three edit fields, the click listener for every clickable view
 * and the focus listener for the password field, so each callback dispatches by view id.
 */
public class RegisterActivity extends CCIBaseActivity implements TextWatcher, View.OnClickListener,
        View.OnFocusChangeListener {
    /**
     * Created once in initViews with 60 s total and 1 s steps; started on every code request and
     * cancelled in onDestroy.
     */
    private ValidateCodeTimer validateCodeTimer;
    // 密码是否可见
    private boolean isPasswordVisible = false;
    // 返回
    private View backButton;
    // 获取验证码
    private TextView validateCodeGetText;
    /**
     * Eye icon beside the password; togglePasswordVisibility switches its image between the open
     * and close drawables.
     */
    private ImageView showImage;
    // 下一步
    private View nextButton;
    // 带我入门
    private View moreViewGroup;
    // 联系客服
    private TextView contactCustomerText;
    // 密码
    private EditText passwordEdit;
    // 手机号码
    private EditText phoneNumberEdit;
    // 验证码
    private EditText validateCodeEdit;
    // 协议
    private TextView protocolText;
    /**
     * Process-wide application object whose user info is filled in after login and read by
     * setPushAlias.
     */
    private MyApplication app;
    // 是否同意协议，默认选中
    private boolean isProtocolChecked = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 将状态栏设为透明
        AppHelper.setTranslucentStatusBar(this);
        app = MyApplication.getInstance();
        setContentView(R.layout.activity_register);
        // initViews must run after setContentView, since every findViewById there resolves against
        // this layout.
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops pending ticks from writing to the code link after the activity is gone.
        if (validateCodeTimer != null) {
            validateCodeTimer.cancel();
        }
        super.onDestroy();
    }

    private void initViews() {
        backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(this);
        // 验证码倒计时
        validateCodeTimer = new ValidateCodeTimer(60000, 1000);
        // 下一步
        nextButton = findViewById(R.id.next_btn);
        nextButton.setOnClickListener(this);
        // 获取验证码
        validateCodeGetText = findViewById(R.id.validate_code_get_text);
        validateCodeGetText.setOnClickListener(this);
        // 手机
        phoneNumberEdit = findViewById(R.id.phone_number_edit);
        phoneNumberEdit.addTextChangedListener(this);
        // 验证码
        validateCodeEdit = findViewById(R.id.validate_code_edit);
        validateCodeEdit.addTextChangedListener(this);
        // 设置登录密码
        passwordEdit = findViewById(R.id.password_edit);
        passwordEdit.addTextChangedListener(this);
        passwordEdit.setOnFocusChangeListener(this);
        // 密码是否可见
        showImage = findViewById(R.id.show_image);
        showImage.setOnClickListener(this);
        // 带我入门
        moreViewGroup = findViewById(R.id.more_viewgroup);
        moreViewGroup.setOnClickListener(this);
        // 联系客服
        contactCustomerText = findViewById(R.id.contact_customer_text);
        contactCustomerText.setOnClickListener(this);
        // 用户协议
        protocolText = findViewById(R.id.protocol_text);
        CheckBox box = findViewById(R.id.protocol_check);
        // 默认选中
        box.setChecked(true);
        protocolText.setOnClickListener(this);
        // Applies the initial color and button state; this relies on the edit fields, next button
        // and code link already being looked up above, because updateButtonState reads all of
        // them.
        updateProtocolStyle(box.isChecked());
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is what updateButtonState checks, so it is stored before the style
                // refresh.
                isProtocolChecked = isChecked;
                updateProtocolStyle(isProtocolChecked);
            }
        });
    }


    @Override
    public void onClick(View v) {
        // Dispatches on view id for every view registered in initViews; unknown ids fall through
        // to default.
        switch (v.getId()) {
            case R.id.back_button:
                closeActivity();
                break;
            case R.id.more_viewgroup:
                startActivity(new Intent(this, AppGuideActivity.class));
                break;
            case R.id.contact_customer_text:
                showCustomerServiceDialog();
                break;
            // 获取验证码
            case R.id.validate_code_get_text:
                // 倒计时开始
                requestVerifyCode();
                validateCodeTimer.start();
                break;
            // 下一步
            case R.id.next_btn:
                // Reached only while the button is enabled, which updateButtonState allows only
                // with all three fields filled and the agreement checked.
                register();
                break;
            case R.id.protocol_text:
                openUserProtocol();
                break;
            case R.id.show_image:
                togglePasswordVisibility();
                break;
            default:
                break;
        }
    }


    /**
     * Required by TextWatcher; all reaction to edits happens in afterTextChanged.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }


    // 申请验证码倒计时
    class ValidateCodeTimer extends CountDownTimer {

        public ValidateCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // When the countdown ends the link shows the reacquire text and becomes clickable
            // again.
            validateCodeGetText.setText(getResources().getString(R.string.str_reacquire));
            validateCodeGetText.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            validateCodeGetText.setClickable(false);
            // Integer division truncates: with 45,300 ms left the link reads "(45s)".
            validateCodeGetText.setText("(" + millisUntilFinished / 1000 + "s)");
        }

    }


    /**
     * Signs in with the given credentials; isInsert2LoginHistory is passed through to
     * saveLoginInfo to decide whether a recent-account entry is written. register calls it with
     * true right after a successful sign-up.
     */
    private void login(final String phoneNumber, final String password, final boolean isInsert2LoginHistory) {
        ApiClient.login(phoneNumber, password, new ApiCallback() {

            @Override
            public void onSuccess(Object object) {
                try {
                    String sessionId = "";
                    JSONObject retJsonObject = (JSONObject) object;
                    LogUtils.logDebug("apiLogin", "login response received");
                    boolean success = retJsonObject.getBoolean("success");
                    if (success) {
                        JSONObject jsonDataObject = retJsonObject.getJSONObject("data");
                        // The session id from data.JSESSIONID becomes the token on the shared
                        // ContactInfo, alongside the phone number and the password as typed.
                        sessionId = jsonDataObject.getString("JSESSIONID");
                        MyApplication.getInstance().setLoggedIn(true);
                        ContactInfo contactInfo = MyApplication.getInstance().getUserInfo();
                        contactInfo.setPhoneNumber(phoneNumber);
                        contactInfo.setPassword(password);
                        contactInfo.setToken(sessionId);
                        // 登录成功后拉取用户信息
                        fetchUserInfo();
                        saveLoginInfo(phoneNumber, password, isInsert2LoginHistory);
                        closeActivity();
                    } else {
                        // code stays 0 when the returned code string fails isInvalidString, so
                        // only a real 507 opens the expired-login dialog and every other value
                        // shows the server msg as a toast.
                        String returnCode = retJsonObject.getString("code");
                        int code = 0;
                        if (!AppHelper.isInvalidString(returnCode)) {
                            code = retJsonObject.getInt("code");
                        }
                        switch (code) {
                            case 507:
                                showLoginExpiredDialog();
                                break;
                            default:
                                AppHelper.showToast(getApplicationContext(), retJsonObject.getString("msg"));
                                break;
                        }
                        // Any unsuccessful response leaves the app marked as logged out.
                        MyApplication.getInstance().setLoggedIn(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String error) {
                Log.i("apiLoginapiLogin", "onFailure");
                // Transport-level failures show the error text and also clear the logged-in flag.
                AppHelper.showToast(getApplicationContext(), error);
                MyApplication.getInstance().setLoggedIn(false);
            }
        });

    }

    /**
     * 更新协议字体样式
     */
    private void updateProtocolStyle(boolean isBoxChecked) {
        // Blue text when checked, grey otherwise; the next button is then recomputed because the
        // agreement state is one of its conditions.
        if (isBoxChecked) {
            protocolText.setTextColor(getResources().getColor(R.color.cciblue));
        } else {
            protocolText.setTextColor(getResources().getColor(R.color.ccicolor_bdbdbd));
        }
        updateButtonState();

    }

    /**
     * 注册
     */
    private void register() {
        // Fields are trimmed, so leading or trailing spaces in the password are dropped before
        // both the length check and the request.
        final String phoneNumber = phoneNumberEdit.getText().toString().trim();
        String validateCode = validateCodeEdit.getText().toString().trim();
        final String password = passwordEdit.getText().toString().trim();
        // 检验密码安全性
        boolean isPasswordLenghtValid = AppHelper.isPasswordLengthValid(password);
        // Only the password length is checked locally; phone number and code go to the server as
        // entered, and a failed length check shows the format-error toast without sending
        // anything.
        if (isPasswordLenghtValid) {
            ApiClient.register(phoneNumber, password, validateCode, new ApiCallback() {

                @Override
                public void onSuccess(Object object) {
                    LogUtils.logDebug("apiRegister", object.toString());
                    JSONObject retJsonObject = (JSONObject) object;
                    try {
                        boolean isSuccess = retJsonObject.getBoolean("success");
                        if (isSuccess) {
                            // A successful sign-up immediately logs in with the same phone and
                            // password, asking for a login-history entry.
                            login(phoneNumber, password, true);
                        } else {
                            String msg = retJsonObject.getString("msg");
                            String data = retJsonObject.getString("data");
                            // The toast is msg followed directly by data, e.g. msg "A" and data
                            // "B" give "AB".
                            String toastMsg = msg + data;
                            AppHelper.showToast(getApplicationContext(), toastMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String error) {
                    LogUtils.logDebug("apiRegister", error);
                    // Empty or invalid error strings are only logged, not shown.
                    if (!AppHelper.isInvalidString(error)) {
                        AppHelper.showToast(getApplicationContext(), error);
                    }

                }
            });
        } else {
            AppHelper.showToast(getApplicationContext(), getResources().getString(R.string.str_password_format_error));
        }

    }

    /**
     * 在webview中打开链接
     */
    private void openWebPage(String url, String titleName) {
        // The title extra is always the register string; the titleName argument is sent as
        // EXTRA_CONTENT.
        Intent itWebPage = new Intent(this, WebBrowserActivity.class);
        itWebPage.putExtra(WebBrowserActivity.EXTRA_URL, url);
        itWebPage.putExtra(WebBrowserActivity.EXTRA_TITLE, getResources().getString(R.string.str_register));
        itWebPage.putExtra(WebBrowserActivity.EXTRA_CONTENT, titleName);
        startActivity(itWebPage);
    }

    private void closeActivity() {

        this.finish();
    }

    /**
     * 保存自动登录信息
     */
    private void saveLoginInfo(String phoneNumber, String userPassword, boolean isInsert2LoginHistory) {
        // Writes remember-me, username, logged-in and a false test-environment flag to the app's
        // private preference file.
        SharedPreferences preferences = this.getSharedPreferences(getString(R.string.PREF_NAME), MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // 记住密码
        editor.putBoolean(getString(R.string.PREF_WEBRTC_REMEMBER_ME), true);
        editor.putString(this.getString(R.string.PREF_WEBRTC_USERNAME), phoneNumber);
        editor.putBoolean(getString(R.string.PREF_WEBRTC_LOGIN), true);
        editor.putBoolean(getString(R.string.PREF_IS_TEST_ENVIRONMENT), false);
        // 加密密码，失败时保存原密码
        try {
            // On success userPassword is replaced by the encryptDes result, so the recent-account
            // entry below stores the same form as the preference; if encryption throws, both get
            // the password as typed.
            String encrytUserPassword = AppHelper.encryptDes(userPassword);
            editor.putString(this.getString(R.string.PREF_WEBRTC_USERPASSWORD), encrytUserPassword);
            userPassword = encrytUserPassword;
        } catch (Exception e) {
            e.printStackTrace();
            editor.putString(this.getString(R.string.PREF_WEBRTC_USERPASSWORD), userPassword);
        }
        // 保存时间
        editor.putLong(this.getString(R.string.PREF_WEBRTC_PASSSAVEDATE), System.currentTimeMillis());

        // commit writes synchronously, so the values are on disk before setFirstRunFlag reopens
        // the same file and before PerfectInfoActivity starts.
        editor.commit();

        setFirstRunFlag();
        // Reports a "login" event to Umeng analytics.
        MobclickAgent.onEvent(this, "login");
        if (isInsert2LoginHistory) {
            saveRecentAccount(phoneNumber, userPassword);
        }
        // goToPerfectInfo finishes this activity; login also calls closeActivity once this method
        // returns.
        goToPerfectInfo();
    }

    /**
     * Keeps at most one history row per username, compared ignoring case, and caps the table at
     * three rows.
     */
    private void saveRecentAccount(String phoneNumber, String userPassword) {
        HistoryDao hisdao = new HistoryDao(RegisterActivity.this);
        ArrayList<LoginHistoryItem> loginHistoryItems = hisdao.queryAll();
        LoginHistoryItem loginHistoryItem = new LoginHistoryItem(phoneNumber, userPassword);

        // 删除同一账号的旧记录
        for (LoginHistoryItem item : loginHistoryItems) {
            // Every stored row whose username matches, ignoring case, is deleted before the new
            // row is inserted, so registering the same number again replaces its entry.
            if (loginHistoryItem.getUsername().equalsIgnoreCase(item.getUsername())) {
                hisdao.deleteById(item.getHistoryId());
                loginHistoryItems.remove(loginHistoryItem);

            }
        }
        hisdao.insert(loginHistoryItem);

        // 保存成功后重新拿一次数据
        ArrayList<LoginHistoryItem> loginHistoryItems2 = hisdao.queryAll();
        // 最多保留3条记录
        int historyCount = 3;
        // Re-querying after the insert counts the new row. With 5 rows, size - 3 = 2 passes each
        // delete the row at index 0 and drop it from the list, so the first two rows in queryAll
        // order go and three remain.
        int size = loginHistoryItems2.size();
        if (size > historyCount) {
            for (int i = 0; i < size - historyCount; i++) {
                hisdao.deleteById(loginHistoryItems2.get(0).getHistoryId());
                loginHistoryItems2.remove(0);
            }
        }
    }


    /**
     * Positive-button handler for the customer-service dialog; dials the hotline number string
     * with this activity as context.
     */
    class CustomerHotlineListener implements DialogInterface.OnClickListener {


        @Override
        public void onClick(DialogInterface dialog, int which) {
            AppHelper.callPhone(getResources().getString(R.string.str_customer_hotline_number), RegisterActivity.this);
        }
    }

    /**
     * 显示客服中心对话框
     */
    private void showCustomerServiceDialog() {
        // Shows the hotline number as the message, a call button wired to CustomerHotlineListener
        // and a cancel button that only dismisses.
        new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.str_cci_customer_service)).setPositiveButton(R.string.str_call, new CustomerHotlineListener()).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                    }
                }).setMessage(getResources().getString(R.string.str_customer_hotline_number)).show();
    }


    /**
     * 申请验证码
     */
    private void requestVerifyCode() {
        // The request is sent only for a trimmed number that passes isPhoneNumber.
        String phoneNumber = phoneNumberEdit.getText().toString().trim();
        boolean isPhoneNum = AppHelper.isPhoneNumber(phoneNumber);
        if (isPhoneNum) {
            ApiClient.verifyMobile(phoneNumber, new ApiCallback() {

                @Override
                public void onSuccess(Object object) {
                    LogUtils.logDebug("apiVerifyMobile", object.toString());
                    JSONObject retJsonObject = (JSONObject) object;
                    try {
                        retJsonObject.getBoolean("success");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(String error) {
                    LogUtils.logDebug("apiVerifyMobile", error);
                    // Only valid, non-empty error text is shown as a toast.
                    if (!AppHelper.isInvalidString(error)) {
                        AppHelper.showToast(getApplicationContext(), error);
                    }
                }
            });
        }
    }

    /**
     * Starts PerfectInfoActivity and finishes this one, so back navigation does not return to the
     * sign-up form.
     */
    private void goToPerfectInfo() {
        startActivity(new Intent(this, PerfectInfoActivity.class));
        closeActivity();
    }

    /**
     * 控制密码的可见性
     */
    private void togglePasswordVisibility() {
        // isPasswordVisible holds the current mode: when true the field goes back to masked with
        // the close icon, otherwise it shows plain text with the open icon.
        if (isPasswordVisible) {
            // 密码可见状态设为不可见
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            showImage.setImageResource(R.drawable.close);

        } else {
            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            showImage.setImageResource(R.drawable.open);
        }
        // Keeps the cursor at the end of the text after the display mode changes.
        passwordEdit.setSelection(passwordEdit.getText().toString().length());
        isPasswordVisible = !isPasswordVisible;
    }


    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every edit in the phone, code and password fields, since all three register
        // this activity as their watcher.
        updateButtonState();

    }

    /**
     * 下一步状态
     */
    private void updateButtonState() {
        // Two independent checks: the code link depends only on isPhoneNumber, while the next
        // button needs all three trimmed fields non-empty plus the agreement, without checking
        // their format. For example, a valid number with an empty code makes the link clickable
        // but keeps next disabled.
        String phoneNumberStr = phoneNumberEdit.getText().toString().trim();
        String validateCodeStr = validateCodeEdit.getText().toString().trim();
        String passwordStr = passwordEdit.getText().toString().trim();

        boolean isPhoneNum = AppHelper.isPhoneNumber(phoneNumberStr);
        // 手机号码合法性
        if (isPhoneNum) {
            validateCodeGetText.setTextColor(getResources().getColor(R.color.cciblue));
            validateCodeGetText.setClickable(true);
        } else {
            validateCodeGetText.setTextColor(getResources().getColor(R.color.ccitextgray9));
            validateCodeGetText.setClickable(false);
        }

        if (TextUtils.isEmpty(phoneNumberStr) || TextUtils.isEmpty(validateCodeStr)
                || TextUtils.isEmpty(passwordStr) || !isProtocolChecked) {
            nextButton.setEnabled(false);
            nextButton.setBackground(getResources().getDrawable(R.drawable.circle_bd_4rad));
        } else {
            nextButton.setEnabled(true);
            nextButton.setBackground(getResources().getDrawable(R.drawable.circle_4a90e2_4rad));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }


    /**
     * The positive "forget it" button only dismisses; the negative "dial" button calls the hotline
     * using the application context.
     */
    private void showLoginExpiredDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.str_login_expired_error))
                .setPositiveButton(getResources().getString(R.string.str_forget_it), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setNegativeButton(getResources().getString(R.string.str_dial), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 拨打电话
                AppHelper.callPhone(getResources().getString(R.string.str_customer_hotline_number), getApplicationContext());
            }
        });
        builder.create().show();
    }


    /**
     * 首次运行标记
     */
    private void setFirstRunFlag() {
        // Stores isFirstRun as true in the same preference file; any exception is printed and
        // ignored.
        SharedPreferences preferences = getSharedPreferences(getString(R.string.PREF_NAME), MODE_PRIVATE);
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("isFirstRun", true);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only the password field is registered; while it has focus the hint shows the password
        // rule, otherwise the set-password prompt.
        switch (v.getId()) {
            case R.id.password_edit:
                if (hasFocus) {
                    passwordEdit.setHint(R.string.str_password_rule);
                } else {
                    passwordEdit.setHint(R.string.str_set_loginpassword);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Loads the current user's profile and copies it onto the shared user info; any missing key
     * throws JSONException, which returns before any user-info field changes.
     */
    private void fetchUserInfo() {

        ApiRequests.getCurrentUserInfo(new ApiCallback() {

            @Override
            public void onSuccess(Object object) {
                Log.i("apiGetCurrUserInfo", object.toString());
                JSONObject retJsonObject = (JSONObject) object;
                String id = "";
                String name = "";
                String email = "";
                String userName = "";
                String displayName = "";
                String headImageUrl = "";
                String deptName = "";
                String phone = "";
                String tenantName = "";
                String positionName = "";
                PersonalVmr vmrInfo = new PersonalVmr();
                String tenantModel = "";
                try {
                    id = retJsonObject.getString("id");
                    name = retJsonObject.getString("name");
                    email = retJsonObject.getString("email");
                    userName = retJsonObject.getString("userName");
                    // org.json's JSONObject.NULL equals null, so a JSON null displayName keeps the
                    // empty default instead of becoming text.
                    if (!retJsonObject.get("displayName").equals(null)) {
                        displayName = retJsonObject.getString("displayName");
                    }
                    String vmr = retJsonObject.getString("vmr");
                    headImageUrl = retJsonObject.getString("headImageUrl");
                    deptName = retJsonObject.getString("deptName");
                    phone = retJsonObject.getString("phone");
                    tenantName = retJsonObject.getString("tenantName");
                    positionName = retJsonObject.getString("positionName");
                    tenantModel = retJsonObject.getString("tenantModel");
                    // The vmr object is parsed only when its string form is valid; id, pin, number
                    // and guestPin are also skipped when getString yields the text "null", the
                    // form a JSON null takes.
                    if (!AppHelper.isInvalidString(vmr.trim())) {
                        JSONObject jsonObject = retJsonObject.getJSONObject("vmr");
                        if (!AppHelper.isInvalidString(jsonObject.getString("id"))
                                && !"null".equals(jsonObject.getString("id"))) {
                            vmrInfo.setId(jsonObject.getString("id"));
                        }
                        if (!AppHelper.isInvalidString(jsonObject.getString("name"))) {
                            vmrInfo.setName(jsonObject.getString("name"));
                        }
                        if (!AppHelper.isInvalidString(jsonObject.getString("pin"))
                                && !"null".equals(jsonObject.getString("pin"))) {
                            vmrInfo.setPin(jsonObject.getString("pin"));
                        }
                        if (!AppHelper.isInvalidString(jsonObject.getString("number"))
                                && !"null".equals(jsonObject.getString("number"))) {
                            vmrInfo.setNumber(jsonObject.getString("number"));
                        }
                        if (!AppHelper.isInvalidString(jsonObject.getString("guestPin"))
                                && !"null".equals(jsonObject.getString("guestPin"))) {
                            vmrInfo.setGuestPin(jsonObject.getString("guestPin"));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                // A tenantModel of "model2" marks the user status "new"; any other value,
                // including empty, marks it "old".
                if ("model2".equals(tenantModel)) {
                    app.getUserInfo().setStatus("new");
                } else {
                    app.getUserInfo().setStatus("old");
                }
                app.getUserInfo().setUserId(id);
                app.getUserInfo().setCompany(name);
                app.getUserInfo().setTitle(email);
                app.getUserInfo().setEmail(email);
                app.getUserInfo().setPhoneNumber(userName);
                app.getUserInfo().setMobile(displayName);
                app.getUserInfo().setPersonalVmr(vmrInfo);
                app.getUserInfo().setSipAccount(headImageUrl);
                app.getUserInfo().setRemark(deptName);
                app.getUserInfo().setIpAddress(phone);
                app.getUserInfo().setMobile(displayName);
                app.getUserInfo().setNote(tenantName);
                app.getUserInfo().setAvatarUrl(positionName);
                app.getUserInfo().setPersonalVmr(vmrInfo);
                //添加别名
                setPushAlias();
            }

            @Override
            public void onFailure(String error) {
                // Failure is only logged; the user info keeps what login stored.
                Log.i("apiGetCurrUserInfo", "apiGetCurrUserInfo back Fail");
            }
        });
    }

    /**
     * Registers the user id as an Umeng push alias of type "android"; the callback only logs the
     * outcome.
     */
    private void setPushAlias() {
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.setAlias(app.getUserInfo().getUserId(), "android", new UTrack.ICallBack() {
            @Override
            public void onMessage(boolean isSuccess, String message) {
                Log.d("setAlias", " isSuccess   " + isSuccess);
                Log.d("setAlias", " message   " + message);
            }
        });
    }

    private void openUserProtocol() {
        // The agreement URL is built by app.getPortalServerUrl from the h5_user_protocol resource
        // and opens inside WebBrowserActivity.
        String regUrl = String.format(app.getPortalServerUrl(R.string.h5_user_protocol));
        String title = getResources().getString(R.string.str_user_protocal);
        openWebPage(regUrl, title);
    }
}
