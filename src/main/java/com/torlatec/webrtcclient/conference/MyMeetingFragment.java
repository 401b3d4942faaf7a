/*
 * Shows the user's ongoing and ready meetings in a pull-to-refresh list, lets the user join or
 * start them, and drives live-stream controls and a share popup for a chosen meeting. A
 * self-reposting runnable on uiHandler fetches ongoing meetings, then ready meetings, merges them
 * into displayedMeetings and refreshes the adapter. A one-second Timer sends message 1 to the same
 * handler, which lowers each shown meeting's capacity. Joining runs onMeetingAction, a
 * camera/audio permission request, enterMeeting and connectConference, which hands an address, PIN
 * and display name to the SDK; a local login broadcast then opens VideoActivity. selectedMeeting
 * is shared state: list and live callbacks set it, and the live actions, share buttons and video
 * launch read it.
 */
package com.torlatec.webrtcclient.conference;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baozi.Zxing.encoding.QrCodeEncoder;
import com.pelmenix.webrtcsdk.CCIWebRTCSdk;
import com.squareup.picasso.Picasso;
import com.torlatec.webrtcclient.BaseFragment;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.PermissionActivity;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.commonutils.DateUtils2;
import com.torlatec.webrtcclient.commonutils.DialogUtils;
import com.torlatec.webrtcclient.commonutils.LogUtils;
import com.torlatec.webrtcclient.commonutils.PermissionConstants;
import com.torlatec.webrtcclient.conference.api.LiveApi;
import com.torlatec.webrtcclient.conference.view.LiveActivity;
import com.torlatec.webrtcclient.conference.view.LiveSettingPopup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMeetingFragment
        extends BaseFragment
        implements
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        MeetingListAdapter.MeetingActionListener,
        MeetingListAdapter.LiveClickListener,
        LiveSettingPopup.PopupListener,
        LiveSettingPopup.PopupCallback {

    /**
     * Intent extra key under which openVideoActivity passes extractedCode, the meeting topic
     * captured at join time, to VideoActivity.
     */
    public static String EXTRA_EXTRACTED_CODE = "EXTRACTEDCODE";

    private com.scwang.smartrefresh.layout.api.RefreshLayout refreshLayout;
    private ListView noDataListView;
    private ListView meetingListView;
    private MeetingListAdapter<Conference> meetingAdapter;
    /**
     * Buffer for one refresh cycle: loadGoingMeetings replaces it with a new list, both fetches
     * append to it, and only a successful ready fetch copies it into displayedMeetings.
     */
    private ArrayList<Conference> meetings;
    /**
     * The adapter is built on this exact list, so it is cleared and refilled in place rather than
     * reassigned; onItemClick positions index into it.
     */
    private ArrayList<Conference> displayedMeetings = new ArrayList<>();
    private MyApplication app;

    private PopupWindow sharePopup;
    private LiveSettingPopup liveActionPopup;

    private boolean refreshEnabled = true;
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver loginReceiver;
    /**
     * Organizer of the meeting last acted on; a login success stores it as the application session
     * key, which onMeetingAction later compares to see whether the floating call window belongs to
     * the same meeting.
     */
    private String pendingMeetingId;
    private String extractedCode;
    /**
     * Snapshot of the live share layout, reset to null each time the share popup opens so it is
     * captured again from that popup's content.
     */
    private Bitmap shareBitmap;
    /**
     * Set by showLoadingAndEnter and dismissed on a login broadcast, a busy call, a start-meeting
     * response or view destruction.
     */
    private Dialog loadingDialog;

    /**
     * A Handler built with no Looper binds to the looper of the thread constructing the fragment;
     * it carries both the refresh runnable and the timer's message 1 so all list changes happen on
     * that thread.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Message 1 arrives once a second from pollTask; each tick lowers every displayed
            // meeting's capacity by one, so a capacity of 10 reads 7 after three ticks, until the
            // next successful refresh replaces the objects.
            if (msg.what == 1) {
                for (int i = 0; i < displayedMeetings.size(); i++) {
                    // The member status is reread on each pass; for a user whose status is "new"
                    // the capacities stay unchanged.
                    String membertype = app.getUserInfo().getStatus();
                    if (!membertype.equals("new"))
                        displayedMeetings.get(i).setCapacity(displayedMeetings.get(i).getCapacity() - 1);
                }
                // Redraws so the lowered capacities show, and switches to the empty view if the
                // list has emptied.
                updateListVisibility();
            }
        }

        ;
    };
    private View liveLayout;

    /**
     * Wires the live popup, pull-to-refresh, empty-state list and meeting list; onCreateView calls
     * it before refreshTask exists, which is fine because the listeners read refreshTask only when
     * fired.
     */
    private void initViews(View layout)
    {
        liveActionPopup = new LiveSettingPopup(getActivity());
        liveActionPopup.setListener(this);
        liveActionPopup.setCallback(this);

        refreshLayout = (com.scwang.smartrefresh.layout.api.RefreshLayout) layout.findViewById(R.id.mysmartrefreshlayout);
        refreshLayout.setOnRefreshListener(new com.scwang.smartrefresh.layout.listener.OnRefreshListener() {
            @Override
            public void onRefresh(com.scwang.smartrefresh.layout.api.RefreshLayout refreshlayout) {
                // Removing pending copies before posting keeps a single refresh chain;
                // MeetingApi.addRequestTags is called at every such restart and again in onStop.
                uiHandler.removeCallbacks(refreshTask);
                MeetingApi.addRequestTags();
                uiHandler.post(refreshTask);
            }
        });
        // Only pull-down refresh is used; the list has no paging.
        refreshLayout.setEnableLoadMore(false);

        noDataListView = layout.findViewById(R.id.mymeeting_no_data_list);
        // The empty-state row sends an ordered broadcast with conferenceShowPopupWindowAction and
        // no permission, leaving the reaction to whatever receiver the host registers.
        NoMeetingAdapter noMeetingAdapter = new NoMeetingAdapter<>(getActivity(), new NoMeetingAdapter.NoMeetingClickListener() {
            @Override
            public void onNoMeetingClick() {
                Intent intent = new Intent();
                intent.setAction(BroadcastActions.conferenceShowPopupWindowAction);
                getActivity().sendOrderedBroadcast(intent, null);
            }
        });
        noDataListView.setAdapter(noMeetingAdapter);
        meetingListView = layout.findViewById(R.id.mymeeting_list);
        meetingListView.setOnItemClickListener(this);
        meetingAdapter = new MeetingListAdapter<>(getActivity(), displayedMeetings);
        // The fragment receives the adapter's row callbacks, onMeetingAction and onLiveClick,
        // through these two setters.
        meetingAdapter.setClickListener(this);
        meetingAdapter.setRemindListener(this);
        meetingListView.setAdapter(meetingAdapter);
    }

    /**
     * Does nothing when the popup is null or already hidden, so it can be called from every touch.
     */
    private void dismissPopup(PopupWindow popupWindow) {
        if (popupWindow != null && popupWindow.isShowing())
            popupWindow.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_meeting, container,
                false);
        // app is read by the timer's handler ticks and by most actions, so it is set before the
        // timer is scheduled.
        app = MyApplication.getInstance();
        initViews(v);
        registerLoginReceiver();

        // Self-repeating refresh: it loads the lists, then re-posts itself 5000 ms later. Every
        // caller that posts it first removes pending copies, except onResume and onDismissed, so
        // only one chain keeps running.
        refreshTask = new Runnable() {
            public void run() {
                loadGoingMeetings();
                uiHandler.postDelayed(refreshTask, 5000);
            }
        };
        // The TimerTask runs on the Timer's own background thread, so it only sends a message and
        // leaves the view changes to uiHandler.
        pollTask = new TimerTask() {
            @Override
            public void run() {
                Message message = Message.obtain();
                message.what = 1;
                uiHandler.sendMessage(message);
            }
        };
        // A cancelled java.util.Timer cannot take new tasks, so a fresh Timer and TimerTask are
        // made each time the view is created.
        refreshTimer = new Timer();
        // First tick after 1000 ms, then every 1000 ms until onDestroyView cancels the timer.
        refreshTimer.schedule(pollTask, 1000, 1000);
        return v;
    }

    @Override
    public void onDestroyView() {
        // Stops the capacity ticks before the views they update go away; the refresh chain was
        // already removed in onStop, which runs earlier.
        refreshTimer.cancel();
        if (loadingDialog != null)
            loadingDialog.dismiss();
        unregisterLoginReceiver();
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Opens the detail screen with the tapped conference passed as an intent extra under
        // CONFERENCE_DETAIL_ACTION.
        Intent intent = new Intent(getActivity(), ConferenceDetailActivity.class);
        intent.putExtra(ConferenceFragment.CONFERENCE_DETAIL_ACTION, displayedMeetings.get(position));
        startActivity(intent);
    }

    /**
     * type is 0 when onLiveClick finds no usable live recording and 1 when onModifyLive edits an
     * existing one.
     */
    private void openLiveActivity(Conference conference, int type) {
        Intent intent = new Intent(getActivity(), LiveActivity.class);
        intent.putExtra(BroadcastActions.extraConferenceBean, conference);
        intent.putExtra("type", type);
        getActivity().startActivity(intent);
    }

    /**
     * Chooses the PIN: the conference password when its dialOut differs from the current user id
     * and it is both visible and editable; otherwise the meeting id is sent as the PIN.
     */
    private void enterMeeting(Conference conference, String name) {
        if (!conference.getDialOut().equals(MyApplication.getInstance().getUserInfo().getUserId())
                && conference.isVisible() && conference.isEditable()) {
            connectConference(
                    name,
                    conference.getOrganizer(),
                    conference.getPassword());
        } else {
            connectConference(
                    name,
                    conference.getOrganizer(),
                    conference.getMeetingId());
        }
    }

    /**
     * Checks run in order: an open video call, then the display name, then the organizer format;
     * only when all pass does it reach the SDK, and the join result comes back later as a login
     * broadcast handled by handleBroadcast.
     */
    public void connectConference(String displayname, String organizer, String pin) {
        boolean hasCall = closeVideoActivity();
        // A VideoActivity that existed has just been disconnected and finished; the join is
        // abandoned with a wait message and the loading dialog is dropped, so the user must tap
        // again.
        if (hasCall) {
            AppHelper.showToast(getActivity(), getResources().getString(R.string.str_wait));
            if (loadingDialog != null)
                loadingDialog.dismiss();
            return;
        }

        if (AppHelper.isNullOrEmpty(displayname)) {
            AppHelper.showToast(getContext(), getActivity().getString(R.string.err_emptydisplayname));
            return;
        }

        // An organizer with "@" must be a valid email; one without "@" must only be non-empty.
        if (organizer.contains("@")) {
            if (!AppHelper.isEmail(organizer)) {
                AppHelper.showToast(getContext(), getContext().getResources().getString(R.string.err_badvmrformat));
                return;
            }
        } else if (AppHelper.isNullOrEmpty(organizer)) {
            AppHelper.showToast(getContext(), getContext().getResources().getString(R.string.err_emptyvmr));
            return;
        }
        CCIWebRTCSdk sdk = app.getSdk();
        // Bare organizers get the application's default domain appended, e.g. "1234" becomes
        // "1234" followed by app.getDefaultDomain().
        if (!organizer.contains("@")) {
            organizer = organizer.concat(app.getDefaultDomain());
        }
        Log.d("vmr", "     vmr Domain  " + organizer);
        Log.d("meetinginfo", "vmrmymeeting" + organizer + "displaynamemymeeting" + displayname);

        sdk.connect(organizer, pin, displayname);
    }

    private TimerTask pollTask;
    private Timer refreshTimer;
    private Runnable refreshTask;
    private Conference selectedMeeting = new Conference();

    /**
     * Returns true when a VideoActivity instance existed and was torn down, false when there was
     * none.
     */
    private boolean closeVideoActivity() {
        VideoActivity activity = VideoActivity.getInstance();
        if (activity != null) {
            MyApplication.getInstance().getSdk().disconnect();
            activity.finish();
            return true;
        }
        return false;
    }

    /**
     * Reset to 0 at each refresh and sent as angleNum by sendRefreshBroadcast; in this class it
     * keeps the value 0.
     */
    private int liveAngle = 0;
    /**
     * Failure broadcasts are acted on only while this is false; in this class it keeps its initial
     * false.
     */
    private boolean loginHandled = false;

    /**
     * Called around the live popup to stop or restart the 5 s cycle. onDismissed posts without
     * removing first.
     */
    @Override
    public void onPrepare() {
        uiHandler.removeCallbacks(refreshTask);
    }

    @Override
    public void onDismissed() {
        uiHandler.post(refreshTask);
    }

    /**
     * The session key set here is what onMeetingAction compares with a conference organizer to
     * decide whether the floating window is already this meeting.
     */
    private void bindMeetingId(String meetingId) {
        app.setSessionKey(meetingId);
    }

    /**
     * Compares the class name of the top activity in the most recent task with the login
     * IndexActivity; an empty or null task list leaves "" which matches nothing, so the result is
     * false. Since Android 5.0 getRunningTasks reports only the caller's own tasks.
     */
    private boolean isIndexActivityOnTop(Context context) {
        Log.i("getTopApp", "getTopApp");
        ActivityManager activityManager;
        activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager
                .getRunningTasks(1);
        String topActivity = "";
        if ((runningTaskInfo != null) && (!runningTaskInfo.isEmpty())) {
            topActivity = runningTaskInfo.get(0).topActivity.getClassName();
        }
        return topActivity
                .equals("com.torlatec.webrtcclient.login.IndexActivity");
    }

    /**
     * Filled by LiveInfoParser.parse in loadLiveAttributes, which receives the current instance;
     * populateLiveView and the share buttons read it.
     */
    private LiveInfo liveInfo = new LiveInfo();

    /**
     * isAdded guards getResources, which throws on a detached fragment; the toast uses the
     * application context so it outlives the screen.
     */
    private void showLoginError(int errorcode)
    {
        if (isAdded())
            AppHelper.showToast(app, getResources().getString(R.string.err_LoginFailure) + getErrorMessage(errorcode));
    }

    /**
     * Fills the share popup from liveInfo. The title text is the title then the type label in
     * parentheses: with title "Demo" and label "X" the text is "Demo(X)", chars 0 to 4 are 16sp
     * black and chars 4 to 7 are 12sp gray.
     */
    private void populateLiveView(View view)
    {
        ImageView mImageView = view.findViewById(R.id.live_warm_img);

        ImageView qrCode_img = view.findViewById(R.id.qr_code_img);
        // The QR code encodes the live URL, the same one the copy-link button puts on the
        // clipboard.
        Bitmap qrCodeBitmap = QrCodeEncoder.createQrCode(liveInfo.getUrl());
        qrCode_img.setImageBitmap(qrCodeBitmap);

        TextView title_text = view.findViewById(R.id.live_title_text);
        String useName=liveInfo.getTitle()+"("+ LiveInfoParser.getTypeLabel(getContext(),liveInfo.getContentType())+")";
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(useName);
        stringBuilder.setSpan(new AbsoluteSizeSpan(16,true), 0,liveInfo.getTitle().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(new AbsoluteSizeSpan(12,true), liveInfo.getTitle().length(), useName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ccitextblack)),  0,liveInfo.getTitle().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ccitextgray9)),  liveInfo.getTitle().length(), useName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The cover image loads only for a valid image id; the download URL fills the portal
        // template with the id, an empty string and the user's token.
        if(!AppHelper.isInvalidString(liveInfo.getImgUrl()))//判断是否有效
        {
            String portalUrl = String.format(app.getPortalServerUrl(R.string.api_download_file),
                    liveInfo.getImgUrl(),
                    "", app.getUserInfo().getToken());
            Picasso.get().load(portalUrl).into(mImageView);
        }
        title_text.setText(stringBuilder);
        TextView time_text = view.findViewById(R.id.live_time_text);
        // An ended live shows start time plus duration in minutes: 5,400,000 ms between start and
        // end gives 90. The millisecond difference is narrowed to int before dividing, so it must
        // stay below Integer.MAX_VALUE, about 24.8 days.
        if(liveInfo.getLiveStatus().equals(Conference.LiveState.Live_End))
        {
            time_text.setText(DateUtils2.formatChineseDateWeekTime(liveInfo.getStartTime())+"   "+DateUtils2.formatDuration((int)(liveInfo.getEndTime()-liveInfo.getStartTime())/1000/60));
        }else
        {
            time_text.setText(DateUtils2.formatChineseDateWeekTime(liveInfo.getStartTime()));
        }
        // This layout is the region captured into shareBitmap by the save and more buttons.
        liveLayout=view.findViewById(R.id.live_linear);
        // All six share buttons route to onClick, which switches on the view id.
        view.findViewById(R.id.save_img).setOnClickListener(MyMeetingFragment.this);
        view.findViewById(R.id.invite_link_img).setOnClickListener(MyMeetingFragment.this);
        view.findViewById(R.id.invite_weichar_img).setOnClickListener(MyMeetingFragment.this);
        view.findViewById(R.id.invite_ema_img).setOnClickListener(MyMeetingFragment.this);
        view.findViewById(R.id.invite_msg_img).setOnClickListener(MyMeetingFragment.this);
        view.findViewById(R.id.invite_more_img).setOnClickListener(MyMeetingFragment.this);

    }

    /**
     * Any matching login broadcast dismisses the loading dialog first, including
     * loginAddNumberAction, which gets no other handling here.
     */
    protected void handleBroadcast(Intent intent) {
        DialogUtils.dismissDialog(loadingDialog);
        if (intent != null) {
            if (intent.getAction().equalsIgnoreCase(
                    BroadcastActions.loginSuccessAction)) {
                Log.i("BROADCAST_LOGIN_SUCCESS myMeetingFragment", "BROADCAST_LOGIN_SUCCESS");
                // Success stores the organizer as the session key before launching VideoActivity
                // with selectedMeeting and extractedCode.
                bindMeetingId(pendingMeetingId);
                openVideoActivity();
            } else if (intent.getAction().equalsIgnoreCase(BroadcastActions.loginFailureAction) && !loginHandled) {
                Bundle bundle = intent.getExtras();
                Log.i("BROADCAST_LOGIN_FAILURE myMeetingFragment", "BROADCAST_LOGIN_FAILURE");
                // Bundle.getInt returns 0 when "ERRORCODE" is absent, which getErrorMessage turns
                // into the no-error text.
                int errorcode = bundle.getInt("ERRORCODE");
                // Codes 63004 and 63003, which getErrorMessage maps to the guest-only and
                // PIN-required texts, produce no toast here.
                if (errorcode != 63004) {
                    if (errorcode != 63003) {
                        showLoginError(errorcode);
                    }
                }
            }
        }

    }

    @Override
    public void onMeetingAction(final Conference conference) {
        if (AppHelper.isNetworkAvailable(getContext())) {
            selectedMeeting = conference;
            pendingMeetingId = conference.getOrganizer();
            if (conference.getStatus() == Conference.ConferenceStatus.going || conference.getStatus() == Conference.ConferenceStatus.prepare) {
                extractedCode = conference.getMeetingTopic();
                String displayname = "";
                // The display name is the user's mobile, falling back to the phone number when the
                // mobile is invalid.
                if (AppHelper.isInvalidString(MyApplication.getInstance().getUserInfo().getMobile())) {
                    displayname = MyApplication.getInstance().getUserInfo().getPhoneNumber();
                } else {
                    displayname = MyApplication.getInstance().getUserInfo().getMobile();
                }
                Log.d("name", "   name    " + displayname);
                // Three join branches: an active call only warns; a showing floating window either
                // returns to it when the session key matches this organizer or asks to switch;
                // otherwise camera and audio permissions are requested first.
                if (app.inCall)
                    AppHelper.showToast(getContext(), getContext().getResources().getString(R.string.str_call_warning));
                else if (FloatWindowHelper.getInstance().isShowing()) {
                    if (MyApplication.getInstance().getSessionKey().equals(conference.getOrganizer())) {
                        FloatWindowHelper.getInstance().returnToCall();
                    } else {
                        showAlreadyInMeetingDialog(conference, displayname);
                    }
                } else {
                    final String name = displayname;
                    PermissionActivity.requestPermissions(getActivity(), this.getResources().getString(R.string.str_permission_camera_audio), PermissionConstants.CAMERA_AUDIO_PERMISSIONS,
                            new PermissionActivity.PermissionCallback2() {
                                @Override
                                public void onGranted(String... permissions) {
                                    // Only the granted path is handled; on denial this callback
                                    // does nothing and no dialog appears.
                                    showLoadingAndEnter(conference, name);
                                }
                            });
                }
            } else if (conference.getStatus() == Conference.ConferenceStatus.ready) {
                showStartInAdvanceDialog(conference);
            }
        } else
            AppHelper.showToast(getContext(), getResources().getString(R.string.str_network_error));
    }

    /**
     * Confirming starts the meeting through startMeeting; cancelling just closes the dialog.
     */
    private void showStartInAdvanceDialog(final Conference conference) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.app_name));
        String yes_string = getString(R.string.str_OK);
        builder.setMessage(getString(R.string.str_start_meeting_in_advance));
        builder.setPositiveButton(yes_string,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startMeeting(conference);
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

    /**
     * The dialog is stored in the field so the login broadcast, a busy call or destruction can
     * dismiss it.
     */
    private void showLoadingAndEnter(Conference conference, String name) {
        loadingDialog = DialogUtils.showLoadingDialog(getContext());
        enterMeeting(conference, name);
    }

    /**
     * Codes 0 and 63001 to 63007 map to string resources; any other code is shown as its decimal
     * digits, e.g. 70000 becomes "70000".
     */
    private String getErrorMessage(int errorcode) {
        String message = "";
        switch (errorcode) {
            case 0:
                message = getString(R.string.err_NoError);
                break;
            case 63001:
                message = getString(R.string.err_InvalidConference);
                break;
            case 63002:
                message = getString(R.string.err_PinInvalid);
                break;
            case 63003:
                message = getString(R.string.err_PinRequired);
                break;
            case 63004:
                message = getString(R.string.err_GuestOnly);
                break;
            case 63005:
                message = getString(R.string.err_ExtRequired);
                break;
            case 63006:
                message = getString(R.string.err_NotReady);
                break;
            case 63007:
                message = getString(R.string.err_Unknown);
                break;
            default:
                message = String.valueOf(errorcode);
        }
        return message;
    }

    /**
     * Sends the meeting title to the start-meeting API; a success response shows the server
     * message and restarts the refresh chain so the new status appears without waiting five
     * seconds.
     */
    private void startMeeting(final Conference conference) {
        MeetingApi.startOrEndMeeting(R.string.api_start_meeting, conference.getTitle(), new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object object) {
                DialogUtils.dismissDialog(loadingDialog);
                JSONObject jsonObject = (JSONObject) object;
                try {
                    // A missing "msg" or "success" key throws JSONException, which is only logged,
                    // so no toast appears.
                    String msg = jsonObject.getString("msg").trim();
                    boolean result = jsonObject.getBoolean("success");
                    if (result) {
                        AppHelper.showToast(getContext(), msg);
                        uiHandler.removeCallbacks(refreshTask);
                        uiHandler.post(refreshTask);
                    } else {
                        if (msg.isEmpty() || msg.equals(null))
                            AppHelper.showToast(getActivity(), "提前开始会议失败");

                        AppHelper.showToast(getActivity(), msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String message) {
                DialogUtils.dismissDialog(loadingDialog);
                AppHelper.showToast(getActivity(), "提前开始会议失败");
            }
        });
    }

    /**
     * Continuing ends the floating-window call, then joins the chosen meeting with the loading
     * dialog.
     */
    private void showAlreadyInMeetingDialog(final Conference conference, final String name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.app_name));
        String yes_string = getString(R.string.str_continue);
        builder.setMessage(getString(R.string.str_meeting_already));
        builder.setPositiveButton(yes_string,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        FloatWindowHelper.getInstance().endCall();
                        showLoadingAndEnter(conference, name);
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

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.save_img:
                // The bitmap is captured on the first save or share in each popup and reused after
                // that. It is taken before the permission request so the capture happens while the
                // popup is on screen.
                if (shareBitmap == null)
                    shareBitmap = AppHelper.captureView(liveLayout);
                PermissionActivity.requestPermissions(getContext(), this.getString(R.string.str_permission_storage), (String) android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        new PermissionActivity.PermissionCallback2() {
                            @Override
                            public void onGranted(String... permissions) {
                                AppHelper.saveImageToGallery(getContext(), shareBitmap, "");
                            }
                        });

                break;
            case R.id.invite_link_img:
                ShareUtils.copyToClipboard(getContext(), liveInfo.getUrl());
                break;
            case R.id.invite_ema_img:
                // Email and WeChat sharing add selectedMeeting's creation time and participant
                // count; SMS sharing adds only the creation time.
                ShareUtils.shareLiveByEmail(getContext(),liveInfo,selectedMeeting.getCreateTime(),selectedMeeting.getParticipantCount());
                break;
            case R.id.invite_weichar_img:
                ShareUtils.shareLiveToWeChat(getContext(),liveInfo,selectedMeeting.getCreateTime(),selectedMeeting.getParticipantCount());
                break;
            case R.id.invite_msg_img:
                ShareUtils.shareLiveBySms(getContext(),liveInfo,selectedMeeting.getCreateTime());
                break;
            case R.id.invite_more_img:
                // Compresses the snapshot, writes it to a file and hands that file to the system
                // share intent.
                if (shareBitmap == null)
                    shareBitmap = AppHelper.captureView(liveLayout);
                final File saveFile=AppHelper.saveBitmapToFile(AppHelper.compressBitmap(shareBitmap),"");
                ShareUtils.shareImageByIntent(getContext(),saveFile);
                break;
        }
    }

    /**
     * Builds a full-screen focusable popup and clears shareBitmap so the first save or share
     * captures this popup's content.
     */
    private void showSharePopup() {
        final View mContainer = getLayoutInflater().inflate(R.layout.popup_live_share, null, false);
        sharePopup = new PopupWindow(mContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        shareBitmap = null;
        populateLiveView(mContainer);
        sharePopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        sharePopup.setFocusable(true);
        // A non-null background lets the popup handle back-key and outside-touch dismissal on
        // older platform versions.
        sharePopup.setBackgroundDrawable(new BitmapDrawable());
        sharePopup.showAtLocation(mContainer, Gravity.BOTTOM, 0, 0);

        // Touches that no child button consumes reach the container and close the popup; returning
        // false does not consume them.
        mContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                dismissPopup(sharePopup);
                return false;
            }
        });
    }

    @Override
    public void onLiveClick(Conference conference, View view) {
        selectedMeeting = conference;
        if (!conference.isRecording() || conference.getLiveState().equals(Conference.LiveState.Live_Deleted)) {
            openLiveActivity(conference, 0);
        } else if (conference.isRecording() && (conference.getLiveState().equals(Conference.LiveState.Live_UnStart) || conference.getLiveState().equals(Conference.LiveState.Live_End))) {
            liveActionPopup.showAt(view, LiveSettingPopup.ControlState.Modify);
        } else if (conference.isRecording() && conference.getLiveState().equals(Conference.LiveState.Living)) {
            liveActionPopup.showAt(view, LiveSettingPopup.ControlState.Pause);
        } else if (conference.isRecording() && conference.getLiveState().equals(Conference.LiveState.Live_Pause)) {
            liveActionPopup.showAt(view, LiveSettingPopup.ControlState.Recover);
        }
    }

    /**
     * The positive button here cancels and the negative button ends the live, which calls the end
     * API.
     */
    private void showEndLiveDialog() {
        new android.app.AlertDialog.Builder(getActivity())
                .setMessage(getActivity().getResources().getString(R.string.str_endlive_confirm3))
                .setTitle(getActivity().getResources().getString(R.string.str_endlive))
                .setPositiveButton(R.string.str_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.str_endlive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callLiveAction(R.string.api_live_end);
                    }
                })
                .show();
    }

    /**
     * event is a string resource id naming the live API endpoint; success shows the server message
     * and restarts the refresh chain, while failure is silent.
     */
    public void callLiveAction(int event) {
        LiveApi.changeLiveStatus(event, selectedMeeting.getTitle(), new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object object) {
                try {
                    JSONObject result = new JSONObject(object.toString());
                    AppHelper.showToast(getActivity(), result.getString("msg"));
                    uiHandler.removeCallbacks(refreshTask);
                    uiHandler.post(refreshTask);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String message) {

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        uiHandler.post(refreshTask);
    }

    @Override
    public void onStop() {
        // Stops the refresh chain while the fragment is not visible; onResume posts it again.
        uiHandler.removeCallbacks(refreshTask);
        MeetingApi.addRequestTags();
        super.onStop();
    }

    @Override
    public void onModifyLive() {
        openLiveActivity(selectedMeeting, 1);
    }

    @Override
    public void onFinishLive() {
        showEndLiveDialog();
    }

    @Override
    public void onPauseLive() {
        callLiveAction(R.string.api_live_suspend);
    }

    @Override
    public void onResumeLive() {
        callLiveAction(R.string.api_live_start);
    }

    @Override
    public void onShareLive() {
        // The share popup opens only after the live attributes for selectedMeeting are fetched.
        loadLiveAttributes(selectedMeeting);
    }

    /**
     * The popup opens only when the response has success true; a false flag, bad JSON or a request
     * failure shows nothing.
     */
    private void loadLiveAttributes(Conference conference) {
        LiveApi.queryLiveAttribute(conference.getTitle(), new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object object) {
                Log.d("liveactivity", "queryLiveAttribute   " + object.toString());
                try {
                    JSONObject jsonObject = new JSONObject(object.toString());
                    if (jsonObject.getBoolean("success")) {
                        liveInfo = LiveInfoParser.parse(jsonObject.getJSONObject("data"), liveInfo);
                        showSharePopup();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String message) {

            }
        });
    }

    /**
     * First half of the two-step refresh: resets the buffer, then fetches ongoing meetings. After
     * any successful HTTP response, even with success false or bad JSON, it moves on to the ready
     * fetch; a request failure ends the pull indicator with failure.
     */
    private void loadGoingMeetings() {
        liveAngle = 0;
        meetings = new ArrayList<>();
        MeetingApi.getGoingMeetings(new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object object) {
                try {
                    LogUtils.logDebug("getGoingMeetingData", object.toString());
                    JSONObject jsonObject = new JSONObject(object.toString());
                    boolean result = jsonObject.getBoolean("success");
                    if (result) {
                        JSONArray conferences = jsonObject.getJSONArray("data");
                        if (conferences.length() > 0) {
                            meetings.addAll(ConferenceJsonParser.parseConferences(conferences));
                        }
                    } else {
                        String msg = jsonObject.getString("msg").trim();
                        if (!msg.isEmpty() && !msg.equals(null))
                        {

                        }


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Running the ready fetch only after this result keeps ongoing meetings ahead of
                // ready ones in the list.
                loadReadyMeetings();
            }

            @Override
            public void onFailure(String message) {
                refreshLayout.finishRefresh(false);
            }
        });
    }

    /**
     * Second half of the refresh; only a success response replaces displayedMeetings, so a false
     * flag or error keeps the previous list on screen.
     */
    private void loadReadyMeetings() {
        MeetingApi.getReadyMeetings(new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object object) {
                try {
                    Log.d("getReadyMeetingData", object.toString());
                    JSONObject jsonObject = new JSONObject(object.toString());
                    boolean result = jsonObject.getBoolean("success");
                    if (result) {
                        JSONArray conferences = jsonObject.getJSONArray("data");
                        if (conferences.length() > 0) {
                            meetings.addAll(ConferenceJsonParser.parseConferences(conferences));
                        }
                        // The count broadcast goes out before the list is swapped, on every
                        // successful refresh, including an empty one.
                        sendRefreshBroadcast();
                        displayedMeetings.clear();
                        displayedMeetings.addAll(meetings);
                        updateListVisibility();
                    } else {
                        String msg = jsonObject.getString("msg").trim();
                        if (!msg.isEmpty() && msg.equals(null))
                        {

                        }
                    }
                    // The pull indicator ends with success here even when the response flag was
                    // false.
                    refreshLayout.finishRefresh(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    refreshLayout.finishRefresh(false);
                }

            }

            @Override
            public void onFailure(String message) {
                refreshLayout.finishRefresh(false);
            }
        });
    }

    /**
     * A system-wide broadcast, not the local manager, carrying "myMeeting" as type and liveAngle
     * as angleNum.
     */
    private void sendRefreshBroadcast() {
        Intent intent = new Intent();
        intent.setAction(BroadcastActions.conferenceAngleNumberAction);
        intent.putExtra("type", "myMeeting");
        intent.putExtra("angleNum", liveAngle);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Shows exactly one of the two lists; the adapter is notified only when there are rows to
     * show.
     */
    private void updateListVisibility() {
        if (displayedMeetings.size() > 0) {
            noDataListView.setVisibility(View.GONE);
            meetingListView.setVisibility(View.VISIBLE);
            meetingAdapter.notifyDataSetChanged();
        } else {
            noDataListView.setVisibility(View.VISIBLE);
            meetingListView.setVisibility(View.GONE);
        }
    }

    /**
     * Listens through LocalBroadcastManager for login success, failure and add-number actions, and
     * acts only while the login IndexActivity is on top.
     */
    private void registerLoginReceiver() {
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // 实例化过滤器并设置要过滤的广播
        loginReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && isIndexActivityOnTop(getActivity()))
                    handleBroadcast(intent);
            }

        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastActions.loginFailureAction);
        intentFilter.addAction(BroadcastActions.loginSuccessAction);
        intentFilter.addAction(BroadcastActions.loginAddNumberAction);
        broadcastManager.registerReceiver(loginReceiver, intentFilter);
    }

    /**
     * The login broadcast can arrive after the fragment detaches, so a null activity skips the
     * launch.
     */
    private void openVideoActivity() {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), VideoActivity.class);
            intent.putExtra(VideoActivity.EXTRA_CONFERENCE_BEAN, selectedMeeting);
            intent.putExtra(EXTRA_EXTRACTED_CODE, extractedCode);
            startActivity(intent);
        }
    }

    /**
     * Guards against a receiver that was never registered because the view was not created.
     */
    private void unregisterLoginReceiver() {
        if (broadcastManager != null)
            broadcastManager.unregisterReceiver(loginReceiver);
    }
}
