/*
 * Collects a display name, meeting number and PIN, asks the SDK to connect, and opens the video
 * screen once a local broadcast reports that the join succeeded. A tap on the join button goes
 * through connectIfNetworkAvailable to connectMeeting. That method validates the fields, appends
 * the default domain, shows a loading dialog and calls sdk.connect. The result comes back through
 * the receiver registered in onCreate: handleBroadcast saves the entries and launches
 * VideoActivity on success, or opens a role or PIN dialog that reconnects. Links carrying a data
 * URI pass through handleIntent, joinFromLink and fillFields into the same connect path. The
 * fields conferenceNumber, pin and displayName are written by connectMeeting and the dialogs and
 * read by launchVideoActivity.
 */
package com.torlatec.webrtcclient.login;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.baozi.Zxing.CaptureActivity;
import com.pelmenix.webrtcsdk.CCIWebRTCSdk;
import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.PermissionActivity;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.commonutils.DialogUtils;
import com.torlatec.webrtcclient.commonutils.PermissionConstants;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.conference.Conference;
import com.torlatec.webrtcclient.conference.VideoActivity;
import com.torlatec.webrtcclient.conference.FloatWindowHelper;
import com.torlatec.webrtcclient.myhomepage.WebBrowserActivity;
import com.torlatec.webrtcclient.ui.ClearEditText;
import com.torlatec.webrtcclient.ui.ToggleButton;
import com.umeng.analytics.MobclickAgent;

/**
 * Implements OnClickListener itself, so every clickable view wired in initViews is routed through
 * the single onClick switch.
 */
public class MeetingLoginActivity extends CCIBaseActivity implements View.OnClickListener {

    private static String logTag = "MeetingLoginActivity";

    private ClearEditText displayNameEdit;
    private ClearEditText meetingNumberEdit;
    private ClearEditText pinEdit;
    private CheckBox modelCheck;
    private TextView websiteText;

    /**
     * Kept as fields so that onDestroy unregisters the same receiver instance that
     * registerMeetingReceiver added in onCreate.
     */
    private LocalBroadcastManager localBroadcastManager = null;
    private BroadcastReceiver receiver = null;

    /**
     * Set in connectMeeting from the number field, with the default domain appended when it has no
     * '@'. The PIN and role dialogs reconnect with it, and launchVideoActivity passes it on as the
     * conference organizer.
     */
    private String conferenceNumber;
    /**
     * Last PIN handed to sdk.connect, kept so launchVideoActivity can put it into the Conference
     * bean. The guest button of the role dialog sets it to "#".
     */
    private String pin = "";

    /**
     * muteMic starts false, matching the microphone toggle that initViews switches on. Each toggle
     * writes the inverse of its state into these flags, which are forwarded to the video screen.
     */
    private boolean muteMic = false;
    private boolean muteVideo = true;
    /**
     * Set only by handleIntent when an intent carries a data URI, so that a later launch of the
     * video screen also finishes this activity.
     */
    private boolean finishAfterLaunch = false;

    /**
     * Shown by connectMeeting and dismissed when any meeting broadcast arrives, when a join is
     * refused because a video screen exists, and in onDestroy.
     */
    private Dialog loadingDialog;

    /**
     * Trimmed name captured in connectMeeting; the PIN and role dialogs reuse it when they
     * reconnect.
     */
    private String displayName;
    private SharedPreferences preferences;

