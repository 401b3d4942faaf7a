/*
 * Shows one conference's details and lets the user join, control, share, edit, reschedule or
 * cancel it. onCreate reads the Conference from the launching intent, binds the views, registers a
 * local broadcast receiver and renders everything through refreshView, which chooses the visible
 * buttons by meeting status and by whether the current user is the host. A join goes from
 * joinMeeting through connectMeeting to connectToMeeting and the SDK's connect. The outcome comes
 * back as a login broadcast that onBroadcast turns into the video screen or an error toast. The
 * meeting field is shared state: refreshView, the click handlers and the join countdown all read
 * it, and an edit result replaces it and renders the screen again.
 */
package com.torlatec.webrtcclient.conference;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelmenix.webrtcsdk.CCIWebRTCSdk;
import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.PermissionActivity;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.AvatarColors;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.commonutils.DateUtils2;
import com.torlatec.webrtcclient.commonutils.DialogUtils;
import com.torlatec.webrtcclient.commonutils.PermissionConstants;
import com.torlatec.webrtcclient.contact.Contact;
import com.torlatec.webrtcclient.ui.ClearEditText;
import com.torlatec.webrtcclient.ui.MyListView;
import com.tencent.open.utils.Global;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ConferenceDetailActivity extends CCIBaseActivity implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Extras key for the meeting handed to NewMeetingActivity, used by both the edit and the
     * reschedule branches of onClick.
     */
    public static String KEY_MEETING = "MEETINGMANAGE";
    /**
     * Extras key for the conference passed to RemindActivity by startRemind.
     */
    public static String KEY_CONFERENCE = "CONFERENCE";
    public static String KEY_REMIND_TIME = "REMINDTIME";
    /**
     * Request code for RemindActivity. onActivityResult refreshes the calendar button only when
     * this code comes back together with RemindActivity.REQUEST_CODE.
     */
    public static int REQUEST_REMIND = 501;
    /**
     * Request code for the edit screen. Only this launch uses startActivityForResult, so only an
     * edit can replace the meeting shown here.
     */
    public static int REQUEST_EDIT_MEETING = 502;
    /**
     * Result code that returnResult sets on every exit through back, the back button or a
     * successful cancel, whether or not anything changed.
     */
    public static int RESULT_MEETING_CHANGED = 66;
    /**
     * Most recently created detail screen. onCreate sets it and onDestroy clears it, so
     * getInstance can return null.
     */
    private static ConferenceDetailActivity instance = null;
    private TextView editText;
    private TextView shareText;
    /**
     * Holds meeting.getMeetingTopic(), not getMeetingId(). openVideo passes it to VideoActivity as
     * the extracted code.
     */
    private String meetingId;
    /**
     * Rebuilt by refreshView each time a countdown starts, because a TimerTask can be scheduled
     * only once.
     */
    private TimerTask refreshTask;
    /**
     * Set by joinMeeting. onBroadcast dismisses it when any of the three registered broadcasts
     * arrives.
     */
    private Dialog loadingDialog;
    private TextView agendaText;
    /**
     * Starts empty, so the refreshAgenda call in initViews hides the agenda text until refreshView
     * copies in the meeting's agenda.
     */
    private String agenda = "";
    /**
     * A new popup is created on each share tap. Every share-target case in onClick dismisses it
     * after acting.
     */
    private PopupWindow sharePopup;

    /**
     * Backing list for offlineRoomAdapter. refreshView clears and refills this same instance so
     * the adapter, which got the reference in initViews, sees the new rows.
     */
    private ArrayList<ConferenceRoom> files = new ArrayList<>();
    private ChosenRoomAdapter offlineRoomAdapter;
    private RelativeLayout accessoryRelative;
    private TextView fileNumText;
    private TextView noAddressText;
    private RelativeLayout recordNumberRelative;
    private TextView recordNumText;
    private TextView noRecordText;
    private RelativeLayout confFileNumRelative;
    private TextView confFileNumText;
    private TextView noConfFileText;
    private RelativeLayout recordRelative;
    private RelativeLayout confFileRelative;
    private TextView automaticRecordingText;
    private String backTitle;
    private ViewGroup automaticRecordingGroup;
    private ImageView calendarImage;
    private TextView calendarText;
    private TextView meetingTitleText;
    private TextView startTimeText;
    private TextView durationText;
    private TextView vmrNumberText;
    /**
     * Current conference. initData sets it from the intent, and an edit result in onActivityResult
     * replaces it before refreshView runs again.
     */
    private Conference meeting;
    private MyApplication app;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver receiver;
    private TextView guestPinText;
    private TextView pinText;
    private ImageView photoImage;
    private TextView namePhotoText;
    private TextView nameCreatorText;
    private TextView attenderNumberText;
    /**
     * Backing list for attenderAdapter, refilled in place from meeting.getInvitees() by
     * refreshView.
     */
    private ArrayList<Contact> attenders = new ArrayList<>();
    private AttenderAdapter attenderAdapter;
    private TextView cancelMeetingButton;
    private TextView rescheduleMeetingButton;
    private TextView joinMeetingButton;
    private RelativeLayout goingMeetingRelative;
    /**
     * Runs on the thread that created the activity and receives what == 1 once per second from
     * refreshTask, which runs on the Timer's thread, so the button is only touched here. It counts
     * down the meeting's capacity value and changes that value in place.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Trace with capacity 3: refreshView shows "3s". The ticks then show "3s", "2s",
                // "1s" and "0s" while the value drops to -1, and the fifth tick stops the timer
                // and enables the join label. The first number stays for two seconds.
                if (meeting.getCapacity() > -1) {
                    joinMeetingButton.setText(meeting.getCapacity() + "s");
                    meeting.setCapacity(meeting.getCapacity() - 1);
                    joinMeetingButton.setClickable(false);
                } else {
                    // Stops further ticks. Because the value is now -1, a later refreshView goes
                    // straight to the clickable join label.
                    timer.cancel();
                    joinMeetingButton.setText(R.string.str_attend_meeting);
                    joinMeetingButton.setClickable(true);
                }
            }
        }
    };
    /**
     * Replaced in refreshView and cancelled in onDestroy. A cancelled java.util.Timer rejects new
     * tasks, so a countdown restart needs a fresh instance.
     */
    private Timer timer = new Timer();

    /**
     * Returns null before any onCreate and after the current screen's onDestroy, so callers must
     * check for null.
     */
    public static ConferenceDetailActivity getInstance() {
        return instance;
    }

    /**
     * Prefixes the login-failure string to the text from errorCodeToMessage, for example the
     * login-failure string followed by the PIN-invalid string for 63002.
     */
    private void showErrorToast(int errcode) {
        AppHelper.showToast(this, getString(R.string.err_LoginFailure) + errorCodeToMessage(errcode));
    }

    private void hideView(View v) {
        v.setVisibility(View.GONE);
    }

    private void dismissPopup(PopupWindow popup) {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    /**
     * Copies whatever the view currently shows. For pinText this is "******" when refreshView has
     * masked it. A fixed confirmation toast follows.
     */
    private void copyToClipboard(TextView copiedTextView) {
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(copiedTextView.getText());
        AppHelper.showToast(getApplicationContext(), "已复制到剪切板！");
    }

    /**
     * Reached only after calendar permission is granted. The result returns under REQUEST_REMIND
     * so the calendar button can be redrawn.
     */
    private void startRemind(Conference meetingCreate) {
        Intent remindIntent = new Intent(this, RemindActivity.class);
        remindIntent.putExtra(KEY_CONFERENCE, meetingCreate);
        startActivityForResult(remindIntent, REQUEST_REMIND);
    }

    /**
     * Used when the floating call window belongs to a different meeting. Continue ends that call,
     * requests camera and audio permission and joins this conference only once both are granted.
     * Cancel just closes the dialog.
     */
    private void showMeetingAlreadyDialog(final Conference conference, final String pin) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ConferenceDetailActivity.this);
        builder.setTitle(ConferenceDetailActivity.this.getString(R.string.app_name));
        String str_continue = ConferenceDetailActivity.this.getString(R.string.str_continue);

        builder.setMessage(
                ConferenceDetailActivity.this.getString(R.string.str_meeting_already));
        builder.setPositiveButton(str_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FloatWindowHelper.getInstance().endCall();
                PermissionActivity.requestPermissions(ConferenceDetailActivity.this,
                        ConferenceDetailActivity.this.getResources().getString(R.string.str_permission_camera_audio),
                        PermissionConstants.CAMERA_AUDIO_PERMISSIONS, new PermissionActivity.PermissionCallback2() {
                            @Override
                            public void onGranted(String... permission) {
                                joinMeeting(conference, pin);
                            }
                        });
            }
        });
        builder.setNegativeButton(ConferenceDetailActivity.this.getString(R.string.str_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The stored key is what the join branch of onClick compares with meeting.getOrganizer() to
     * decide whether the floating call is this meeting.
     */
    private void saveRoomId(String roomId) {
        MyApplication.getInstance().setSessionKey(roomId);
    }

    /**
     * Maps 0 and 63001 through 63007 to their string resources. Any other code falls through to
     * its decimal text, so 500 yields "500".
     */
    private String errorCodeToMessage(int errorCode_p) {
        String errmessage;
        switch (errorCode_p) {
            case 0:
                errmessage = getString(R.string.err_NoError);
                break;
            case 63001:
                errmessage = getString(R.string.err_InvalidConference);
                break;
            case 63002:
                errmessage = getString(R.string.err_PinInvalid);
                break;
            case 63003:
                errmessage = getString(R.string.err_PinRequired);
                break;
            case 63004:
                errmessage = getString(R.string.err_GuestOnly);
                break;
            case 63005:
                errmessage = getString(R.string.err_ExtRequired);
                break;
            case 63006:
                errmessage = getString(R.string.err_NotReady);
                break;
            case 63007:
                errmessage = getString(R.string.err_Unknown);
                break;
            default:
                errmessage = String.valueOf(errorCode_p);
                break;
        }
        return errmessage;
    }

    /**
     * init data
     */
    private void initData() {
        // The launching intent must carry the Conference under
        // ConferenceFragment.CONFERENCE_DETAIL_ACTION. The back label defaults to the meeting menu
        // title when BACK_TEXT_EXTRA is absent.
        Bundle bundle = getIntent().getExtras();
        meeting = (Conference) bundle.get(ConferenceFragment.CONFERENCE_DETAIL_ACTION);
        meetingId = meeting.getMeetingTopic();
        backTitle = bundle.getString(NewMeetingActivity.BACK_TEXT_EXTRA,
                getResources().getString(R.string.str_menu_meeting));
    }

    private void showView(View v) {
        v.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the stored reminder keyed by the conference title. A remind time of -1 means none is
     * stored and shows the add icon and text. Any other value shows the modify state.
     */
    private void refreshCalendarButton(Conference conferenct) {
        CalendarHelper calendarHelper = new CalendarHelper(this);
        calendarHelper.loadReminder(conferenct.getTitle());
        if (calendarHelper.getRemindTime() == -1) {
            calendarImage.setImageResource(R.drawable.add);
            calendarText.setText(getResources().getString(R.string.str_calendar_add));
        } else {
            calendarImage.setImageResource(R.drawable.cancle);
            calendarText
                    .setText(getResources().getString(R.string.str_calendar_modify));
        }
    }

    /**
     * Without network only a toast appears and no dialog is shown. With network the loading dialog
     * stays up until onBroadcast receives a login broadcast.
     */
    private void joinMeeting(final Conference conference, final String pin) {
        if (AppHelper.isNetworkAvailable(this)) {
            loadingDialog = DialogUtils.showLoadingDialog(this);
            connectMeeting(conference, pin);
        } else {
            AppHelper.showToast(ConferenceDetailActivity.this,
                    getResources().getString(R.string.str_network_error));
        }
    }

    /**
     * Must run after setContentView and initData, because it reads meeting.getStatus() and
     * backTitle. Each adapter is bound to the list field that refreshView later refills.
     */
    private void initViews() {
        View calenderlinear = findViewById(R.id.calendar_linear);
        calenderlinear.setOnClickListener(this);
        // The calendar row appears only for a meeting in the ready state and stays hidden for
        // every other status.
        if (meeting.getStatus().equals(Conference.ConferenceStatus.ready)) {
            calenderlinear.setVisibility(View.VISIBLE);
        } else {
            calenderlinear.setVisibility(View.GONE);
        }
        calendarImage = findViewById(R.id.calendar_img);
        calendarText = findViewById(R.id.calendar_text);
        automaticRecordingGroup = findViewById(R.id.automatic_recording_viewgroup);
        automaticRecordingText = findViewById(R.id.automatic_recording);
        noAddressText = findViewById(R.id.noaddress_text);
        recordRelative = findViewById(R.id.record_relative);
        recordRelative.setOnClickListener(this);
        recordNumberRelative = findViewById(R.id.record_number_relative);
        recordNumText = findViewById(R.id.record_num_text);
        noRecordText = findViewById(R.id.norecord_text);
        confFileRelative = findViewById(R.id.conf_file_relative);
        confFileRelative.setOnClickListener(this);
        confFileNumRelative = findViewById(R.id.conf_file_num_relative);
        confFileNumText = findViewById(R.id.conf_file_num_text);
        noConfFileText = findViewById(R.id.no_conf_file_text);


        MyListView mOfflineRoomListView = findViewById(R.id.offline_room_listview);
        offlineRoomAdapter = new ChosenRoomAdapter(this, files, true);
        mOfflineRoomListView.setAdapter(offlineRoomAdapter);

        ViewGroup agenda_group = findViewById(R.id.agenda_group);
        agenda_group.setOnClickListener(this);
        agendaText = findViewById(R.id.agenda_text);
        // Hides the agenda text at this point because agenda is still empty. refreshView fills it.
        refreshAgenda();

        ScrollView meetdetail_scroll = findViewById(R.id.meetdetail_scrollview);
        // Starts the detail scroll view at the top.
        meetdetail_scroll.smoothScrollTo(0, 0);
        editText = findViewById(R.id.edit_text);
        editText.setOnClickListener(this);
        shareText = findViewById(R.id.share_text);
        shareText.setOnClickListener(this);
        ViewGroup backbutton = findViewById(R.id.back_button);
        backbutton.setOnClickListener(this);
        meetingTitleText = findViewById(R.id.meeting_title_text);
        meetingTitleText.setOnLongClickListener(this);
        startTimeText = findViewById(R.id.start_time_text);
        startTimeText.setOnLongClickListener(this);
        durationText = findViewById(R.id.duration_text);
        durationText.setOnLongClickListener(this);
        vmrNumberText = findViewById(R.id.vmr_number_text);
        vmrNumberText.setOnLongClickListener(this);
        guestPinText = findViewById(R.id.guestpin_text);
        guestPinText.setOnLongClickListener(this);
        pinText = findViewById(R.id.pin_text);
        pinText.setOnLongClickListener(this);
        photoImage = findViewById(R.id.photo_image);
        namePhotoText = findViewById(R.id.name_photo_text);
        nameCreatorText = findViewById(R.id.name_creater_text);
        attenderNumberText = findViewById(R.id.attender_number);
        ListView mAttenderListView = findViewById(R.id.attender_list);
        attenderAdapter = new AttenderAdapter(this, attenders);
        mAttenderListView.setAdapter(attenderAdapter);
        cancelMeetingButton = findViewById(R.id.cancel_meeting_button);
        cancelMeetingButton.setOnClickListener(this);
        rescheduleMeetingButton = findViewById(R.id.reschedule_meeting_button);
        rescheduleMeetingButton.setOnClickListener(this);
        goingMeetingRelative = findViewById(R.id.goingmeeting_relative);
        joinMeetingButton = findViewById(R.id.join_meeting_button);

        joinMeetingButton.setOnClickListener(this);
        TextView meetingControlButton = findViewById(R.id.meeting_control_button);
        meetingControlButton.setOnClickListener(this);
        accessoryRelative = findViewById(R.id.accessory_relative);
        accessoryRelative.setOnClickListener(this);
        fileNumText = findViewById(R.id.file_num_text);
        TextView backText = findViewById(R.id.back_text);
        backText.setText(backTitle);
    }

    /**
     * Binds both the icon and the label of each of the four share targets to this activity.
     * onClick handles each pair in one shared case.
     */
    private void bindInviteButtons(View sharepopup) {
        ImageView mesImage = sharepopup.findViewById(R.id.invite_mes_img);
        mesImage.setOnClickListener(this);
        TextView mesText = sharepopup.findViewById(R.id.invite_mes_text);
        mesText.setOnClickListener(this);
        ImageView wecharImage = sharepopup.findViewById(R.id.invite_weichar_img);
        wecharImage.setOnClickListener(this);
        TextView wecharText = sharepopup.findViewById(R.id.invite_weichar_text);
        wecharText.setOnClickListener(this);
        ImageView emailImage = sharepopup.findViewById(R.id.invite_ema_img);
        emailImage.setOnClickListener(this);
        TextView emailText = sharepopup.findViewById(R.id.invite_ema_text);
        emailText.setOnClickListener(this);
        ImageView copyLinkImage = sharepopup.findViewById(R.id.invite_link_img);
        copyLinkImage.setOnClickListener(this);
        TextView copyLinkText = sharepopup.findViewById(R.id.invite_link_text);
        copyLinkText.setOnClickListener(this);
    }

    private void startMeetingControl(Conference conference) {
        Intent intent = new Intent(this, MeetingControlActivity.class);
        intent.putExtra(MeetingControlActivity.EXTRA_CONFERENCE_BEAN, conference);
        startActivity(intent);
    }

    /**
     * Uses the same test as the PIN mask in refreshView and the control button: a non-host on a
     * visible, editable meeting connects with the password, and everyone else uses getMeetingId().
     * The value passed in as pin becomes connectToMeeting's displayName, and the organizer becomes
     * the vmr.
     */
    private void connectMeeting(final Conference conference, final String pin) {
        if (!isHost() && conference.isVisible() && conference.isEditable()) {
            connectToMeeting(pin, conference.getOrganizer(), conference.getPassword());
        } else
            connectToMeeting(pin, conference.getOrganizer(), conference.getMeetingId());
    }

    /**
     * Trims before checking, so an agenda of only spaces hides the text view instead of showing a
     * blank block.
     */
    private void refreshAgenda() {
        if (agenda.trim().length() > 0) {
            agendaText.setVisibility(View.VISIBLE);
            agendaText.setText(agenda.trim());
        } else {
            agendaText.setVisibility(View.GONE);
        }
    }

    /**
     * The trimmed input must equal meeting.getPin() exactly. A mismatch clears the field and shows
     * an error toast. Because the builder's buttons close the dialog after onClick, another
     * attempt needs a new tap on the control button.
     */
    private void verifyPinThenControl(final Conference meeting) {
        final View dialog_edit = LayoutInflater.from(this).inflate(R.layout.dialog_edit, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialog_edit);
        builder.setMessage(getString(R.string.str_input_mcpin));
        builder.setPositiveButton(getResources().getString(R.string.str_OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        ClearEditText pinEdit = dialog_edit.findViewById(R.id.dialog_edit);
                        if (meeting.getPin().equals(pinEdit.getText().toString().trim())) {
                            startMeetingControl(meeting);
                        } else {
                            pinEdit.setText("");
                            AppHelper.showToast(getApplicationContext(),
                                    getResources().getString(R.string.str_input_mcpin_error));
                        }
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.str_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Renders the whole screen from meeting. It runs from onCreate and again after an edit result,
     * so every branch sets visibility explicitly. A status other than going, prepare, ready, end
     * or cancel matches no branch and leaves the earlier visibility as it was.
     */
    private void refreshView() {
        refreshCalendarButton(meeting);

        // Going or prepare: the join area is shown, editing and cancelling are hidden, and the
        // record and file rows replace the automatic-recording row.
        if (meeting.getStatus().equals(Conference.ConferenceStatus.going)
                || meeting.getStatus().equals(Conference.ConferenceStatus.prepare)) {
            showView(goingMeetingRelative);

            // A capacity above -1 starts a one-second countdown that keeps join disabled. Capacity
            // -1 or lower shows the join label at once.
            if (meeting.getCapacity() > -1) {
                // Cancelling first stops any earlier countdown, so only one task ever posts ticks.
                // The new Timer is needed because the old one can no longer schedule.
                timer.cancel();
                timer = new Timer();
                refreshTask = new TimerTask() {
                    @Override
                    public void run() {
                        Message m = Message.obtain();
                        m.what = 1;
                        handler.sendMessage(m);
                    }
                };
                // Shows the starting value immediately. The first tick comes one second later and
                // repeats every second.
                joinMeetingButton.setText(meeting.getCapacity() + "s");
                joinMeetingButton.setClickable(false);
                timer.schedule(refreshTask, 1000, 1000);
            } else {
                joinMeetingButton.setText(R.string.str_attend_meeting);
                joinMeetingButton.setClickable(true);
            }


            hideView(cancelMeetingButton);
            hideView(rescheduleMeetingButton);
            hideView(editText);
            recordRelative.setVisibility(View.VISIBLE);
            confFileRelative.setVisibility(View.VISIBLE);
            automaticRecordingGroup.setVisibility(View.GONE);
        } else if (meeting.getStatus().equals(Conference.ConferenceStatus.ready)) {
            if (isHost()) {
                showView(cancelMeetingButton);
                showView(editText);
            } else {
                hideView(cancelMeetingButton);
                hideView(editText);
            }

            hideView(goingMeetingRelative);
            hideView(rescheduleMeetingButton);
            recordRelative.setVisibility(View.GONE);
            confFileRelative.setVisibility(View.GONE);
            automaticRecordingGroup.setVisibility(View.VISIBLE);
        } else if (meeting.getStatus().equals(Conference.ConferenceStatus.end)
                || meeting.getStatus().equals(Conference.ConferenceStatus.cancel)) {
            if (isHost()) {
                showView(rescheduleMeetingButton);
            } else {
                hideView(rescheduleMeetingButton);
            }

            hideView(goingMeetingRelative);
            hideView(cancelMeetingButton);
            hideView(editText);
            hideView(shareText);
            recordRelative.setVisibility(View.VISIBLE);
            confFileRelative.setVisibility(View.VISIBLE);
            automaticRecordingGroup.setVisibility(View.GONE);
        }

        // An empty location or the text "null" leaves the title blank. Otherwise the location is
        // shown.
        if (meeting.getLocation().equals(null)
                || meeting.getLocation().equals("") || meeting.getLocation().equals("null")) {
            meetingTitleText.setText("");
        } else {
            meetingTitleText.setText(meeting.getLocation());
        }
        // The create time is formatted to the minute for the start-time field.
        startTimeText.setText(DateUtils2.formatDateMinute(meeting.getCreateTime()));

        // A participant count of zero shows a fixed zero-minutes label. Any other count goes
        // through formatDuration.
        if (meeting.getParticipantCount() != 0) {
            durationText.setText(DateUtils2.formatDuration(meeting.getParticipantCount()));
        } else {
            durationText.setText("0分钟");
        }
        // The organizer value fills the VMR number field, and the same value is used as the vmr
        // when connecting. Empty or "null" shows blank.
        if (meeting.getOrganizer().equals(null)
                || meeting.getOrganizer().equals("") || meeting.getOrganizer().equals("null")) {
            vmrNumberText.setText("");
        } else {
            vmrNumberText.setText(meeting.getOrganizer());
        }
        // The guest PIN field shows the password. It falls back to getMeetingId() when the
        // password is empty or "null".
        if (meeting.getPassword().equals(null)
                || meeting.getPassword().equals("") || meeting.getPassword().equals("null")) {
            guestPinText.setText(meeting.getMeetingId());
        } else {
            guestPinText.setText(meeting.getPassword());
        }

        // The PIN is shown in full to the host, or when the meeting is not both visible and
        // editable. Otherwise six asterisks mask it, and long-press copying then copies the
        // asterisks.
        if (isHost() || !meeting.isVisible() || !meeting.isEditable()) {
            if (meeting.getMeetingId().equals(null)
                    || meeting.getMeetingId().equals("") || meeting.getMeetingId().equals("null")) {
                pinText.setText(getResources().getString(R.string.str_null));
            } else {
                pinText.setText(meeting.getMeetingId());
            }
        } else {
            pinText.setText("******");
        }


        // The avatar colour comes from getDialOut(), the same value isHost compares with the user
        // id. The initials keep the last two characters, so "abcde" shows "de". A one-character
        // name is shown whole.
        String name = meeting.getDialIn();
        photoImage.setBackgroundResource(AvatarColors.getAvatarBackground(meeting.getDialOut()));
        nameCreatorText.setText(name);
        if (name.length() >= 2) {
            name = name.substring(name.length() - 2);
        }
        namePhotoText.setText(name);

        agenda = meeting.getAgenda();
        refreshAgenda();

        // Refills the existing list so the adapter bound in initViews stays valid. The count label
        // reads, for example, "(3)" for three invitees.
        attenders.clear();
        attenders.addAll(meeting.getInvitees());
        attenderNumberText.setText("(" + attenders.size() + ")");


        files.clear();
        files.addAll(meeting.getFiles());
        // The empty-state text is shown only when the meeting has no files.
        if (files.size() > 0) {
            noAddressText.setVisibility(View.GONE);
        } else {
            noAddressText.setVisibility(View.VISIBLE);
        }
        // Runs after both lists are refilled so each ListView redraws once with the new data.
        notifyAdapters();

        // The accessory row is shown with the member count only when members exist. Tapping it
        // opens FileListActivity with the same list.
        ArrayList members = meeting.getMembers();
        if (members.size() > 0) {
            accessoryRelative.setVisibility(View.VISIBLE);
            fileNumText.setText("" + members.size());
        } else {
            accessoryRelative.setVisibility(View.GONE);
        }
        ArrayList mslides = meeting.getSlides();
        // Slides enable the record row and show their count. With none the row is disabled and
        // shows its empty-state text, which also stops onClick from opening the record list.
        if (mslides.size() > 0) {
            recordNumText.setText("" + mslides.size());
            recordRelative.setEnabled(true);
            recordNumberRelative.setVisibility(View.VISIBLE);
            noRecordText.setVisibility(View.GONE);
        } else {
            recordRelative.setEnabled(false);
            recordNumberRelative.setVisibility(View.GONE);
            noRecordText.setVisibility(View.VISIBLE);
        }
        // isLocked alone decides whether the conference-file row is enabled and shows its count
        // area.
        if (meeting.isLocked()) {
            confFileRelative.setEnabled(true);
            confFileNumRelative.setVisibility(View.VISIBLE);
            noConfFileText.setVisibility(View.GONE);
        } else {
            confFileRelative.setEnabled(false);
            confFileNumRelative.setVisibility(View.GONE);
            noConfFileText.setVisibility(View.VISIBLE);
        }
        // 是否自动录制
        if (meeting.isStarted()) {
            automaticRecordingText.setText(getString(R.string.str_yes));
        } else {
            automaticRecordingText.setText(getString(R.string.str_no));
        }
    }

    @Override
    public void onBackPressed() {
        returnResult();
        super.onBackPressed();
    }

    /**
     * 返回intent结果
     */
    private void returnResult() {
        // The result carries meeting.getTitle() under the key "meetingId", together with
        // RESULT_MEETING_CHANGED.
        Intent intent = new Intent();
        intent.putExtra("meetingId", meeting.getTitle());
        setResult(RESULT_MEETING_CHANGED, intent);
        finish();
    }

    /**
     * Host means getDialOut() equals the logged-in user's id. It needs app, which onCreate sets
     * before any caller runs.
     */
    private boolean isHost() {
        return meeting.getDialOut().equals((app.getUserInfo().getUserId()));
    }

    private void cancelMeetingRequest() {
        // Cancels on the server by title. Success removes the local calendar reminder and shows
        // the server's msg, or a default text when msg is empty or "null", then closes with a
        // result. A false flag shows a failure toast and stays on the screen. A JSON error is only
        // printed.
        MeetingApi.cancelMeeting(meeting.getTitle(), new ApiCallbacks.ApiCallback() {


            @Override
            public void onSuccess(Object response) {
                Log.d("cancelMeeting response", response.toString());
                JSONObject responseJSONObject = (JSONObject) response;
                try {
                    Boolean bSuccess = responseJSONObject.getBoolean("success");
                    if (bSuccess) {
                        removeCalendarEvent();
                        String msg = responseJSONObject.getString("msg");
                        if (msg.isEmpty() || msg.equalsIgnoreCase(null) || msg.equalsIgnoreCase("null")) {
                            AppHelper.showToast(ConferenceDetailActivity.this, getResources().getString(R.string.str_cancel_meeting_success));
                        } else {
                            AppHelper.showToast(ConferenceDetailActivity.this, msg);
                        }
                        returnResult();
                    } else {
                        AppHelper.showToast(ConferenceDetailActivity.this, getResources().getString(R.string.str_cancel_meeting_fail));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String error) {
                // A failed request shows a generic request-error toast and leaves the screen
                // unchanged.
                AppHelper.showToast(ConferenceDetailActivity.this, getResources().getString(R.string.str_error_request));
            }
        });
    }

    /**
     * Only the OK button sends the cancel request. Cancel just closes the dialog.
     */
    private void confirmCancel() {
        new AlertDialog.Builder(this).setTitle(getString(R.string.str_remind_cancel_meeting))
                .setMessage(getString(R.string.str_remind_sure_cancel_meeting))
                .setPositiveButton(getString(R.string.str_OK), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelMeetingRequest();
                    }
                }).setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    private void notifyAdapters() {
        attenderAdapter.notifyDataSetChanged();
        offlineRoomAdapter.notifyDataSetChanged();
    }

    /**
     * 注册广播
     */
    private void registerReceiver() {
        // Listens on the in-app local broadcast bus for three login actions. loginAddNumberAction
        // matches neither branch of onBroadcast, so it only dismisses the loading dialog.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    onBroadcast(intent);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.loginFailureAction);
        filter.addAction(BroadcastActions.loginSuccessAction);
        filter.addAction(BroadcastActions.loginAddNumberAction);
        localBroadcastManager.registerReceiver(receiver, filter);
    }

    /**
     * Passes the meeting topic as the extracted code together with the whole conference object.
     */
    private void openVideo() {
        Intent intent = new Intent(this, VideoActivity.class);
        intent.putExtra(MyMeetingFragment.EXTRA_EXTRACTED_CODE, meetingId);
        intent.putExtra(VideoActivity.EXTRA_CONFERENCE_BEAN, meeting);
        startActivity(intent);
    }

    /**
     * The popup fills the screen and takes focus. Any touch that reaches its root view dismisses
     * it, and returning false lets the touch continue to be handled normally.
     */
    private void showSharePopup() {
        View view = getLayoutInflater().inflate(R.layout.popup_share_vertical, null, false);
        sharePopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        bindInviteButtons(view);
        sharePopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        sharePopup.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismissPopup(sharePopup);
                return false;
            }
        });
    }

    /**
     * Marks the meeting read on the server by title. The response is only logged and a failure is
     * ignored.
     */
    private void markMeetingRead() {
        MeetingApi.readMeeting(meeting.getTitle(), new ApiCallbacks.ApiCallback() {


            @Override
            public void onSuccess(Object response) {
                Log.d("apiReadMeeting response", response.toString());
            }

            @Override
            public void onFailure(String error) {
            }
        });
    }

    /**
     * Asks for both read and write calendar permission. The reminder screen opens only in the
     * granted callback.
     */
    private void requestCalendarPermission() {
        PermissionActivity.requestPermissions(this,
                getResources().getString(R.string.str_permission_calendar),
                new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
                new PermissionActivity.PermissionCallback2() {

                    @Override
                    public void onGranted(String... permission) {
                        startRemind(meeting);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Built on every click, including clicks that don't share. When the default portal URL
        // differs from newportalserver, the topic goes into api_share_test; otherwise it goes into
        // api_share.
        String mShareDetail;
        if (!MyApplication.getInstance().getDefaultPortalUrl().equals(getString(R.string.newportalserver))) {
            mShareDetail = String.format(getString(R.string.api_share_test), meeting.getMeetingTopic());
        } else {
            mShareDetail = String.format(getString(R.string.api_share), meeting.getMeetingTopic());
        }
        switch (v.getId()) {
            case R.id.calendar_linear:
                requestCalendarPermission();
                break;
            case R.id.back_button:
                returnResult();
                break;
            case R.id.edit_text:
                // Mode 0 opens the editor for this meeting and expects the edited conference back
                // under REQUEST_EDIT_MEETING. Reschedule below uses mode 1 and expects no result.
                Intent editIntent = new Intent(this, NewMeetingActivity.class);
                editIntent.putExtra(NewMeetingActivity.MEETING_MODEL_EXTRA, 0);
                editIntent.putExtra(KEY_MEETING, meeting);
                editIntent.putExtra(NewMeetingActivity.BACK_TEXT_EXTRA,
                        getResources().getString(R.string.str_meetingdetail));
                startActivityForResult(editIntent, REQUEST_EDIT_MEETING);
                break;
            case R.id.share_text:
                showSharePopup();
                break;
            case R.id.invite_mes_img:
            case R.id.invite_mes_text:
                ShareUtils.shareDetailBySms(this, meeting.getCreateTime(), app.getUserInfo().getEmail(), mShareDetail);
                dismissPopup(sharePopup);
                break;
            case R.id.invite_weichar_img:
            case R.id.invite_weichar_text:
                ShareUtils.shareConferenceToWeChat(this, meeting.isNotify(), mShareDetail, meeting.getOrganizer(), meeting.getPassword(), meeting.getCreateTime(), meeting.getParticipantCount());
                dismissPopup(sharePopup);
                break;
            case R.id.invite_ema_img:
            case R.id.invite_ema_text:
                ShareUtils.shareConferenceByEmail(this, mShareDetail, app.getUserInfo().getEmail(), meeting);
                dismissPopup(sharePopup);
                break;
            case R.id.invite_link_img:
            case R.id.invite_link_text:
                ShareUtils.copyToClipboard(this, mShareDetail);
                dismissPopup(sharePopup);
                break;
            case R.id.join_meeting_button:
                // The join value is the phone number when it is set, non-empty and not "null".
                // Otherwise the email is used. connectMeeting passes this value on as the display
                // name.
                String callbackPin = "";
                if (app.getUserInfo().getPhoneNumber() != null
                        && !app.getUserInfo().getPhoneNumber().isEmpty()
                        && !app.getUserInfo().getPhoneNumber().equals("null")) {
                    callbackPin = MyApplication.getInstance().getUserInfo().getPhoneNumber();
                } else {
                    callbackPin = MyApplication.getInstance().getUserInfo().getEmail();
                }
                // An active call blocks joining with a warning toast before the floating-window
                // check runs.
                if (app.inCall) {
                    AppHelper.showToast(this, getResources().getString(R.string.str_call_warning));
                } else {
                    // While the floating call window is up, tapping join on the same number
                    // reopens that call. A different meeting asks first, and continuing ends the
                    // current call before requesting camera and audio permission.
                    if (FloatWindowHelper.getInstance().isShowing()) {
                        if (MyApplication.getInstance().getSessionKey().equals(meeting.getOrganizer())) {
                            FloatWindowHelper.getInstance().returnToCall();
                        } else {
                            showMeetingAlreadyDialog(meeting, callbackPin);
                        }
                    } else {
                        joinMeeting(meeting, callbackPin);
                    }
                }
                break;
            case R.id.meeting_control_button:
                // Same predicate as the PIN mask: a non-host on a visible, editable meeting must
                // enter the PIN before meeting control opens.
                if (!isHost() && meeting.isVisible() && meeting.isEditable()) {
                    verifyPinThenControl(meeting);
                } else
                    startMeetingControl(meeting);
                break;
            case R.id.record_relative:
                Intent recordListIntent = new Intent(this, RecordVideoListActivity.class);
                // Opens the recording list with the meeting's slides and the conference bean.
                recordListIntent.putExtra(RecordVideoListActivity.RECORD_LIST_EXTRA, meeting.getSlides());
                recordListIntent.putExtra(BroadcastActions.extraConferenceBean, meeting);
                startActivity(recordListIntent);
                break;
            case R.id.conf_file_relative:
                Intent videoIntent = new Intent(this, MeetingVideoFileActivity.class);
                // Opens the video file screen with the first slide as the record bean and the
                // query type "whole".
                videoIntent.putExtra(MeetingVideoFileActivity.EXTRA_RECORD_VIDEO_BEAN,
                        (Serializable) meeting.getSlides().get(0));
                videoIntent.putExtra(MeetingVideoFileActivity.EXTRA_QUERY_TYPE,
                        "whole");
                startActivity(videoIntent);
                break;
            case R.id.reschedule_meeting_button:
                Intent intent = new Intent(this, NewMeetingActivity.class);
                intent.putExtra(NewMeetingActivity.MEETING_MODEL_EXTRA, 1);
                intent.putExtra(KEY_MEETING, meeting);
                intent.putExtra(NewMeetingActivity.BACK_TEXT_EXTRA,
                        getResources().getString(R.string.str_meetingdetail));
                startActivity(intent);
                break;
            case R.id.cancel_meeting_button:
                confirmCancel();
                break;
            case R.id.accessory_relative:
                Intent accessoryIntent = new Intent(this, FileListActivity.class);
                accessoryIntent.putExtra(FileListActivity.EXTRA_FILE_LIST, meeting.getMembers()
                );
                startActivity(accessoryIntent);
                break;
            case R.id.agenda_group:
                // Opens the full agenda only when the last laid-out line is ellipsized, meaning
                // the text is cut off. A fully visible agenda ignores the tap.
                if (agendaText != null && agendaText.getLineCount() > 0 && agendaText.getLayout().getEllipsisCount(agendaText.getLineCount() - 1) > 0) {
                    Intent intentAgendaDetail = new Intent(this, AgendaDetailActivity.class);
                    intentAgendaDetail.putExtra(AgendaDetailActivity.agendaContentKey, agenda);
                    startActivity(intentAgendaDetail);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the status bar style is set before the window content is
        // created.
        AppHelper.setTranslucentStatusBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conference_detail);
        app = MyApplication.getInstance();
        // The static instance points at the most recently created detail screen. onDestroy
        // clears it.
        instance = this;
        // Order matters: initViews reads meeting and backTitle from initData, and refreshView
        // needs every view and adapter that initViews binds.
        initData();
        initViews();
        registerReceiver();
        refreshView();
        markMeetingRead();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver and cancels the timer so no broadcast or tick reaches the views
        // after destruction. The instance is cleared only if it still points here, so a newer
        // detail screen is not cleared by an older one's teardown.
        unregisterReceiver();
        timer.cancel();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void unregisterReceiver() {
        // The null check covers teardown before registerReceiver has run.
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(receiver);
        }
    }

    /**
     * Acts only when a reminder is stored for the title, meaning the remind time is not -1. The
     * calendar event is deleted only for a non-zero id, and the stored reminder record is always
     * removed in that case.
     */
    private void removeCalendarEvent() {
        CalendarHelper calendarHelper = new CalendarHelper(this);
        calendarHelper.loadReminder(meeting.getTitle());
        long calendarEventId = calendarHelper.getEventId();
        if (calendarHelper.getRemindTime() != -1) {
            if (calendarEventId != 0) {
                calendarHelper.deleteEvent(calendarEventId);
            }
            calendarHelper.deleteReminder(meeting.getTitle());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.calendar_linear:
                requestCalendarPermission();
                break;
            case R.id.duration_text:
                copyToClipboard(durationText);
                break;
            case R.id.guestpin_text:
                copyToClipboard(guestPinText);
                break;
            case R.id.meeting_title_text:
                copyToClipboard(meetingTitleText);
                break;
            case R.id.pin_text:
                copyToClipboard(pinText);
                break;
            case R.id.start_time_text:
                copyToClipboard(startTimeText);
                break;
            case R.id.vmr_number_text:
                copyToClipboard(vmrNumberText);
                break;
            default:
                break;
        }

        return false;
    }

    protected void onBroadcast(Intent intent) {
        // Runs for all three actions, ending the loading dialog that joinMeeting opened even when
        // the action needs nothing else.
        DialogUtils.dismissDialog(loadingDialog);
        if (intent != null) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(BroadcastActions.loginSuccessAction)) {

                // Stores the meeting number as the session key. The join button compares against this
                // value to decide between returning to the call and asking to leave it.
                saveRoomId(meeting.getOrganizer());
                openVideo();

            } else if (action.equalsIgnoreCase(BroadcastActions.loginFailureAction)) {
                Bundle extras = intent.getExtras();
                int errcode = extras.getInt("ERRORCODE");

                // Codes 63004 and 63003 return without a toast. Every other failure code is shown
                // through showErrorToast.
                if (errcode == 63004 || errcode == 63003) {
                    return;
                }
                showErrorToast(errcode);
            }
        }
    }

    /**
     * An empty display name stops with a toast. A vmr containing "@" must be a valid email. A vmr
     * without "@" must be non-empty and then gets the default domain appended, so "1234" becomes
     * "1234" followed by getDefaultDomain(). The SDK receives the arguments in the order vmr, pin,
     * displayName.
     */
    public void connectToMeeting(String displayName, String vmr, String pin) {
        if (AppHelper.isNullOrEmpty(displayName)) {
            AppHelper.showToast(ConferenceDetailActivity.this,
                    getResources().getString(R.string.err_emptydisplayname));
        } else { // 检测vmr号格式
            if (vmr.contains("@")) {
                if (!AppHelper.isEmail(vmr)) {
                    AppHelper.showToast(Global.getContext(),
                            Global.getContext().getResources()
                                    .getString(R.string.err_badvmrformat));
                    return;
                }
            } else if (AppHelper.isNullOrEmpty(vmr)) {
                AppHelper.showToast(Global.getContext(), Global.getContext().getResources()
                        .getString(R.string.err_emptyvmr));
                return;
            }
            CCIWebRTCSdk pCCIWebRTCSdk = MyApplication.getInstance().getSdk();
            if (!vmr.contains("@"))
                vmr = vmr.concat(app.getDefaultDomain());
            Log.d("meetinginfo", "vmrmeetingdetial" + vmr + "displaynamemeetingdetail" + displayName);
            pCCIWebRTCSdk.connect(vmr, pin, displayName);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A reminder result only redraws the calendar button, since the reminder is read back from
        // CalendarHelper by title.
        if (requestCode == REQUEST_REMIND
                && resultCode == RemindActivity.REQUEST_CODE) {
            data.getExtras();
            refreshCalendarButton(meeting);
        }
        // An edit result replaces meeting with the returned conference and renders the screen
        // again, which also restarts the countdown when its capacity is above -1.
        if (requestCode == REQUEST_EDIT_MEETING
                && resultCode == NewMeetingActivity.EDIT_MEETING_RESULT_CODE) {
            meeting = (Conference) data.getExtras().get(NewMeetingActivity.EDIT_MEETING_DATA_EXTRA);
            refreshView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Calls MeetingApi.addRequestTags each time the screen stops, before the default onStop.
        MeetingApi.addRequestTags();
        super.onStop();
    }
}
