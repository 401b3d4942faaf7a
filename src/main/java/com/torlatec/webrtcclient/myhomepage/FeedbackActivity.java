/*
 * One text-entry screen serves three modes, chosen by comparing the previous page's title (source)
 * with string resources. From the "mine" menu it is quick feedback: a send button submits the text
 * with device details. From the offline conference room page it is a single-line room name, and
 * save returns a new ConferenceRoom. Any other source is a meeting agenda, which save returns
 * under NewMeetingActivity.AGENDA_EXTRA with code 41. onCreate reads the extras, binds views for
 * the mode, then reads the current user again, while a TextWatcher keeps the save button's colour
 * in step with the text.
 */
package com.torlatec.webrtcclient.myhomepage;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.PermissionActivity;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.conference.ConferenceRoom;
import com.torlatec.webrtcclient.conference.NewMeetingActivity;
import com.torlatec.webrtcclient.contact.ContactInfo;

public class FeedbackActivity extends CCIBaseActivity implements TextWatcher, View.OnClickListener {

    /**
     * Result code the agenda mode returns. The caller must check for this value.
     */
    public static int agendaResultCode = 41;//会议议程输入界面返回码
    public static String BACK_TEXT_EXTRA = "BACKTEXT";   //上一个页面的标题
    public static String AGENDA_TEXT_EXTRA = "AGENDATEXT";   //会议议程内容
    /**
     * Default used only when the intent has no extras. Otherwise it is replaced from the
     * CURRENTUSER extra.
     */
    private ContactInfo currentUser = new ContactInfo();
    private EditText contentEdit;   //反馈内容编辑框
    /**
     * Starts as the agenda text passed in so the input can be prefilled. sendFeedback later
     * overwrites it with what was typed.
     */
    private String content = "";    //反馈内容文本
    private String source = "";     //上一个页面的标题
    private TextView saveButton;

