/*
 * Shows the user's personal virtual meeting room (number, name, host PIN and guest PIN) and opens
 * editors for the name and each PIN. Both editors are started with request code 70. They answer
 * with result code 74 for a name or 73 for a PIN, and onActivityResult copies the returned value
 * into both the label and the in-memory room. After any returned data, a local broadcast tells
 * other screens that the user's info changed. The pinType field carries state between opening a
 * PIN editor and handling its result.
 */
package com.torlatec.webrtcclient.myhomepage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;

public class CloudRoomActivity extends CCIBaseActivity implements View.OnClickListener {
    /**
     * Passed to each editor as a serializable extra. Result handling keeps this copy in step with
     * the labels.
     */
    private PersonalVmr personalVmr;        //当前用户的PersonalVmr
    private LocalBroadcastManager broadcastManager = null;
    private TextView pinText;
    private TextView guestPinText;
    private TextView nameText;
    /**
     * Written by openPinEditor and read when a 73 result arrives. While it is still empty, the
     * host comparison fails, so a PIN result is applied to the guest PIN.
     */
    private String pinType = "";

    //打开PIN码编辑界面
    private void openPinEditor(String pinType) {
        this.pinType = pinType;
        Intent pinIntent = new Intent(this, CloudRoomPinActivity.class);
        // The key "mPersonalVMR" must match the one both editor screens read.
        pinIntent.putExtra("mPersonalVMR", personalVmr);
        pinIntent.putExtra(BroadcastActions.extraPinType, pinType);
        // The name and PIN editors share request code 70; only the result code tells their answers
        // apart.
        startActivityForResult(pinIntent, 70);
    }

    private void bindViews() {
        //设置"返回"
        findViewById(R.id.back_image).setOnClickListener(this);
        findViewById(R.id.back_text).setOnClickListener(this);
        //设置会议室号码
        TextView numText = findViewById(R.id.cloud_room_num_text);
        numText.setText(personalVmr.getNumber());
        //设置会议室主持人密码
        pinText = findViewById(R.id.cloud_room_pin_text);
        pinText.setText(personalVmr.getPin());
        // Empty or invalid values, as judged by AppHelper, are shown as the str_null placeholder
        // instead of blank text.
        if (AppHelper.isInvalidString(personalVmr.getPin()))
            pinText.setText(getResources().getText(R.string.str_null));
        else
            pinText.setText(personalVmr.getPin());
        //设置会议室名
        nameText = findViewById(R.id.cloud_room_name_text);
        if (AppHelper.isInvalidString(personalVmr.getName()))
            nameText.setText(getResources().getText(R.string.str_null));
        else
            nameText.setText(personalVmr.getName());
        findViewById(R.id.cloud_room_name_relative).setOnClickListener(this);
        //设置会议室主持人密码
        findViewById(R.id.cloud_room_pwd_relative).setOnClickListener(this);
        findViewById(R.id.cloud_room_guestpin_relative).setOnClickListener(this);
        guestPinText = findViewById(R.id.cloud_room_guestpin_text);
        // The same placeholder rule as the host PIN applies to the guest PIN.
        guestPinText.setText(personalVmr.getGuestPin());
        if (AppHelper.isInvalidString(personalVmr.getGuestPin()))
            guestPinText.setText(getResources().getText(R.string.str_null));
        else
            guestPinText.setText(personalVmr.getGuestPin());
    }

    //打开修改名称界面
    private void openNameEditor() {
        Intent nameIntent = new Intent(this, CloudRoomNameActivity.class);
        nameIntent.putExtra("mPersonalVMR", personalVmr);
        // Uses the same request code 70 as the PIN editor; its success answer is result code 74.
        startActivityForResult(nameIntent, 70);
    }

    //发送个人信息变更广播
    public void broadcastRefresh() {
        Intent intent = new Intent();
        intent.setAction(BroadcastActions.myInfoChangeAction);
        // Sent only through the local broadcast manager, so only receivers registered with that
        // manager in this app see it.
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An editor closed with back calls finish without setting a result, so data is null and
        // nothing is updated or broadcast.
        if (requestCode == 70 && data != null) {
            Bundle mbundle = data.getExtras();
            switch (resultCode) {
                case 74:
                    // The key must match the extra CloudRoomNameActivity puts on success.
                    String tmpName = (String) mbundle.get("PERSONAL_VMR_NAME");
                    nameText.setText(tmpName);
                    personalVmr.setName(tmpName);
                    break;
                case 73:
                    String tmpPin = (String) mbundle.get("PERSONAL_VMR_PIN");
                    // Uses the pinType remembered when the editor opened. For example, after
                    // tapping the guest PIN row, a returned "5678" updates the guest label and
                    // setGuestPin.
                    if (pinType.equalsIgnoreCase(BroadcastActions.extraHostPin)) {
                        pinText.setText(tmpPin);
                        personalVmr.setPin(tmpPin);
                    } else {
                        guestPinText.setText(tmpPin);
                        personalVmr.setGuestPin(tmpPin);
                    }
                    break;
                default:
                    break;
            }
            // Sent for every returned intent under code 70, including unknown result codes that
            // fall to the default case.
            broadcastRefresh();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_image:
            case R.id.back_text:
                finish();       //结束当前页
                break;
            case R.id.cloud_room_name_relative:
                openNameEditor();
                break;
            case R.id.cloud_room_pwd_relative:
                // Each PIN row passes its own type, which is both stored here and sent to the
                // editor.
                openPinEditor(BroadcastActions.extraHostPin);
                break;
            case R.id.cloud_room_guestpin_relative:
                openPinEditor(BroadcastActions.extraGuestPin);
                break;
            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppHelper.setTranslucentStatusBar(this);    //透明状态栏
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cloud_room);
        personalVmr = new PersonalVmr();

        Bundle mbundle = getIntent().getExtras();
        // When the intent carries any extras, the room is read from the "PersonalVMR" key.
        // Otherwise the signed-in user's room from the application is used.
        if (mbundle != null)
            personalVmr = (PersonalVmr) mbundle.getSerializable("PersonalVMR");
        else
            personalVmr = MyApplication.getInstance().getUserInfo().getPersonalVmr();

        bindViews();
        // Created after bindViews. This is safe because it is only used from onActivityResult,
        // which runs after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
}
