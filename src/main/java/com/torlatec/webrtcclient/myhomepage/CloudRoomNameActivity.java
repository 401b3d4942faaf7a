/*
 * Edits the personal meeting room's name. onCreate takes the room passed under "mPersonalVMR" and
 * fills the input with its current name. Tapping done copies the input into the room and sends it
 * through changePersonalVmrInfo with flag true. On success the screen shows the server reply,
 * returns the name under PERSONAL_VMR_NAME with result code 74, and closes. On failure it shows
 * the message and stays open.
 */
package com.torlatec.webrtcclient.myhomepage;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.ui.ClearEditText;

public class CloudRoomNameActivity extends CCIBaseActivity implements View.OnClickListener {
    private PersonalVmr personalVmr;
    private ClearEditText nameEdit;//编辑会议室名

    private void setupViews() {
        //设置"返回"
        findViewById(R.id.back_image).setOnClickListener(this);
        TextView phoneBackText = findViewById(R.id.back_text);
        phoneBackText.setOnClickListener(this);
        // A previous-page label longer than six characters is replaced by the short generic back
        // text so it fits the title bar.
        if (phoneBackText.getText().toString().length() > 6)
            phoneBackText.setText(getResources().getString(R.string.str_back));
        //设置会议室名输入框
        nameEdit = findViewById(R.id.cloud_room_name_edit);
        nameEdit.setText(personalVmr.getName());
        // Puts the cursor after the last character of the current name.
        nameEdit.setSelection(personalVmr.getName().length());
        AppHelper.setInputFilter(nameEdit);
        //设置"完成"
        findViewById(R.id.ok_text).setOnClickListener(this);
    }

    //保存会议室名称
    private void saveName() {
        // The room already holds the edited name at this point, because onClick sets it before
        // calling saveName.
        ApiRequests.changePersonalVmrInfo(personalVmr, true, new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                Log.i("apiChangePersonalVMRInfo", "apiChangePersonalVMRInfo Success");
                Log.i("apiChangePersonalVMRInfo", result.toString());
                AppHelper.showToast(getApplicationContext(), result.toString());
                Intent resultIntent = new Intent();
                resultIntent.putExtra("PERSONAL_VMR_NAME", personalVmr.getName());
                // Code 74 is the value CloudRoomActivity treats as a name change.
                setResult(74, resultIntent);
                finish();
            }

            @Override
            public void onFailure(String s) {
                Log.i("apiGetPersonalContact", "apiGetPersonalContact Fail" + s);
                // A blank or invalid failure message produces no toast; the screen simply stays
                // open.
                if (!AppHelper.isInvalidString(s))
                    AppHelper.showToast(getApplicationContext(), s);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_image:
            case R.id.back_text:
                finish();
                break;
            case R.id.ok_text:
                // The name is written into the room before the request. After a failed save the
                // local copy still holds the new name, but nothing is returned to the caller.
                personalVmr.setName(nameEdit.getText().toString());
                saveName();
                break;
            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppHelper.setTranslucentStatusBar(this);    //透明状态栏
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_room_name);

        personalVmr = new PersonalVmr();
        Intent nameIntent = getIntent();
        if (nameIntent != null)
            personalVmr = (PersonalVmr) nameIntent.getSerializableExtra("mPersonalVMR");
        setupViews();
    }
}
