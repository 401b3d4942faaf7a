/*
 * Edits either the host PIN or the guest PIN of the personal meeting room, chosen by the pin-type
 * extra, which defaults to host. Tapping done writes the input into the matching field, then
 * validatePin requires exactly four characters before savePin sends the room with flag false. On
 * success the room is also stored in the application's user info, and the chosen PIN is returned
 * under PERSONAL_VMR_PIN with result code 73. Back hides the keyboard and closes without a result.
 */
package com.torlatec.webrtcclient.myhomepage;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.ui.ClearEditText;

public class CloudRoomPinActivity extends CCIBaseActivity implements View.OnClickListener {
    private PersonalVmr personalVmr;
    /**
     * Compared case-insensitively with the host constant; any other value is treated as the guest
     * PIN.
     */
    private String pinType;
    private ClearEditText pinEdit;//编辑会议室PIN码

    private void setupViews() {
        //设置"返回"
        findViewById(R.id.back_image).setOnClickListener(this);
        TextView phoneBackText = findViewById(R.id.back_text);
        phoneBackText.setOnClickListener(this);
        if (phoneBackText.getText().toString().length() > 6)
            phoneBackText.setText(getResources().getString(R.string.str_back));
        //设置会议室PIN码输入框
        pinEdit = findViewById(R.id.cloud_room_pin_edit);
        // Prefills the input with whichever PIN this screen edits.
        if(pinType.equalsIgnoreCase(BroadcastActions.extraHostPin)) {
            pinEdit.setText(personalVmr.getPin());
        } else {
            pinEdit.setText(personalVmr.getGuestPin());
        }
        // The cursor moves to the end only when the text is not blank after trimming. For example,
        // "1234" moves it to position 4, while an empty PIN leaves it alone.
        if (pinEdit.getText().toString().trim().length() > 0)
            pinEdit.setSelection(pinEdit.getText().toString().length());
        //设置"完成"
        findViewById(R.id.ok_text).setOnClickListener(this);
    }

    //验证PIN码
    private void validatePin(String pin) {
        // Only the length is checked here. "12ab" passes, while "123" shows the four-digit toast
        // and nothing is sent.
        if (pin.length() != 4) {
            AppHelper.showToast(getApplicationContext(), getResources().getString(R.string.str_must4numbers));
        } else {
            savePin();
        }
    }

    //保存会议室PIN码
    private void savePin() {
        // The keyboard is hidden before the request, whatever its outcome.
        AppHelper.hideSoftInput(this, pinEdit);
        ApiRequests.changePersonalVmrInfo(personalVmr, false, new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                Log.i("apiChangePersonalVMRInfo", "apiChangePersonalVMRInfo Success");
                Log.i("apiChangePersonalVMRInfo", result.toString());
                AppHelper.showToast(getApplicationContext(), result.toString());
                // Unlike the name editor, this screen also updates the application's cached user
                // info.
                MyApplication.getInstance().getUserInfo().setPersonalVmr(personalVmr);
                Intent resultIntent = new Intent();
                if (pinType.equalsIgnoreCase(BroadcastActions.extraHostPin)) {
                    resultIntent.putExtra("PERSONAL_VMR_PIN", personalVmr.getPin());
                } else {
                    resultIntent.putExtra("PERSONAL_VMR_PIN", personalVmr.getGuestPin());
                }
                // Code 73 is the value CloudRoomActivity treats as a PIN change.
                setResult(73, resultIntent);
                finish();
            }

            @Override
            public void onFailure(String s) {
                Log.i("apiGetPersonalContact", "apiGetPersonalContact Fail" + s);
                if (!AppHelper.isInvalidString(s))
                    AppHelper.showToast(getApplicationContext(), s);
            }
        });
    }

    //不保存当前修改，直接关闭当前页面
    private void closeWithoutSaving() {
        AppHelper.hideSoftInput(this, pinEdit);
        finish();
    }

    @Override
    public void onClick(View view) {
        String tmpPin;
        switch (view.getId()) {
            case R.id.back_image:
            case R.id.back_text:
                closeWithoutSaving();
                break;
            case R.id.ok_text:
                tmpPin = pinEdit.getText().toString();
                // The PIN is written into the room before validation. A rejected entry stays in
                // this local copy, but it only reaches the caller or the server after a later
                // valid save.
                if(pinType.equalsIgnoreCase(BroadcastActions.extraHostPin)) {
                    personalVmr.setPin(tmpPin);
                } else {
                    personalVmr.setGuestPin(tmpPin);
                }
                validatePin(tmpPin);
                break;
            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppHelper.setTranslucentStatusBar(this);    //透明状态栏
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_room_pin);

        personalVmr = new PersonalVmr();
        Intent pinIntent = getIntent();
        if (pinIntent != null) {
            personalVmr = (PersonalVmr) pinIntent.getSerializableExtra("mPersonalVMR");
            // If the pin-type key is absent, the host PIN is edited.
            pinType = pinIntent.getExtras().getString(BroadcastActions.extraPinType, BroadcastActions.extraHostPin);
        }
        setupViews();
    }
}