    //提交反馈意见
    private void sendFeedback(String theUserAgent) {
        content = contentEdit.getText().toString();
        // On success the screen shows the server reply and closes. On failure it stays open so the
        // text is not lost.
        ApiRequests.submitFeedback(currentUser,theUserAgent,content,new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                Log.i("apiFeedback", "apiFeedback Success");
                Log.i("apiFeedback", result.toString());
                AppHelper.showToast(getApplicationContext(), result.toString());
                closeFeedback();
            }

            @Override
            public void onFailure(String s) {
                Log.i("apiFeedback", "apiFeedback Fail" + s);
                if (!AppHelper.isInvalidString(s))
                    AppHelper.showToast(getApplicationContext(), s);
            }
        });
    }

    /**
     * 解析传递过来的内容
     */
    private void readExtras(){
        Intent mIntent = getIntent();
        Bundle mBundle = mIntent.getExtras();
        if (mBundle != null) {
            // Bundle.getSerializable returns null when the key is absent, so currentUser can
            // become null here.
            currentUser = (ContactInfo) mBundle.getSerializable("CURRENTUSER");
            // The empty defaults keep source and content non-null, which the comparisons and
            // setSelection in bindViews rely on.
            source = mBundle.getString(BACK_TEXT_EXTRA, "");
            content = mBundle.getString(AGENDA_TEXT_EXTRA,"") ;
        }
    }

    private void updateSaveButton(String text) {
        if(saveButton != null) {
            // Used only in offline-room mode. For example, "Room A" gives blue and clickable,
            // while an empty string gives gray and not clickable.
            if (text.length() > 0) {
                saveButton.setTextColor(getResources().getColor(R.color.cciblue));
                saveButton.setClickable(true);
            } else {
                saveButton.setTextColor(getResources().getColor(R.color.ccitextgray9));
                saveButton.setClickable(false);
            }
        }
    }

    //获取设备标识
    private String getDeviceId2() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Reached only from the permission-granted path, which holds READ_PHONE_STATE.
        return tm.getDeviceId();
    }

    //获取设备信息，设备标识需另行追加
    private String buildFeedbackInfo() {
        // Ends with a bare label so the device id can be appended after it. For example, version
        // "1.0", release "8.0", model "X", SDK "26" gives
        // "软件版本:1.0,系统版本:8.0,手机型号:X,SDK版本:26,设备标识:". A null version name shows as "null".
        String phoneModel = "软件版本:" + getVersionName() + ",系统版本:" + Build.VERSION.RELEASE + ",手机型号:" + Build.MODEL + ",SDK版本:" + Build.VERSION.SDK + ",设备标识:";

        return phoneModel;
    }

    //绑定视图
    private void bindViews() {
        //设置"返回"
        findViewById(R.id.back_image).setOnClickListener(this);
        TextView backTextView = findViewById(R.id.back_text);  //显示上一个页面标题的"返回"文本
        backTextView.setText(source);
        backTextView.setOnClickListener(this);
        TextView titleText = findViewById(R.id.title_text);
        //设置"反馈文本框"
        contentEdit = findViewById(R.id.content_edit);
        contentEdit.setText(content);
        contentEdit.setSelection(content.length());
        contentEdit.addTextChangedListener(this);
        //设置“保存按钮”
        saveButton = findViewById(R.id.save_button);
        saveButton.setOnClickListener(this);
        // Offline-room mode sets both colour and clickability from the prefilled text. Other modes
        // only turn the button blue when text is present.
        if(source.equalsIgnoreCase(getResources().getString(R.string.str_conference_room_offline))) {
            updateSaveButton(content);
            contentEdit.setSingleLine(true);
        } else {
            highlightSave();
        }
        //设置"send按钮"
        Button tmpButton = findViewById(R.id.send_btn);
        tmpButton.setOnClickListener(this);

        //按钮,标题，输入提示
        if (source.equalsIgnoreCase(getResources().getString(R.string.str_menu_mine))) {   //"帮助与反馈"页面过来，需要显示按钮
            titleText.setText(getResources().getString(R.string.str_help_quick_feedback));
            contentEdit.setHint(getResources().getString(R.string.str_feedback_hint));
            tmpButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.GONE);
        } else if (source.equalsIgnoreCase(getResources().getString(R.string.str_conference_room_offline))) { //离线会议室
            titleText.setText(getResources().getString(R.string.str_conferenceroom_input));
            contentEdit.setHint(getResources().getString(R.string.str_hint_conferenceroom));
            tmpButton.setVisibility(View.GONE);
            saveButton.setText(getResources().getString(R.string.str_complete));
            saveButton.setVisibility(View.VISIBLE);
        } else {      //会议议程
            titleText.setText(getResources().getString(R.string.str_meting_agenda));
            contentEdit.setHint(getResources().getString(R.string.str_feedback_agenda_hint));
            tmpButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs after readExtras and bindViews and reads the same CURRENTUSER key again, so it yields
     * the same value when extras exist.
     */
    private void readCurrentUser() {
        //获取当前用户的信息
        Intent tmpIntent = getIntent();
        if (tmpIntent.getExtras() != null)
            currentUser = (ContactInfo) tmpIntent.getSerializableExtra("CURRENTUSER");
    }

    private void submitRoomResult() {
        Intent resultIntent = new Intent();
        // The typed text becomes a room marked as added. It is returned using requestCodeRegister
        // as the result code.
        ConferenceRoom conferenceRoom = new ConferenceRoom(contentEdit.getText().toString(), true);
        conferenceRoom.setRoomState(ConferenceRoom.RoomState.rtAdded);
        resultIntent.putExtra(BroadcastActions.extraChoosedConferenceRoomAlt, conferenceRoom);
        setResult(BroadcastActions.requestCodeRegister, resultIntent);
        closeFeedback();//关闭当前页面
    }

    private void returnAgenda() {
        Intent agendaIntent = new Intent();
        // Returns the raw text, which may be empty because agenda mode does not block clicks on an
        // empty input.
        agendaIntent.putExtra(NewMeetingActivity.AGENDA_EXTRA, contentEdit.getText().toString());
        setResult(agendaResultCode, agendaIntent);
        closeFeedback();//关闭当前页面
    }

    private void highlightSave() {
        // Only ever switches the button to blue and never changes clickability. Once blue, it
        // stays blue in agenda mode even after the text is cleared.
        if (contentEdit.getText().toString().length() > 0)
            saveButton.setTextColor(getResources().getColor(R.color.cciblue));
    }

    private void closeFeedback() {
        // Hides the keyboard before finishing. Every exit path goes through here.
        AppHelper.hideSoftInput(this, contentEdit);
        finish();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on each edit, so the offline-room save button is enabled or disabled as soon as the
        // text becomes empty or non-empty.
        if(source.equalsIgnoreCase(getResources().getString(R.string.str_conference_room_offline)))
            updateSaveButton(s.toString());
        else
            highlightSave();
    }

    @Override
    public void onClick(View v) {
        //点击事件处理
        switch (v.getId()) {
            case R.id.back_image:       //返回
            case R.id.back_text:
                closeFeedback();//关闭当前页面
                break;
            case R.id.send_btn:
                // Feedback is sent whatever the permission outcome. Only a full grant appends the
                // device id after the info string's trailing label; denial or partial denial
                // leaves the label empty.
                PermissionActivity.requestPermissions(this, getResources().getString(R.string.str_phone_info), Manifest.permission.READ_PHONE_STATE,
                        new PermissionActivity.PermissionCallback2() {
                            @Override
                            public void onGranted(String... permissions) {
                                sendFeedback(buildFeedbackInfo()+getDeviceId2());
                            }

                            @Override
                            public void onDenied(String... permissions) {
                                sendFeedback(buildFeedbackInfo());
                            }

                            @Override
                            public void onPartlyDenied(String... permissions) {
                                sendFeedback(buildFeedbackInfo());
                            }
                        });
                break;
            case R.id.save_button:    //保存
                // The same save button returns a room or an agenda, depending on the source title.
                if (source.equalsIgnoreCase(getResources().getString(R.string.str_conference_room_offline))) {//选择离线会议室
                    submitRoomResult();
                } else {//保存会议议程
                    returnAgenda();
                }
                break;
            default:
                break;
        }
    }

    //获取版本号名
    public String getVersionName() {
        String tmpVersionName = null;
        try {
            // Unlike AboutActivity, no debug suffix is added, so the feedback carries the plain
            // version name.
            tmpVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

        } catch (Exception e) {
            e.printStackTrace();
            tmpVersionName = null;
        }

        return tmpVersionName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, as in the other screens, so the status bar style is applied
        // first.
        AppHelper.setTranslucentStatusBar(this);    //透明状态栏
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        //解析传递信息
        readExtras();
        //根据传递信息内容绑定视图
        bindViews();
        //获取当前用户的信息
        readCurrentUser();
    }
}
