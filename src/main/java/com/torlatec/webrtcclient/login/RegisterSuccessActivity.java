/*
 * Shows the personal meeting room number and PIN from the shared user info, plus a trial-period
 * line running from now to 30 days ahead. The change-password text, the experience button and the
 * close icon each open IndexActivity and finish this screen, differing only in the isGoToCloudRoom
 * extra.
 */
package com.torlatec.webrtcclient.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.DateUtils2;
import com.torlatec.webrtcclient.myhomepage.PersonalVmr;

public class RegisterSuccessActivity extends CCIBaseActivity implements View.OnClickListener {
    private TextView experienceTimeText;
    private TextView personalRoomText;
    private TextView personalRoomPasswordText;
    private MyApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppHelper.setTranslucentStatusBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_success);
        // app must be set before showAccountInfo, which reads the personal meeting room from its
        // user info.
        app = MyApplication.getInstance();
        initViews();
        showAccountInfo();
    }

    private void initViews() {
        experienceTimeText = findViewById(R.id.experience_time_text);
        personalRoomText = findViewById(R.id.personal_room_text);
        personalRoomPasswordText = findViewById(R.id.personal_room_password_text);
        View experienceBtn = findViewById(R.id.experience_btn);
        // 立即体验
        experienceBtn.setOnClickListener(this);
        ImageView closeImg = findViewById(R.id.close_img);
        closeImg.setOnClickListener(this);
        TextView changePwdText = findViewById(R.id.change_pwd_text);
        changePwdText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Changing the password opens IndexActivity with isGoToCloudRoom true; the experience and
        // close buttons both pass false.
        switch (v.getId()) {
            case R.id.change_pwd_text:
                goToIndex(true);
                closeActivity();
                break;
            case R.id.experience_btn:
            case R.id.close_img:
                goToIndex(false);
                closeActivity();
                break;
            default:
                break;
        }
    }

    private void goToIndex(boolean isGoToCloudRoom) {
        Intent itIndex = new Intent(this, IndexActivity.class);
        // isAutoLogin is always false from this screen.
        itIndex.putExtra("isAutoLogin", false);
        itIndex.putExtra("isGoToCloudRoom", isGoToCloudRoom);
        startActivity(itIndex);
    }

    /**
     * 显示个人会议室信息和体验期限
     */
    private void showAccountInfo() {
        PersonalVmr localVmrInfo = app.getUserInfo().getPersonalVmr();
        personalRoomText.setText(localVmrInfo.getNumber());
        personalRoomPasswordText.setText(localVmrInfo.getPin());
        long startTime = System.currentTimeMillis();
        // 一个月的毫秒数
        long oneMonthMills = 1000L * 60 * 60 * 24 * 30;
        // 到期时间
        long exprmentTime = startTime + oneMonthMills;
        String startTimeString = DateUtils2.formatDateMinuteSlash(startTime);
        String exprmentTimeString = DateUtils2.formatDateMinuteSlash(exprmentTime);
        String experienceTip = getString(R.string.str_experience_time);
        // The template's two placeholders receive the start and end times formatted by
        // formatDateMinuteSlash.
        String experienceTimeString = String.format(experienceTip, startTimeString, exprmentTimeString);
        SpannableString spannableString = new SpannableString(experienceTimeString);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#151515"));
        // The colour span covers the fixed character range 5 to 38 of the formatted text, so the
        // string must be at least 38 characters long or setSpan throws.
        spannableString.setSpan(foregroundColorSpan, 5, 38,
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        experienceTimeText.setText(spannableString);
    }


    private void closeActivity() {
        this.finish();
    }
}
