/*
 * Runs the second step of a password reset for the account passed in the "emailOrPhone" extra,
 * where the user enters a received code and a new password. A sixty-second countdown on the resend
 * label starts in onCreate and restarts on each resend; while it runs the label is not clickable.
 * Pressing OK checks password strength, calls ApiClient.resetPassword, then stores and clears
 * login preferences and relaunches the app's launch activity. The countdown is cancelled in
 * onDestroy.
 */
package com.torlatec.webrtcclient.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlatec.webrtcclient.commonutils.LogUtils;
import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.ui.ClearEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class NewPasswordActivity extends CCIBaseActivity implements View.OnClickListener {
    /**
     * Set from the "emailOrPhone" extra in onCreate; getStringExtra returns null when the extra is
     * absent, replacing this empty default. The same value is used for resending codes and for the
     * reset request.
     */
    private String emailOrPhone = "";
    private ClearEditText newPwdEdit;
    private ClearEditText validateEdit;
    private ResendCountDownTimer countDownTimer;
    private TextView timerText;
    /**
     * Only togglePasswordVisibility reads and flips this flag; the checkbox listener changes the
     * transformation without updating it.
     */
    private boolean passwordVisible = false;
    private ImageView showImage;

    private void initViews() {
        findViewById(R.id.back_image).setOnClickListener(this);
        findViewById(R.id.back_text).setOnClickListener(this);
        // 60 000 ms in 1 000 ms steps, so the label counts down for about sixty seconds before it
        // can be tapped again.
        countDownTimer = new ResendCountDownTimer(60 * 1000, 1000);
        timerText = findViewById(R.id.timedown_text);
        timerText.setOnClickListener(this);
        findViewById(R.id.ok_btn).setOnClickListener(this);
        newPwdEdit = findViewById(R.id.new_pwd_edit);
        AppHelper.maskPasswordInput(newPwdEdit);
        validateEdit = findViewById(R.id.validate_edit);
        CheckBox chk = findViewById(R.id.show_check);
        chk.setChecked(false);
        // Switches the new-password field between plain and masked text whenever the checkbox
        // changes; the checkbox starts unchecked.
        chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    newPwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());//显示密码
                } else {
                    newPwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());//隐藏密码
                }
            }
        });
        showImage = findViewById(R.id.show_image);
        showImage.setOnClickListener(this);
    }

    /**
     * Uses the flag's old value to pick the opposite mode and icon, then flips the flag; with
     * passwordVisible false the text is shown and the open icon set.
     */
    private void togglePasswordVisibility() {
        if (this.passwordVisible) {
            newPwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());//隐藏密码
            showImage.setImageResource(R.drawable.close);
        } else {
            newPwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());//显示密码
            showImage.setImageResource(R.drawable.open);
        }
        // Changing the transformation method can move the cursor, so it is put back after the last
        // character.
        newPwdEdit.setSelection(newPwdEdit.getText().toString().length());
        passwordVisible = !passwordVisible;
    }

    /**
     * Sends the reset only when AppHelper.isStrongPassword accepts the new password; otherwise
     * shows the format-error toast and makes no request. The code field is sent as typed, even if
     * empty.
     */
    private void resetPassword() {
        String validateCode = validateEdit.getText().toString();
        final String newPassword = newPwdEdit.getText().toString();
        if (AppHelper.isStrongPassword(newPassword)) {
            ApiClient.resetPassword(emailOrPhone, validateCode, newPassword, new ApiCallbacks.ApiCallback() {
                @Override
                public void onSuccess(Object result) {
                    Log.i("apiResetPassword", "apiResetPasswordSuccess");
                    AppHelper.showToast(getApplicationContext(), result.toString());
                    // Writes PREF_WEBRTC_LOGIN as true; restartApp, run one second later, sets the
                    // same key back to false through clearLoginState.
                    saveLoginState();
                    // The one-second delay leaves the server's success message on screen before
                    // the app relaunches.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            restartApp();
                        }
                    }, 1000);
                }

                @Override
                public void onFailure(String error) {
                    Log.i("apiResetPassword", "apiResetPasswordFail");
                    // Blank or invalid error text is not shown, so the failure stays silent to the
                    // user.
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
     * commit writes synchronously; any exception is only printed and the preference may stay
     * unchanged.
     */
    private void saveLoginState() {
        SharedPreferences prefUtils = getSharedPreferences(this.getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
        try {
            SharedPreferences.Editor editor = prefUtils.edit();
            editor.putBoolean(this.getString(R.string.PREF_WEBRTC_LOGIN), true);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the package's launch activity with FLAG_ACTIVITY_CLEAR_TOP; login state is cleared
     * first so the relaunched screens read a logged-out state.
     */
    private void restartApp() {
        Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        clearLoginState();
        startActivity(mStartActivity);
    }

    /**
     * Turns off remember-me and login, blanks the saved password and zeroes its saved date in one
     * commit, then marks the application object as logged out even if the commit threw.
     */
    private void clearLoginState() {
        SharedPreferences prefUtils = getSharedPreferences(this.getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
        try {
            SharedPreferences.Editor editor = prefUtils.edit();
            editor.putBoolean(this.getString(R.string.PREF_WEBRTC_REMEMBER_ME), false);
            editor.putBoolean(this.getString(R.string.PREF_WEBRTC_LOGIN), false);
            editor.putString(this.getString(R.string.PREF_WEBRTC_USERPASSWORD), "");
            editor.putLong(this.getString(R.string.PREF_WEBRTC_PASSSAVEDATE), 0);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        MyApplication.getInstance().setLoggedIn(false);
    }

    /**
     * Asks the server to send a code to a mobile number and toasts the "msg" field of the JSON
     * result; if that field is missing the JSONException is printed and no toast appears.
     */
    public void requestVerifyMobile(final String mobileNo) {
        ApiClient.verifyMobile(mobileNo, new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                LogUtils.logDebug("apiVerifyMobile", result.toString());
                try {
                    JSONObject jsonResult = (JSONObject) result;
                    String respMsg = jsonResult.getString("msg");
                    AppHelper.showToast(getApplicationContext(), respMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String error) {
                Log.i("apiVerifyMobile", error);
                // Any failure shows the fixed invalid-address string rather than the server's
                // error text.
                AppHelper.showToast(getApplicationContext(), getResources().getString(R.string.str_err_emailaddress));
            }
        });
    }

    /**
     * Requests a code for an email address and toasts the result's string form on success.
     */
    public void requestValidateCode(final String email) {
        ApiClient.getValidate(email, new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                Log.i("apiGetValidate", "apiGetValidateSuccess");
                String strMessage =  result.toString();
                AppHelper.showToast(getApplicationContext(), strMessage);
            }

            @Override
            public void onFailure(String error) {
                Log.i("apiGetValidate", "apiGetValidateFail");
                if (!AppHelper.isInvalidString(error)) {
                    AppHelper.showToast(getApplicationContext(), error);
                }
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
            case R.id.ok_btn:
                resetPassword();
                break;
            case R.id.timedown_text:
                // The case labels mark 1 as mobile and 2 as email; 0 gets the invalid-input toast
                // and sends no request.
                int inputType = AppHelper.getInputType(emailOrPhone);
                switch (inputType) {
                    case 0:
                        AppHelper.showToast(this, getResources().getString(R.string.str_err_emailorphone));
                        break;
                    case 1://mobile no
                        requestVerifyMobile(emailOrPhone);
                        break;
                    case 2: //email address
                        requestValidateCode(emailOrPhone);
                        break;
                }

                // The countdown restarts after every branch, including the invalid-input case.
                countDownTimer.start();
                break;
            case R.id.show_image:
                togglePasswordVisibility();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppHelper.setTranslucentStatusBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_password);
        Intent intent = getIntent();
        if (intent !=null) {
            emailOrPhone = intent.getStringExtra("emailOrPhone");
        }
        initViews();
        // Started here so the resend label is locked for the first minute after arriving from the
        // previous step.
        countDownTimer.start(); //start timer on activity created
    }

    @Override
    protected void onDestroy() {
        // Stops further ticks so the timer does not update the label after the activity is gone.
        countDownTimer.cancel();
        super.onDestroy();
    }

    /**
     * Drives the resend label: each tick makes it unclickable and shows the seconds left, and the
     * finish callback restores the reacquire text and clickability.
     */
    class ResendCountDownTimer extends CountDownTimer {
        public ResendCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            timerText.setText(getResources().getString(R.string.str_reacquire));
            timerText.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            timerText.setClickable(false);
            // Integer division truncates, so 44 999 ms left shows "(44s)".
            timerText.setText("(" + millisUntilFinished / 1000 + "s)");
        }
    }
}
