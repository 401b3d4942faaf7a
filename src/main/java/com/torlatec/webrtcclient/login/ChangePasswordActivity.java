/*
 * Lets a logged-in user change the password through three masked fields, one for the old password
 * and two for the new one, each with show/hide controls. On confirm, submitChange checks the old
 * password against the one held in the app's user info, checks that the two new entries match and
 * that the new one passes the strength rule, then sends the change through ApiClient behind a
 * loading dialog. After a successful change it waits one second, clears the saved login
 * preferences and relaunches the app's launch activity. The other-methods link opens a separate
 * activity.
 */
package com.torlatec.webrtcclient.login;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.DialogUtils;

public class ChangePasswordActivity extends CCIBaseActivity implements View.OnClickListener {
    private MyApplication app;
    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private EditText newPasswordAgainEdit;
    private Dialog loadingDialog;
    private ImageView showOldImage;
    private ImageView showNewImage;
    private ImageView showNewAgainImage;
    /**
     * Each flag records whether its field is currently shown in plain text; the matching eye icon
     * flips it.
     */
    private boolean oldPasswordVisible = false;
    private boolean newPasswordVisible = false;
    private boolean newPasswordAgainVisible = false;
    /**
     * Wires the click listeners and masks the three password inputs through AppHelper before the
     * show controls are set up.
     */
    private void initViews() {
        findViewById(R.id.back_image).setOnClickListener(this);
        findViewById(R.id.back_text).setOnClickListener(this);
        findViewById(R.id.ok_text).setOnClickListener(this);
        oldPasswordEdit = findViewById(R.id.old_pwd_edit);
        AppHelper.maskPasswordInput(oldPasswordEdit);
        newPasswordEdit = findViewById(R.id.new_pwd_edit);
        AppHelper.maskPasswordInput(newPasswordEdit);
        newPasswordAgainEdit = findViewById(R.id.new_pwd_again_edit);
        AppHelper.maskPasswordInput(newPasswordAgainEdit);
        findViewById(R.id.others_text).setOnClickListener(this);
        CheckBox showCheck = findViewById(R.id.show_check);
        showCheck.setChecked(false);
        // The checkbox switches all three fields together and leaves the per-field flags and eye
        // icons unchanged, so after using it an icon tap still acts on its own flag.
        showCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    oldPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    newPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    newPasswordAgainEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    oldPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    newPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    newPasswordAgainEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Puts each field's cursor back at the end of its text after the switch.
                newPasswordEdit.setSelection(newPasswordEdit.getText().toString().length());
                oldPasswordEdit.setSelection(oldPasswordEdit.getText().toString().length());
                newPasswordAgainEdit.setSelection(newPasswordAgainEdit.getText().toString().length());
            }
        });
        showOldImage = findViewById(R.id.show_old_image);
        showOldImage.setOnClickListener(this);
        showNewImage = findViewById(R.id.show_new_image);
        showNewImage.setOnClickListener(this);
        showNewAgainImage = findViewById(R.id.show_new_again_image);
        showNewAgainImage.setOnClickListener(this);
    }
    /**
     * If the field is shown, masks it and shows the closed icon; otherwise unmasks it and shows
     * the open icon; then flips the flag to match.
     */
    private void toggleNewAgainVisibility(){
        if (newPasswordAgainVisible) {
            newPasswordAgainEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            showNewAgainImage.setImageResource(R.drawable.close);
        } else {
            newPasswordAgainEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            showNewAgainImage.setImageResource(R.drawable.open);
        }
        newPasswordAgainEdit.setSelection(newPasswordAgainEdit.getText().toString().length());
        newPasswordAgainVisible = !newPasswordAgainVisible;
    }
    /**
     * Same toggle as above, applied to the new-password field.
     */
    private void toggleNewVisibility(){

        if (newPasswordVisible) {
            newPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            showNewImage.setImageResource(R.drawable.close);
        } else {
            newPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            showNewImage.setImageResource(R.drawable.open);
        }
        newPasswordEdit.setSelection(newPasswordEdit.getText().toString().length());
        newPasswordVisible = !newPasswordVisible;
    }
    /**
     * Same toggle, applied to the old-password field.
     */
    private void toggleOldVisibility(){
        if (oldPasswordVisible) {
            oldPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            showOldImage.setImageResource(R.drawable.close);
        } else {
            oldPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            showOldImage.setImageResource(R.drawable.open);
        }
        oldPasswordEdit.setSelection(oldPasswordEdit.getText().toString().length());
        oldPasswordVisible = !oldPasswordVisible;
    }
    /**
     * Opens OtherMethodsActivity on top of this screen without finishing it.
     */
    private void openOtherMethods(){
        Intent intent = new Intent(this, OtherMethodsActivity.class);
        startActivity(intent);
    }
    /**
     * Builds the launch intent, clears the saved login, then starts the launcher activity with
     * CLEAR_TOP so activities above it in the task are removed.
     */
    private void restartApp() {
        Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        clearSavedLogin();
        startActivity(mStartActivity);
    }
    /**
     * Turns off remember-me and the logged-in flag, empties the stored password and zeroes its
     * save date with a synchronous commit, then marks the application as logged out even if the
     * preference write threw.
     */
    private void clearSavedLogin() {
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.PREF_NAME), MODE_PRIVATE);
        SharedPreferences.Editor editor;
        try {
            editor = sharedPreferences.edit();
            editor.putBoolean(getString(R.string.PREF_WEBRTC_REMEMBER_ME), false);
            editor.putBoolean(getString(R.string.PREF_WEBRTC_LOGIN), false);
            editor.putString(getString(R.string.PREF_WEBRTC_USERPASSWORD), "");
            editor.putLong(getString(R.string.PREF_WEBRTC_PASSSAVEDATE), 0);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        MyApplication.getInstance().setLoggedIn(false);
    }
    private void submitChange() {
        String oldPwd = oldPasswordEdit.getText().toString();
        String newPwd = newPasswordEdit.getText().toString();
        String newPwdAgain = newPasswordAgainEdit.getText().toString();

        // The old password is checked locally against the password stored in the app's user info;
        // on a mismatch a toast is shown and nothing is sent.
        if (!app.getUserInfo().getPassword().equals(oldPwd)) {
            AppHelper.showToast(getApplicationContext(),"原密码有误！");
            return;
        }
        // The two new entries must match exactly; otherwise a toast is shown and the request is
        // skipped.
        if (!newPwd.equals(newPwdAgain)) {
            AppHelper.showToast(getApplicationContext(),"两次密码不同！");
            return;
        }
        // The strength check runs last, so its error only appears once the first two checks pass.
        if (!AppHelper.isStrongPassword(newPwd)) {
            AppHelper.showToast(getApplicationContext(),getResources().getString(R.string.str_password_format_error));
            return;
        }

        // The loading dialog stays up until one of the callbacks below dismisses it.
        loadingDialog = DialogUtils.showLoadingDialog(ChangePasswordActivity.this);
        final ApiCallbacks.ApiCallback callback = new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                Log.i("apiChangePassword", "apiChangePassword Success");
                // Shows the result text, schedules the restart for 1000 ms later on the current
                // thread's looper, and then dismisses the dialog.
                AppHelper.showToast(getApplicationContext(),result.toString());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        restartApp();
                    }
                }, 1000);
                DialogUtils.dismissDialog(loadingDialog);
            }
            @Override
            public void onFailure(String reason) {
                // Dismisses the dialog and shows the failure reason; the fields keep what was
                // typed, so the user can submit again.
                Log.i("apiChangePassword", "apiChangePassword Fail");
                DialogUtils.dismissDialog(loadingDialog);
                AppHelper.showToast(getApplicationContext(),reason);
            }
        };
        ApiClient.changePassword(oldPwd,newPwd,callback);
    }
    @Override
    public void onClick(View view) {
        // Both the back image and the back text just close this screen.
        switch (view.getId()) {
            case R.id.back_image:
            case R.id.back_text:
                finish();
                break;
            case R.id.ok_text:
                submitChange();
                break;
            case R.id.others_text:
                openOtherMethods();
                break;
            case R.id.show_new_again_image:
                toggleNewAgainVisibility();
                break;
            case R.id.show_new_image:
                toggleNewVisibility();
                break;
            case R.id.show_old_image:
                toggleOldVisibility();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppHelper.setTranslucentStatusBar(this);
        // app is set before super.onCreate, so it is available as soon as the views are built.
        app =(MyApplication) MyApplication.getInstance();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_password);
        initViews();
    }
}
