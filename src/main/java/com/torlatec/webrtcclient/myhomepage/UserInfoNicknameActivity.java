/*
 * Edits the nickname, held in ContactInfo's mobile field, and saves the whole contact through
 * ApiRequests.changeUserInfo. The screen is filled from the serialized extra. On server success it
 * returns only the new nickname string under EXTRA_NICKNAME with RESULT_CODE_NICKNAME_CHANGED and
 * closes, while a failed save keeps the screen open and toasts any error text.
 */
package com.torlatec.webrtcclient.myhomepage;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.contact.ContactInfo;
import com.torlatec.webrtcclient.ui.ClearEditText;

/**
 * 个人昵称的修改
 */
public class UserInfoNicknameActivity extends CCIBaseActivity implements View.OnClickListener {
    private ContactInfo userInfo;
    private ClearEditText nicknameEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppHelper.setTranslucentStatusBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info_nickname);
        userInfo = new ContactInfo();
        //获取其他页面传过来的用户信息
        Intent intent = getIntent();
        if (intent != null) {
            // initViews reads userInfo.getMobile() directly, so the launching intent must carry
            // this extra with a non-null mobile value.
            userInfo = (ContactInfo) intent.getSerializableExtra("mWebRTCUserInfo");
        }
        //初始化各个控件
        initViews();
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        //返回
        ((ImageView) findViewById(R.id.back_image)).setOnClickListener(this);
        ((TextView) findViewById(R.id.back_text)).setOnClickListener(this);
        //昵称
        nicknameEdit = findViewById(R.id.user_nickname_edit);
        nicknameEdit.setText(userInfo.getMobile());
        // Puts the cursor after the existing nickname.
        nicknameEdit.setSelection(userInfo.getMobile().length());
        //保存
        ((TextView) findViewById(R.id.ok_text)).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_image: //返回
            case R.id.back_text:
                finish();
                break;
            case R.id.ok_text: //保存
                // The text is saved untrimmed and without validation, and userInfo changes locally
                // before the server answers.
                userInfo.setMobile(nicknameEdit.getText().toString()); //昵称
                submitNickname();
                break;
        }
    }

    /**
     * 提交修改的昵称
     */
    private void submitNickname() {
        ApiRequests.changeUserInfo(userInfo, new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object obj) {
                Log.i("apiChangeUesrInfo", "apiChangeUesrInfo Success");
                Log.i("apiChangeUesrInfo", obj.toString());
                Intent intent = new Intent();
                //返回修改后的昵称
                intent.putExtra(BroadcastActions.EXTRA_NICKNAME, userInfo.getMobile());
                // The caller receives only the nickname string, not the whole ContactInfo.
                setResult(BroadcastActions.RESULT_CODE_NICKNAME_CHANGED, intent);
                finish();
            }

            @Override
            public void onFailure(String errMsg) {
                Log.i("apiChangeUesrInfo", "apiChangeUesrInfo Fail" + errMsg);
                if (!AppHelper.isInvalidString(errMsg))
                    AppHelper.showToast(getApplicationContext(), errMsg);
            }
        });
    }
}
