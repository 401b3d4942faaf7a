/*
 * Collects an email address or mobile number to begin a password reset and, once the server
 * accepts a code request, opens NewPasswordActivity with that value. The input is prefilled from
 * the logged-in user and then from a "UserName" extra, in that order. A TextWatcher keeps the
 * verify button's look and clickability in step with whether the text is an email or phone number.
 * A loading dialog shown before each request is dismissed in both success and failure callbacks.
 */
package com.torlatec.webrtcclient.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torlatec.webrtcclient.commonutils.LogUtils;
import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.DialogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherMethodsActivity extends CCIBaseActivity implements View.OnClickListener, TextWatcher {
    private EditText emailEdit;
    private Button verifyButton;
    private Dialog loadingDialog;

    /**
     * Runs after initViews, so a "UserName" extra replaces any prefilled user data; when extras
     * exist but lack that key the field is set to empty. Because the watcher is already attached,
     * setText also re-runs updateVerifyButton.
     */
    private void fillUserName() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String user = bundle.getString("UserName", "");
            emailEdit.setText(user);
            emailEdit.setSelection(emailEdit.getText().length());
        }
    }

    /**
     * Wires the back, verify and contact views and prefills the field from the user info when
     * logged in.
     */
    private void initViews() {
        findViewById(R.id.back_image).setOnClickListener(this);
        findViewById(R.id.back_text).setOnClickListener(this);
        verifyButton = findViewById(R.id.vertify_btn);
        verifyButton.setOnClickListener(this);
        emailEdit = findViewById(R.id.email_edit);
        if (MyApplication.getInstance().getLoggedIn()) {
            String iphoneNo = MyApplication.getInstance().getUserInfo().getIpAddress();
            String email = MyApplication.getInstance().getUserInfo().getEmail();
            // The email is preferred; the getIpAddress value is used only when the email is
            // invalid.
            if (!AppHelper.isInvalidString(email)) {
                emailEdit.setText(email);
                emailEdit.setSelection(emailEdit.getText().length());
            } else if (!AppHelper.isInvalidString(iphoneNo)) {
                emailEdit.setText(iphoneNo);
                emailEdit.setSelection(emailEdit.getText().length());
            }
        }
        // The listener is attached after the prefill, so those setText calls do not trigger it;
        // updateVerifyButton at the end sets the initial state instead.
        emailEdit.addTextChangedListener(this);
        if (AppHelper.isEmail(emailEdit.getText().toString())) {
            verifyButton.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));
        } else {
            verifyButton.setBackground(getResources().getDrawable(R.drawable.rounded_button_bluetrans));
        }
        TextView tv = findViewById(R.id.contact_us_text);
        tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv.setOnClickListener(this);
        // This final check overrides the email-only background chosen just above, also accepting
        // phone numbers and setting clickability.
        updateVerifyButton();
    }

    /**
     * The value passed here becomes NewPasswordActivity's emailOrPhone extra and is the identity
     * used for the reset.
     */
    private void gotoNewPassword(String mobileOrEmail) {
        Intent intent = new Intent(this, NewPasswordActivity.class);
        intent.putExtra("emailOrPhone", mobileOrEmail);
        startActivity(intent);
    }

    /**
     * Shows the hotline number as the message, with a call button that dials that same number and
     * a cancel button.
     */
    private void showContactDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.str_cci_customer_service))
                .setPositiveButton(R.string.str_call, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppHelper.callPhone(getResources().getString(R.string.str_customer_hotline_number), OtherMethodsActivity.this);
                    }
                })
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setMessage(getResources().getString(R.string.str_customer_hotline_number))
                .show();
    }

    /**
     * Trims the input before testing it as email or phone; a valid value gives the solid blue
     * background and makes the button clickable, anything else the translucent one and not
     * clickable.
     */
    private void updateVerifyButton() {
        if (AppHelper.isEmail(emailEdit.getText().toString().trim()) || (AppHelper.isPhoneNumber(emailEdit.getText().toString().trim()))) {
            verifyButton.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));
            verifyButton.setClickable(true);
        } else {
            verifyButton.setBackground(getResources().getDrawable(R.drawable.rounded_button_bluetrans));
            verifyButton.setClickable(false);
        }
    }


    /**
     * Sets the screen title to the reset-password string.
     */
    protected void initTitle() {
        TextView txtView = findViewById(R.id.title_text);
        txtView.setText(getResources().getText(R.string.str_reset_pwd));
    }

    /**
     * On success opens the new-password screen with the same number and toasts the server's "msg";
     * if "msg" is missing, the JSONException skips both navigation and toast.
     */
    public void requestVerifyMobile(final String mobileNo) {
        ApiClient.verifyMobile(mobileNo, new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                LogUtils.logDebug("apiVerifyMobile", result.toString());
                try {
                    JSONObject jsonResult = (JSONObject) result;
                    String respMsg = jsonResult.getString("msg");
                    gotoNewPassword(mobileNo);
                    AppHelper.showToast(getApplicationContext(), respMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Dismissed outside the try so the dialog closes whether or not the JSON parse
                // succeeds.
                DialogUtils.dismissDialog(loadingDialog);
            }

            @Override
            public void onFailure(String error) {
                Log.i("apiVerifyMobile", error);
                AppHelper.showToast(getApplicationContext(), getResources().getString(R.string.str_err_emailaddress));
                DialogUtils.dismissDialog(loadingDialog);
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }


    @Override
    public void afterTextChanged(Editable s) {
        updateVerifyButton();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * On success opens the new-password screen for this email and toasts the result text; the
     * dialog is dismissed in both callbacks.
     */
    public void requestValidateCode(final String email) {
        ApiClient.getValidate(email, new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                Log.i("apiGetValidate", "apiGetValidateSuccess");
                String strMessage =  result.toString();
                gotoNewPassword(email);
                AppHelper.showToast(getApplicationContext(), strMessage);
                DialogUtils.dismissDialog(loadingDialog);
            }

            @Override
            public void onFailure(String error) {
                Log.i("apiGetValidate", "apiGetValidateFail");
                if (!AppHelper.isInvalidString(error)) {
                    // Error text containing this fixed phrase is replaced by the localized
                    // invalid-address message; other non-blank errors are shown as received, and
                    // blank ones are not shown.
                    if (error.contains("邮箱不存在")) {
                        AppHelper.showToast(getApplicationContext(), getResources().getString(R.string.str_err_emailaddress));
                    } else {
                        AppHelper.showToast(getApplicationContext(), error);
                    }
                }
                DialogUtils.dismissDialog(loadingDialog);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_image:
            case R.id.back_text:
                finish();
                break;
            case R.id.vertify_btn:
                // The request is sent only when AppHelper.isFastClick(5) returns false, so
                // repeated taps within that window are ignored.
                if (!AppHelper.isFastClick(5)) {
                    // The raw, untrimmed text is classified and sent, unlike updateVerifyButton,
                    // which trims.
                    int inputType = AppHelper.getInputType(emailEdit.getText().toString());
                    switch (inputType) {
                        case 0:
                            AppHelper.showToast(this, getResources().getString(R.string.str_err_emailorphone));
                            break;
                        case 1:
                            // The dialog reference is kept in the field so the callback can
                            // dismiss it.
                            loadingDialog = DialogUtils.showLoadingDialog(this);
                            requestVerifyMobile(emailEdit.getText().toString());

                            break;
                        case 2:
                            loadingDialog = DialogUtils.showLoadingDialog(this);
                            requestValidateCode(emailEdit.getText().toString());
                            break;
                    }
                }
                break;
            case R.id.contact_us_text:
                showContactDialog();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppHelper.setTranslucentStatusBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_methods);
        // initViews must run first because fillUserName writes into emailEdit, which it looks up.
        initViews();
        initTitle();
        fillUserName();
    }
}