    /**
     * Application instance that supplies login state, user info, the in-call flag, the session key
     * and the default domain.
     */
    private MyApplication app = MyApplication.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppHelper.setTranslucentStatusBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_login);

        // Must be assigned before initViews, because defaultDisplayName reads the saved
        // DISPLAYNAME preference from it.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        initViews();
        // loadSavedValues ends by calling handleIntent, so a launching data URI is already
        // prompted for here.
        loadSavedValues();
        registerMeetingReceiver();
        // A code scanned on the start or main screen comes with the scanner's result extras.
        if (getIntent().hasExtra("ScanResult")) {
            // Routes the launch intent into the request-code-3 branch of onActivityResult with
            // result code 3, which opens the ScanResult address in the in-app browser.
            onActivityResult(3, 3, getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(logTag, "onNewIntent");
        // handleIntent reads getIntent(), so the new intent must replace the stored one first;
        // otherwise the old link would be prompted again.
        setIntent(intent);
        handleIntent();
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerMeetingReceiver in onCreate.
        unregisterMeetingReceiver();
        // A loading dialog still showing is dismissed so that it does not outlive the activity.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    private void initViews() {
        ToggleButton microphoneToggle = findViewById(R.id.microphone_toggle);
        // The microphone starts switched on, which matches the initial value muteMic = false.
        microphoneToggle.setToggleOn();
        microphoneToggle.setOnToggleChanged(new ToggleButton.OnToggleChangedListener() {

            @Override
            public void onToggle(boolean on) {
                // A toggle that is on means the device is unmuted, so the stored flag is the
                // inverse.
                muteMic = !on;

            }
        });

        ToggleButton cameraToggle = findViewById(R.id.camera_toggle);
        cameraToggle.setOnToggleChanged(new ToggleButton.OnToggleChangedListener() {

            @Override
            public void onToggle(boolean on) {
                muteVideo = !on;
            }
        });

        ImageView backImage = findViewById(R.id.back_image);
        backImage.setOnClickListener(this);

        TextView versionText = findViewById(R.id.version_text);
        versionText.setText(getVersionName());

        websiteText = findViewById(R.id.website_text);
        websiteText.setOnClickListener(this);

        TextView qrscanText = findViewById(R.id.qrscan_text);
        qrscanText.setOnClickListener(this);

        ImageView qrscanImage = findViewById(R.id.qrscan_image);
        qrscanImage.setOnClickListener(this);

        displayNameEdit = findViewById(R.id.meeting_name_edit);
        // Prefilled with the saved or Bluetooth name; loadSavedValues overwrites it for a
        // logged-in user.
        displayNameEdit.setText(defaultDisplayName());

        meetingNumberEdit = findViewById(R.id.meeting_number_edit);

        pinEdit = findViewById(R.id.meeting_pin_edit);

        ImageView historyImage = findViewById(R.id.history_image);
        historyImage.setOnClickListener(this);
        Button loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);

        modelCheck = findViewById(R.id.model_check);

        TextView cancelText = findViewById(R.id.cancel_text);
        cancelText.setOnClickListener(this);

        TextView loginText = findViewById(R.id.login_text);
        loginText.setOnClickListener(this);
    }


    private void loadSavedValues() {
        // For a logged-in user, the name field shows the mobile number, or the group name when the
        // mobile is invalid. The number field shows the personal meeting room number.
        if (app.getLoggedIn()) {
            String savedName = app.getUserInfo().getMobile();
            String showName = AppHelper.isInvalidString(savedName)
                    ? app.getUserInfo().getGroupName() : savedName;

            displayNameEdit.setText(showName);
            meetingNumberEdit.setText(app.getUserInfo().getPersonalVmr().getNumber());
        }
        handleIntent();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.qrscan_image:
            case R.id.qrscan_text:
                startQrScan();
                break;
            case R.id.website_text:
                openWebsiteLink();
                break;
            case R.id.login_button:
                // No new join is started while the application flags an ongoing call.
                if (app.inCall) {
                    AppHelper.showToast(this, getResources()
                            .getString(R.string.str_call_warning));
                    return;
                }
                // A showing floating window means a call is minimized. If the typed number equals
                // the session key, the user returns to that call; for example, key "1234" with
                // field "1234" resumes it. Any other number asks whether to end the call, and
                // passing false makes the dialog reconnect from the current fields.
                if (FloatWindowHelper.getInstance().isShowing()) {
                    conferenceNumber = meetingNumberEdit.getText().toString();
                    if (app.getSessionKey().equals(conferenceNumber)) {
                        FloatWindowHelper.getInstance().returnToCall();
                    } else {
                        showMeetingAlreadyDialog(false, "", "", "");
                    }
                } else {
                    // The typed PIN may still be replaced in connectMeeting by the saved
                    // personal-room PIN.
                    connectIfNetworkAvailable(pinEdit.getText().toString());
                }
                break;
            case R.id.login_text:
                openUserLogin();
                break;
            case R.id.cancel_text:
            case R.id.back_image:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 在网络可用的情况下才能登录
     */
    private void connectIfNetworkAvailable(String savedPin) {
        // Without a network only a toast appears and nothing is connected.
        if (AppHelper.isNetworkAvailable(this)) {
            connectMeeting(savedPin);
        } else {
            AppHelper.showToast(this, getResources().getString(R.string.str_network_error));
        }
    }

    /*
     * 评估外部调用会议号
     */
    private void handleIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            Log.i(logTag, " meetingloginactivity taskid:" + getTaskId());
            Log.i("getIntentFromWeb", "scheme:" + intent.getScheme());
            Uri uri = intent.getData();
            // Only intents with a data URI prompt for a join; plain launches pass through. For
            // example, a query of conference=1234&pin=1&name=Guest shows "1234" in the dialog, and
            // Continue calls joinFromLink("1234", "1", "Guest").
            if (uri != null) {
                Log.i("getIntentFromWeb", "scheme: " + uri.getScheme());
                Log.i("getIntentFromWeb", "host: " + uri.getHost());
                Log.i("getIntentFromWeb", "port: " + uri.getPort());
                Log.i("getIntentFromWeb", "path: " + uri.getPath());
                Log.i("getIntentFromWeb", "queryString: " + uri.getQuery());
                // Set before the user answers, so it stays true even if the prompt is cancelled.
                finishAfterLaunch = true;
                final String conferenceId = uri.getQueryParameter("conference");
                final String pin = uri.getQueryParameter("pin");
                final String name = uri.getQueryParameter("name");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.app_name));
                // With no conference parameter, the dialog shows the number already in the field,
                // and fillFields later leaves that field unchanged.
                builder.setMessage(TextUtils.isEmpty(conferenceId)
                        ? meetingNumberEdit.getText().toString() : conferenceId);
                builder.setPositiveButton(getString(R.string.str_continue),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                joinFromLink(conferenceId, pin, name);
                            }
                        });
                builder.setNegativeButton(getString(R.string.str_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
        }
    }

    private void joinFromLink(final String conferenceId, final String pin, final String name) {
        // 如果视频页面还存在，先要结束视频页面
        if (closeVideoActivityIfOpen()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    fillFields(conferenceId, pin, name);
                }
            }, 1500L);
        } else if (app.inCall) {
            AppHelper
                    .showToast(this, getResources().getString(R.string.str_call_warning));
        } else if (FloatWindowHelper.getInstance().isShowing()) {
            // The link's conference id is compared with the session key saved on the last
            // successful join; a match resumes the minimized call.
            if (app.getSessionKey().equals(conferenceId)) {
                FloatWindowHelper.getInstance().returnToCall();
            } else {
                showMeetingAlreadyDialog(true, conferenceId, pin, name);
            }
        } else {
            fillFields(conferenceId, pin, name);
        }
    }

    /**
     * Continue ends the minimized call, asks for camera and audio permissions, and after they are
     * granted either fills the fields from a link (close true) or reconnects from the current
     * fields with an empty PIN (close false). Cancel leaves the call running.
     */
    private void showMeetingAlreadyDialog(final boolean close, final String number,
            final String pin, final String name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        String continueString = getString(R.string.str_continue);
        String message = getString(R.string.str_meeting_already);
        builder.setMessage(message);
        builder.setPositiveButton(continueString, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                FloatWindowHelper.getInstance().endCall();
                if (close) {
                    PermissionActivity.requestPermissions(MeetingLoginActivity.this, getResources().getString(
                            R.string.str_permission_camera_audio), PermissionConstants.CAMERA_AUDIO_PERMISSIONS,
                            new PermissionActivity.PermissionCallback() {

                                @Override
                                public void onGranted(String... permission) {
                                    fillFields(number, pin, name);
                                }
                            });

                } else {
                    PermissionActivity.requestPermissions(MeetingLoginActivity.this, getResources().getString(
                            R.string.str_permission_camera_audio), PermissionConstants.CAMERA_AUDIO_PERMISSIONS,
                            new PermissionActivity.PermissionCallback() {

                                @Override
                                public void onGranted(String... permissions) {
                                    // An empty PIN is sent here; connectMeeting can still
                                    // substitute the saved personal-room PIN.
                                    connectIfNetworkAvailable("");
                                }
                            });
                }
            }
        });
        String cancelString = getString(R.string.str_cancel);
        builder.setNegativeButton(cancelString, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /*
     * 填充表单字段
     */
    private void fillFields(final String conferenceId, String pin, String name) {
        // Empty link values leave the existing text, so a link carrying only a PIN keeps the
        // number the user typed.
        if (!TextUtils.isEmpty(conferenceId)) {
            meetingNumberEdit.setText(conferenceId);
        }
        if (!TextUtils.isEmpty(pin)) {
            pinEdit.setText(pin);
        }
        if (!TextUtils.isEmpty(name)) {
            displayNameEdit.setText(name);
        }
        // 使用馈送数据连接
        connectIfNetworkAvailable(pin);
    }

    /*
     * 关闭视频页面
     */
    private boolean closeVideoActivityIfOpen() {
        // Returns true only when a video screen instance existed and was disconnected and
        // finished.
        boolean result = false;
        VideoActivity videoActivity = VideoActivity.getInstance();
        if (videoActivity != null) {
            Log.i("getIntentFromWeb", "Close Video Activity");
            CCIWebRTCSdk sdk = MyApplication.getInstance().getSdk();
            // The SDK session is disconnected before the screen is finished.
            sdk.disconnect();
            videoActivity.finish();
            result = true;
        }
        return result;
    }

    /*
     * 默认名称：已保存的名称，否则为设备蓝牙名称
     */
    private String defaultDisplayName() {

        // A device without Bluetooth gives a null adapter and so a null fallback name. The saved
        // DISPLAYNAME preference always wins over the adapter name, and the result is null if
        // neither exists.
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        String name = bluetooth != null ? bluetooth.getName() : null;
        name = preferences.getString("DISPLAYNAME", name);
        return name;
    }

    /**
     * 注册广播接收器
     */
    private void registerMeetingReceiver() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Null intents are dropped before handleBroadcast.
                if (intent != null) {
                    handleBroadcast(intent);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        // Registers the failure, success and add-number actions, all of which handleBroadcast
        // distinguishes.
        intentFilter.addAction(BroadcastActions.loginFailureAction);
        intentFilter.addAction(BroadcastActions.loginSuccessAction);
        intentFilter.addAction(BroadcastActions.loginAddNumberAction);
        localBroadcastManager.registerReceiver(receiver, intentFilter);
    }

    /**
     * 解除广播注册
     */
    private void unregisterMeetingReceiver() {
        // Requires registerMeetingReceiver to have run, because localBroadcastManager and receiver
        // are set only there.
        localBroadcastManager.unregisterReceiver(receiver);
    }

    /*
     * 显示pin对话框
     */
    private void showPinDialog() {
        // The same guard as connectMeeting: while a video screen exists, no PIN is asked for and
        // the loading dialog is closed.
        if (VideoActivity.getInstance() != null) {
            AppHelper.showToast(getApplicationContext(), getResources().getString(R.string.str_wait));
            if (loadingDialog != null){
                loadingDialog.dismiss();
            }
        } else {
            final View dialogView = LayoutInflater.from(this).inflate(
                    R.layout.dialog_edit, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            String messageString = getString(R.string.str_input_pin);
            builder.setMessage(messageString);
            String sure = getString(R.string.str_OK);
            builder.setPositiveButton(sure,
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                android.content.DialogInterface dialog, int which) {
                            // Stores the typed PIN for launchVideoActivity and reconnects with the
                            // conferenceNumber and displayName from the last connectMeeting,
                            // skipping its validation and loading dialog.
                            ClearEditText editText = (ClearEditText) dialogView
                                    .findViewById(R.id.dialog_edit);
                            CCIWebRTCSdk sdk = MyApplication.getInstance().getSdk();
                            String pin = editText.getText().toString();
                                MeetingLoginActivity.this.pin = pin;
                            sdk.connect(conferenceNumber, pin, displayName);
                        }
                    });

            String cancel = getString(R.string.str_cancel);
            builder.setNegativeButton(cancel,
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /*
     * 显示角色对话框
     */
    private void showRoleDialog() {
        if (VideoActivity.getInstance() != null) {
            AppHelper.showToast(getApplicationContext(), getResources().getString(R.string.str_wait));
            if (loadingDialog != null){
                loadingDialog.dismiss();
            }
        } else {
            // Host leads to the PIN dialog; guest connects at once with "#" as the PIN.
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle("选择您的角色")
                    .setPositiveButton(R.string.role_meeting_control_host, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showPinDialog();
                        }
                    })
                    .setNegativeButton(R.string.role_meeting_control_guest, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MeetingLoginActivity.this.pin = "#";
                            MyApplication.getInstance().getSdk().connect(conferenceNumber, "#", displayName);
                        }
                    });
            builder.show();
        }
    }

    private void connectMeeting(String pin) {

        // Refuses another join while a video screen instance exists.
        if (VideoActivity.getInstance() != null) {
            // 拦截和拒绝多次呼入
            AppHelper.showToast(getApplicationContext(), getResources().getString(R.string.str_wait));
            if (loadingDialog != null){
                loadingDialog.dismiss();
            }
            return;
        }

        // The name is trimmed, so a name of only spaces is rejected as empty.
        displayName = displayNameEdit.getText().toString().trim();
        if (AppHelper.isNullOrEmpty(displayName)) {
            AppHelper.showToast(this, getString(R.string.err_emptydisplayname));
            return;
        }
        conferenceNumber = meetingNumberEdit.getText().toString();
        // A number containing '@' must pass AppHelper.isEmail; a number without '@' only has to be
        // non-empty. An empty field therefore reaches err_emptyvmr.
        if (conferenceNumber.contains("@")) {
            if (!AppHelper.isEmail(conferenceNumber)) {
                AppHelper.showToast(this, getString(R.string.err_badvmrformat));
                return;
            }
        } else if (AppHelper.isNullOrEmpty(conferenceNumber)) {
            AppHelper.showToast(this, getString(R.string.err_emptyvmr));
            return;
        }
        CCIWebRTCSdk sdk = MyApplication.getInstance().getSdk();
        // Compared case-insensitively against the personal room number before any domain is added.
        // For a logged-in user with a usable saved PIN, that PIN overrides the one passed in.
        if (conferenceNumber.equalsIgnoreCase(app.getUserInfo().getPersonalVmr().getNumber())) {
            if (app.getLoggedIn()) {
                String savedPin = app.getUserInfo().getPersonalVmr().getPin();
                if (!(AppHelper.isInvalidString(savedPin) || "null".equals(savedPin))) {
                    pin = savedPin;
                }
            }
        }
        // For example, "1234" becomes "1234" followed by the default domain, while a number that
        // already contains '@' is kept as typed.
        if (!conferenceNumber.contains("@")) {
            conferenceNumber = conferenceNumber.concat(app.getDefaultDomain());
        }

        // Stored so that launchVideoActivity can hand the effective PIN to the video screen.
        this.pin = pin;
        // The PIN is logged only as "***" or an empty string, never in clear text.
        Log.d("meetinginfo", "vmrmeetinglogin" + conferenceNumber
                + "pinmeetinglogin" + (TextUtils.isEmpty(pin) ? "" : "***") + "displaynamemeetinglogin"
                + displayName);

        // The dialog stays up until a meeting broadcast arrives or the activity is destroyed.
        loadingDialog = DialogUtils
                .showLoadingDialog(this);
        sdk.connect(conferenceNumber, pin, displayName);
        // Records a join attempt as an analytics event.
        MobclickAgent.onEvent(this, "join_meet");

    }

    protected void handleBroadcast(Intent intent) {
        // Runs for every action, so the loading dialog closes even for the add-number broadcast.
        DialogUtils.dismissDialog(loadingDialog);
        if (intent != null) {
            // On success, the trimmed field texts are saved to preferences. The session key is set
            // to the field number without the appended domain, a state broadcast is sent, and the
            // video screen is launched.
            if (intent.getAction().equalsIgnoreCase(BroadcastActions.loginSuccessAction)) {
                String displayName = displayNameEdit.getText().toString().trim();
                String meetingNumber = meetingNumberEdit.getText().toString().trim();
                saveLoginInfo(displayName, meetingNumber);
                rememberMeetingNumber(meetingNumber);
                sendStateBroadcast();
                launchVideoActivity();
            } else if (intent.getAction().equalsIgnoreCase(BroadcastActions.loginFailureAction)) {

                Bundle bundle = intent.getExtras();
                // Per errorCodeToMessage, 63004 is guest-only and 63003 is PIN-required; these
                // open the role and PIN dialogs. Any other code is shown as a toast only when the
                // user is not logged in.
                int errorCode = bundle.getInt("ERRORCODE");
                if(errorCode == 63004){
                    showRoleDialog();
                }else if(errorCode == 63003){
                    showPinDialog();
                }else if(!MyApplication.getInstance().getLoggedIn()){
                    showLoginError(errorCode);
                }
            } else if (intent.getAction().equalsIgnoreCase(BroadcastActions.loginAddNumberAction)) {
                // Fills the number and name fields from the extras without connecting.
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String vmr = bundle.getString("VMR");
                    meetingNumberEdit.setText(vmr);
                    String displayName = bundle.getString("DISPLAYNAME");
                    displayNameEdit.setText(displayName);
                }
            }
        }

    }

    private void showLoginError(int errorCode) {

        // For example, 63001 yields the login-failure text followed by the invalid-conference
        // text, while an unlisted code like 12345 yields the prefix followed by "12345".
        String error = getString(R.string.err_LoginFailure) + errorCodeToMessage(errorCode);
        AppHelper.showToast(this, error);
    }

    /**
     * Returns null when the package lookup throws, in which case the version label receives null.
     */
    public String getVersionName() {
        String versionName = null;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    private void sendStateBroadcast() {
        // Sent through the system-wide sendBroadcast, not the local manager used for meeting
        // events.
        sendBroadcast(new Intent(BroadcastActions.widgetTestAction));

    }

    /*
     * 错误码转字符串
     */
    private String errorCodeToMessage(int errorCode) {
        // Known codes map to string resources, and any other code is returned as its decimal text.
        String description = null;
        switch (errorCode) {
            case 0:
                description = getString(R.string.err_NoError);
                break;
            case 63001:
                description = getString(R.string.err_InvalidConference);
                break;
            case 63002:
                description = getString(R.string.err_PinInvalid);
                break;
            case 63003:
                description = getString(R.string.err_PinRequired);
                break;
            case 63004:
                description = getString(R.string.err_GuestOnly);
                break;
            case 63005:
                description = getString(R.string.err_ExtRequired);
                break;
            case 63006:
                description = getString(R.string.err_NotReady);
                break;
            case 63007:
                description = getString(R.string.err_Unknown);
                break;
            default:
                description = String.valueOf(errorCode);
                break;
        }
        return description;
    }

    /**
     * 保存登录信息
     */
    private void saveLoginInfo(String displayName, String meetingNumber) {
        // commit writes synchronously. Empty values leave the previous preference in place, and
        // DISPLAYNAME is what defaultDisplayName reads back.
        if (!AppHelper.isNullOrEmpty(displayName)) {
                preferences.edit().putString("DISPLAYNAME", displayName).commit();
        }

        if (!AppHelper.isNullOrEmpty(meetingNumber)) {
                preferences.edit().putString("MEETINGNUM", meetingNumber).commit();
        }
    }

    private void rememberMeetingNumber(String meetingNumber
                                         ) {
        MyApplication app = MyApplication.getInstance();
        // The session key is later compared with the number field and with link ids to decide
        // whether to resume a minimized call.
        app.setSessionKey(meetingNumber);
    }

    private void openUserLogin() {
        startActivity(new Intent(this, UserLoginActivity.class));
    }

    private void openWebsiteLink() {
        // The text shown in the website label is itself the URL that gets opened.
        openWebsite(websiteText.getText().toString());
    }

    private void openWebsite(String url) {
        Intent intent = new Intent(this, WebBrowserActivity.class);
        intent.putExtra(WebBrowserActivity.EXTRA_URL, url);
        startActivity(intent);
    }

    private void startQrScan() {
        Intent intent = new Intent(this, CaptureActivity.class);
        // Scan history is turned off. Request code 3 is the one handled in onActivityResult.
        intent.putExtra("ScanIsShowHistory", false);
        startActivityForResult(intent, 3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without data is ignored.
        if (data == null) {
            return;
        }
        switch (requestCode) {

            case 3:
                // Result code 3 carries the scanned text in ScanResult; it is shown as a toast and
                // opened in the in-app browser.
                if (resultCode == 3) {
                    String address = data.getStringExtra("ScanResult");
                    AppHelper.showToast(this,address);
                    openWebsite(address);
                }
                if (resultCode == 2) {
                    String textaddress = data
                            .getStringExtra("ScanHistoryResult");
                    if (!TextUtils.isEmpty(textaddress)) {
                    }

                }
        }
    }

    /**
     * 启动视频会议界面
     */
    private void launchVideoActivity() {
        Log.i(logTag, "innerLaunchVideoActivity begin");
        // The organizer is conferenceNumber with the domain appended, and the PIN is the effective
        // one stored by connectMeeting or a dialog.
        Conference conference = new Conference();
        conference.setOrganizer(conferenceNumber);
        conference.setPin(pin);
        Intent intent = new Intent(this, VideoActivity.class);
        intent.putExtra(VideoActivity.EXTRA_CONFERENCE_BEAN, conference);
        intent.putExtra("MUTEMIC", muteMic);
        intent.putExtra("MUTEMIC", muteMic);
        intent.putExtra("MUTEVIDEO", muteVideo);

        startActivity(intent);

        // Only link-driven launches close this screen; an ordinary join keeps it in the back
        // stack.
        if (finishAfterLaunch) {
            finish();
        }
    }

}
