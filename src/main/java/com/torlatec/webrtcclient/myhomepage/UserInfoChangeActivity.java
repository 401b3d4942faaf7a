/*
 * Edits one profile field in a single text box and saves it through ApiRequests.changeUserInfo;
 * the EXTRA_EDIT_FIELD string chooses the field. The field decides the input type, hint, title and
 * which ContactInfo setter gets the trimmed text: phone goes to ipAddress, nickname to mobile,
 * email to title. Phone and email input is checked on every text change to enable or disable the
 * save button. Only after the server accepts the change does the activity return the whole updated
 * ContactInfo with RESULT_CODE_USER_INFO_CHANGED and close.
 */
package com.torlatec.webrtcclient.myhomepage;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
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
 * 完成个人信息修改功能：昵称，邮箱，手机号
 */
public class UserInfoChangeActivity extends CCIBaseActivity implements TextWatcher, View.OnClickListener {
    private ContactInfo userInfo; //当前用户
    private ClearEditText editText; //修改用户信息的输入框
    private TextView okText; //保存
    /**
     * Stays empty when the extra is missing. Then no field branch matches, so no title or hint is
     * set and saving sends userInfo unchanged.
     */
    private String editField = ""; //当前要修改的字段

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppHelper.setTranslucentStatusBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info_change);
        // Default object, replaced by the serialized extra whenever the intent has extras.
        userInfo = new ContactInfo();

        //获取传递过来的值
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            userInfo = (ContactInfo) bundle.getSerializable("mWebRTCUserInfo");
            editField = bundle.getString(BroadcastActions.EXTRA_EDIT_FIELD, "");
        }
        //初始化各控件
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        //根据编辑的类型，判断输入的内容是否符合规范
        String userInput = editText.getText().toString().trim();
        // The nickname has no check here, so its save button keeps whatever enabled state it had.
        // For phone and email, saving is enabled only when the input matches the helper's pattern.
        if (BroadcastActions.FIELD_PHONE.equalsIgnoreCase(editField)) { //判断手机号
            setOkEnabled(AppHelper.isPhoneNumber(userInput));
        } else if (BroadcastActions.FIELD_EMAIL.equalsIgnoreCase(editField)) { //判断邮箱
            setOkEnabled(AppHelper.isEmail(userInput));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_image:
            case R.id.back_text://返回
                closeEditor();
                break;
            case R.id.ok_text://保存
                // Trimmed as in afterTextChanged, so the saved text is what was validated.
                String temm = editText.getText().toString().trim();
                if (BroadcastActions.FIELD_PHONE.equalsIgnoreCase(editField)) {
                    userInfo.setIpAddress(temm);
                } else if (BroadcastActions.FIELD_NICKNAME.equalsIgnoreCase(editField)) {
                    userInfo.setMobile(temm);
                } else if (BroadcastActions.FIELD_EMAIL.equalsIgnoreCase(editField)) {
                    userInfo.setTitle(temm);
                }
                submitChange();
                break;
        }
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        //返回
        ((ImageView) findViewById(R.id.back_image)).setOnClickListener(this);
        TextView backText = findViewById(R.id.back_text);
        // A back label longer than six characters is replaced with the str_back text.
        if (backText.getText().toString().length() > 6) { //字符长度
            backText.setText(getResources().getString(R.string.str_back));
        }
        backText.setOnClickListener(this);
        //编辑框
        editText = findViewById(R.id.user_info_edit);
        // The watcher is attached before the initial setText below, so a prefilled phone or email
        // is checked at once. The save button starts enabled only if that value passes.
        editText.addTextChangedListener(this);
        //保存
        okText = findViewById(R.id.ok_text);
        okText.setOnClickListener(this);
        //标题

        TextView titleText = findViewById(R.id.title_text);
        if (BroadcastActions.FIELD_PHONE.equalsIgnoreCase(editField)) { //手机号
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
            if (!AppHelper.isInvalidString(userInfo.getIpAddress())) {
                editText.setText(userInfo.getIpAddress());
            }
            editText.setHint(getResources().getString(R.string.str_user_phone_input));
            titleText.setText(getResources().getString(R.string.str_user_phone_change));
        } else if (BroadcastActions.FIELD_NICKNAME.equalsIgnoreCase(editField)) { //昵称
            if (!AppHelper.isInvalidString(userInfo.getMobile())) {
                editText.setText(userInfo.getMobile());
            }
            editText.setHint(getResources().getString(R.string.str_user_nickname_input));
            titleText.setText(getResources().getString(R.string.str_user_nickname_change));
        } else if (BroadcastActions.FIELD_EMAIL.equalsIgnoreCase(editField)) { //邮箱
            if (!AppHelper.isInvalidString(userInfo.getTitle())) {
                editText.setText(userInfo.getTitle());
            }
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            editText.setHint(getResources().getString(R.string.str_user_email_input));
            titleText.setText(getResources().getString(R.string.str_user_email_change));
        }

        // Places the cursor after the prefilled text.
        if (editText.getText().toString().length() > 0)
            editText.setSelection(editText.getText().toString().length());
    }

    /**
     * 设置确认按钮是否可用
     */
    private void setOkEnabled(boolean isEnabled) {
        // The enabled state and the text colour always change together.
        if (isEnabled) {
            okText.setEnabled(true);
            okText.setTextColor(getResources().getColor(R.color.cciblue));
        } else {
            okText.setEnabled(false);
            okText.setTextColor(getResources().getColor(R.color.ccitextgray9));
        }
    }

    /**
     * 提交联系人信息修改
     */
    private void submitChange() {
        // userInfo was already updated locally before this call. On failure it keeps the edited
        // value while the screen stays open for another try.
        ApiRequests.changeUserInfo(userInfo, new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object obj) {
                Log.i("apiChangeUesrInfo", "apiChangeUesrInfo Success");
                Log.i("apiChangeUesrInfo", obj.toString());
                Intent intent = new Intent();
                //返回修改后的用户信息
                intent.putExtra(BroadcastActions.EXTRA_USER_INFO, userInfo);
                // UserInfoActivity.onActivityResult reads this result code and extra.
                setResult(BroadcastActions.RESULT_CODE_USER_INFO_CHANGED, intent);
                closeEditor();
            }

            @Override
            public void onFailure(String anomaly) {
                Log.i("apiChangeUesrInfo", "apiChangeUesrInfo Fail" + anomaly);
                if (!AppHelper.isInvalidString(anomaly))
                    AppHelper.showToast(getApplicationContext(), anomaly);
            }
        });
    }

    /**
     * 关闭修改画面
     */
    private void closeEditor() {
        // The keyboard is hidden before finishing; this runs both for back and after a successful
        // save.
        AppHelper.hideSoftInput(this, editText);
        finish();
    }
}
