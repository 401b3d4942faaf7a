/*
 * Offers a newly registered user the chance to bind an email address before reaching the
 * registration-success screen. Text typed in the input is mirrored into a separate label, and the
 * confirm button is enabled and colored only while that text passes AppHelper.isEmail. Confirming
 * sends the label's trimmed text with the current user id to ApiClient.bindEmail; a successful
 * response stores the email on the user info and moves on. Skipping and pressing back also lead to
 * the success screen.
 */
package com.torlatec.webrtcclient.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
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

public class PerfectInfoActivity extends CCIBaseActivity implements View.OnClickListener, TextWatcher {
    private TextView emailText;
    private Button confirmButton;
    /**
     * The input with id email_edit is kept only as a local; its contents reach bindEmail through
     * emailText via the watcher.
     */
    private void initViews() {
        findViewById(R.id.skip_text).setOnClickListener(this);
        ClearEditText nicNameEdit = findViewById(R.id.email_edit);
        // The watcher is attached before emailText is assigned, which is why afterTextChanged
        // checks emailText for null.
        nicNameEdit.addTextChangedListener(this);
        emailText = findViewById(R.id.email_text);
        confirmButton = findViewById(R.id.ok_btn);
        confirmButton.setOnClickListener(this);
    }

    /**
     * Reads the email from the mirrored label rather than the input, trimming it first.
     */
    private void bindEmail() {
        final String userId = MyApplication.getInstance().getUserInfo().getUserId();
        final String email = emailText.getText().toString().trim();
        ApiClient.bindEmail(userId, email, new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                LogUtils.logDebug("apiBindEmail Success", result.toString());
                try {
                    JSONObject jsonResult = (JSONObject) result;
                    // The server can answer with success false; then its "msg" is shown and the
                    // user stays on this screen.
                    if (jsonResult.getBoolean("success") == true) {
                        MyApplication.getInstance().getUserInfo().setEmail(email);
                        gotoRegisterSuccess();
                    } else {
                        AppHelper.showToast(getApplicationContext(), jsonResult.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String error) {
                LogUtils.logDebug("apiBindEmail Fali", error);
                if (!AppHelper.isInvalidString(error)) {
                    AppHelper.showToast(getApplicationContext(), error);
                }
            }
        });
    }
    /**
     * Finishes this activity so it is not left in the back stack behind the success screen.
     */
    private void gotoRegisterSuccess() {
        Intent intent_register = new Intent(this, RegisterSuccessActivity.class );
        startActivity(intent_register);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.skip_text:
                gotoRegisterSuccess();
                break;
            case R.id.ok_btn:
                bindEmail();
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (emailText != null) {
            emailText.setText(s.toString());
        }
        // The check uses the untrimmed text, while bindEmail sends the trimmed value.
        if (AppHelper.isEmail(s.toString())) {
            confirmButton.setEnabled(true);
            confirmButton.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));
        } else {
            confirmButton.setEnabled(false);
            confirmButton.setBackground(getResources().getDrawable(R.drawable.rounded_cecece));
        }
    }

    /**
     * super.onBackPressed finishes the activity, and the following call still starts the success
     * screen, so back acts like skip.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        gotoRegisterSuccess();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.setTranslucentStatusBar(this);
        setContentView(R.layout.activity_perfect_info);
        initViews();
    }
}
