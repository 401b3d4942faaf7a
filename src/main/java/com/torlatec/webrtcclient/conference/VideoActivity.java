/*
 * Runs the in-call screen of a video conference built on CCIWebRTCSdk. It binds the SDK's video
 * and presentation output to views, toggles the local microphone, camera, speaker and self view,
 * and opens popups for the member list, per-member rights, screen layouts, invitations, recording
 * and call statistics. Intents carry the starting mute and mode flags in through readIntentExtras
 * and back out through returnConferenceResult under the same keys, so a call can pass through the
 * floating window and come back with the same state. A one-second Timer drives TimerHandler, which
 * advances the clock, polls call statistics and every fifth second re-queries the recording state.
 * SDK events arrive as local broadcasts and the headset plug as a system broadcast, and
 * handleBroadcast handles both on the main thread. onCreate binds the SDK before reading extras,
 * because readIntentExtras pushes the mute flags straight into it, and onDestroy either keeps the
 * call alive for the floating window or tears it down.
 */
package com.torlatec.webrtcclient.conference;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlatec.webrtcclient.commonutils.LogUtils;
import com.pelmenix.webrtcsdk.CCIWebRTCSdk;
import com.pelmenix.webrtcsdk.CallStat;
import com.pelmenix.webrtcsdk.ConnectionStatsCallBack;
import com.pelmenix.webrtcsdk.EnumUtils;
import com.pelmenix.webrtcsdk.Participant;
import com.loopj.android.http.AsyncHttpClient;
import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.PermissionActivity;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks.ApiCallback;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.commonutils.DialogUtils;
import com.torlatec.webrtcclient.commonutils.FloatWindowPermission;
import com.torlatec.webrtcclient.contact.ChooseFromContactActivity;
import com.torlatec.webrtcclient.contact.Contact;
import com.torlatec.webrtcclient.login.UserLoginActivity;
import com.torlatec.webrtcclient.ui.ClearEditText;
import com.torlatec.webrtcclient.ui.ToggleButton;
import com.torlatec.webrtcclient.ui.ToggleButton.OnToggleChangedListener;
import com.torlatec.webrtcclient.ui.ZoomLayout;
import com.umeng.analytics.MobclickAgent;
import com.yydcdut.sdlv.Menu;
import com.yydcdut.sdlv.MenuItem;
import com.yydcdut.sdlv.SlideAndDragListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the ZoomLayout listener: initViews registers it with videoZoomLayout, which then
 * calls onZoom with pinch scale and pivot and onPageSwitch on a page swipe.
 */
public class VideoActivity extends CCIBaseActivity implements OnClickListener, ZoomLayout.ZoomListener {

    /**
     * Runs on the main looper, because the handler is created while the activity is constructed on
     * the main thread. The Timer thread's ticks therefore become UI-safe work here, and the views
     * can be touched directly.
     */
    private class TimerHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only message 1 is ever sent, once per second by startTimer; any other value falls to
            // the empty default.
            switch (msg.what) {
                case 1:
                    if (timerText != null) {
                        // The counter holds whole seconds. Formatting it as a time of day turns it
                        // into an elapsed clock, e.g. 3725 s → 3,725,000 ms → 01:02:05. A count of
                        // a day or more wraps, so 90000 s shows 01:00:00.
                        long duration = conferenceDuration * 1000L;
                        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                        // GMT keeps the device's zone offset out of the elapsed value; with a
                        // local zone of UTC+8, 0 s would show 08:00:00 instead of 00:00:00.
                        formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
                        String dateStr = formatter.format(duration);
                        timerText.setText(dateStr);
                    }

                    // Every fifth tick (0, 5, 10 …) the recording indicators are resynced from the
                    // server, but only once the conference has a usable title.
                    if (conferenceDuration % 5 == 0) {
                        if (!AppHelper.isInvalidString(conference.getTitle())) {
                            refreshRecordStatus(conference.getTitle());
                        }
                    }
                    // Each tick starts one background stats request. The callback always stores
                    // the sample, but its numbers reach the screen only while the statistics popup
                    // is showing.
                    startCallStatsPolling();
                    // Incremented after use, so the first tick shows 00:00:00 and also passes the
                    // 0 % 5 check.
                    conferenceDuration++;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no call
     * screen exists.
     */
    private static VideoActivity instance = null;

    /**
     * Intent extra key for the Conference object. The same key is read in readIntentExtras and
     * written when handing the conference to the chatroom and to the floating window.
     */
    public static String EXTRA_CONFERENCE_BEAN = "CONFERENCEBEAN";
    /**
     * Shared Animation instances loaded once in initViews. Every show or hide replaces the
     * listener and clears it in onAnimationEnd, so an animation never keeps a listener left over
     * from an earlier run.
     */
    private Animation slideInRightToLeft;
    private Animation slideOutLeftToRight;
    private Animation enterLeftToRight;
    private Animation exitLeftToRight;
    private Animation enterRightToLeft;
    private Animation exitRightToLeft;
    /**
     * Shows the elapsed call time that TimerHandler writes every second.
     */
    private TextView timerText;
    /**
     * toolbarLayout, titleLayout, sidebarLayout and sidebarLiftLayout are the four overlays that
     * toggleControls slides in and hideControlsDelayed slides out.
     */
    private ViewGroup toolbarLayout;
    private ViewGroup titleLayout;
    /**
     * Page indicator holding leftDot and rightDot; visible only while a presentation or a shared
     * picture gives the screen a second page.
     */
    private ViewGroup indicatorLayout;
    private ViewGroup sidebarLayout;
    /**
     * Shows the chat toast entries held in messages through chatAdapter.
     */
    private ListView newMsgList;
    private ImageView returnImage;
    private ImageView inviteMesImage;
    private ImageView inviteLinkImage;
    private ImageView inviteWeCharImage;
    private ImageView inviteEmailImage;
    /**
     * Hosts the video surface and receives taps and pinch gestures, which come back to this
     * activity as onZoom and onPageSwitch.
     */
    private ZoomLayout videoZoomLayout;
    private TextView overrideLayoutText;
    private TextView callTerminalText;
    /**
     * Layout chooser popup; its four images are bound by bindScreenModeViews and highlighted from
     * the layout mode stored in the application.
     */
    private PopupWindow screenModePopup;
    private ImageView screenMode2Image;
    private ImageView screenMode3Image;
    private ImageView screenMode4Image;
    private ImageView screenMode1Image;
    /**
     * Account input of the add-by-account popup; call_button passes its trimmed text to
     * callParticipants, which splits it on ';'.
     */
    private ClearEditText addAccountEdit;
    /**
     * The four toggles of the per-member rights popup. Their listeners re-fetch the member by
     * selectedUuid before every SDK call.
     */
    private ToggleButton rxPresentationToggle;
    private ToggleButton muteToggle;
    private ToggleButton spotlightToggle;
    private ToggleButton hostToggle;
    private TextView isPresentingText;
    private TextView meetingRoleText;
    private TextView attendTimeText;
    private TextView disconnectText;
    /**
     * uuid of the member whose rights popup is open. Every lookup through findParticipant compares
     * against this value, ignoring case.
     */
    private String selectedUuid;
    private ViewGroup disconnectLayout;
    private TextView participantUriText;

    /**
     * Code substituted into the share URL format in onClick; filled from the intent extra or from
     * the conference queries.
     */
    private String extractedCode = "";
    private TextView membersCountText;

    /**
     * Spinner shown during an audio/video switch; dismissed when the SDK's success or failure
     * broadcast arrives, and in onDestroy.
     */
    private Dialog loadingDialog;
    private RelativeLayout bgLayout;
    private ImageView audioImage;
    private TextView audioNoticeText;
    private ImageView selfViewImage;
    private ImageView leftDot;
    private ImageView rightDot;
    /**
     * Unread marker on the chat button; showChatDot shows it while the chatroom is closed, and
     * openChatroom hides it.
     */
    private ImageView msgDotImage;
    private TextView lockText;
    private TextView muteAllText;
    private TextView callButton;
    private ImageView lockImage;
    private ImageView muteAllImage;
    private TextView endMeetingText;
    private ImageView mcVideoImage;
    /**
     * Set only while the member popup is open. hidePopupWindow nulls it on dismissal, so
     * updateParticipantAdapter and updateParticipantItems skip all list work afterwards.
     */
    private SlideAndDragListView participantsList;
    private ImageView recordAnimImage;
    private ImageView addContactImage;

    private TextView recordText;

    private TextView inviteMesText;
    private TextView inviteWeCharText;
    private TextView inviteEmailText;
    private TextView inviteLinkText;

    /**
     * The application object holding the SDK, the login state, the chair flag and the layout mode;
     * assigned in onCreate before any other member uses it.
     */
    private MyApplication app;

    /**
     * Screen on/off receiver, registered in onCreate and unregistered in onDestroy.
     */
    private ScreenStatusReceiver screenStateReceiver;
    private TextView audioText;
    private TextView speakerText;

    private TextView micText;

    private TextView videoText;

    private TextView selfViewText;
    /**
     * These views, down to the codec texts, belong to the statistics popup. bindDataViews assigns
     * them each time it opens, and the stats callback writes them only while it is showing.
     */
    private TextView sendAudioPackets;

    private TextView sendVideoPackets;

    private TextView receiveAudioPackets;

    private TextView receiveVideoPackets;

    private TextView lostSendAudioPackets;

    private TextView lostSendVideoPackets;

    private TextView lostReceiveAudioPackets;

    private TextView lostReceiveVideoPackets;

    private TextView sendAudioLossRate;

    private TextView sendVideoLossRate;

    private TextView receiveAudioLossRate;

    private TextView receiveVideoLossRate;

    private TextView curSendAudioLossRate;

    private TextView curSendVideoLossRate;

    private TextView curReceiveAudioLossRate;

    private TextView curReceiveVideoLossRate;

    private TextView sendAudioBandwidth;

    private TextView sendVideoBandwidth;

    private TextView receiveAudioBandwidth;

    private TextView receiveVideoBandwidth;

    private TextView sendVideoResolutionText;
    private TextView receiveVideoResolutionText;
    private TextView sendAudioCodecText;
    private TextView sendVideoCodecText;
    private TextView receiveAudioCodecText;
    private TextView receiveVideoCodecText;

    /**
     * Bottom bar device buttons. Their icons are redrawn from the muteVideo, muteMic, speakerOff,
     * headsetOn and selfViewHidden flags by the update…Icon methods.
     */
    private ImageView videoImage;

    private ImageView micImage;

    private ImageView switchCameraImage;

    private ImageView speakerImage;

    private ImageView meetingShareImage;

    /**
     * Invite entry in the title bar. Every branch of updateMoreMenuVisibility and both conference
     * queries set it GONE.
     */
    private RelativeLayout meetingShareLayout;

    /**
     * Prompt offering a switch to audio only. The stats callback shows it when received video loss
     * reaches 3% and hides it below that.
     */
    private RelativeLayout switchAudioLayout;

    private GridLayout dataGrid;

    /**
     * Statistics panel that bindShareViews draws into shareBitmap. It is assigned by
     * bindDataViews, so it is null until the data popup has opened once.
     */
    private RelativeLayout dataLayout;

    private ImageView thumbnailImage;
    /**
     * Snapshot of dataLayout used by the share popup. compressBitmap always works on a copy, so
     * this bitmap stays usable across several share clicks.
     */
    private Bitmap shareBitmap;
    private TextView recordingText;
    /**
     * Frame animation taken from recordAnimImage's drawable while recording; stopped when the
     * server reports that recording has ended.
     */
    private AnimationDrawable recordAnimation;
    private RelativeLayout meetingCallLayout;

    /**
     * Chair-only tool block in the member popup; null until that popup has been bound.
     */
    private LinearLayout mcLayout;
    /**
     * recordIcon, ringIcon and recordText mirror the server's recording flag in
     * refreshRecordStatus.
     */
    private ImageView recordIcon;
    private ImageView ringIcon;
    private RelativeLayout recordLayout;
    private ViewGroup sidebarLiftLayout;
    /**
     * Blinking marker shown while the conference is being recorded.
     */
    private ImageView recordingImage;
    /**
     * Marker shown while any member is in the waiting room; set in refreshParticipants.
     */
    private ImageView dotView;
    /**
     * Pending hide of the overlays, kept so that a new hideControlsDelayed call can cancel the
     * earlier one.
     */
    private Runnable hideRunnable;
    /**
     * Pending clear of the chat toasts, kept so that each new message restarts the five-second
     * countdown.
     */
    private Runnable clearMessagesRunnable;
    private Animation slideInBottomToTop;
    private Animation slideInTopToBottom;
    private Animation slideOutTopToBottom;
    private Animation slideOutBottomToTop;
    private Animation slideInLeftToRight;
    private Animation slideOutRightToLeft;

    /**
     * The same receiver object is registered twice, locally for SDK actions and with the system
     * for the headset plug, so it is removed from both.
     */
    private void unregisterReceivers() {
        this.localBroadcastManager.unregisterReceiver(this.receiver);
        unregisterReceiver(this.receiver);
    }

    /**
     * Counterpart of registerScreenReceiver.
     */
    private void unregisterScreenReceiver() {
        unregisterReceiver(this.screenStateReceiver);
    }

    /**
     * 弹出登录框
     */
    private void showLoginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getString(R.string.app_name));
        String t1 = this.getString(R.string.str_go_login);
        builder.setMessage(this.getString(R.string.str_login_first));
        // Going to login first leaves the call through exitWithFloatCheck, so the call moves to
        // the floating window when overlay permission exists. The login screen is opened in either
        // case.
        builder.setPositiveButton(t1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitWithFloatCheck();
                startLoginActivity();
            }
        });
        builder.setNegativeButton(this.getString(R.string.str_click_mistake), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        builder.create().show();
    }

    private void startLoginActivity() {
        Intent intent = new Intent(this, UserLoginActivity.class);
        // Extra telling the login screen that it was opened from the call screen.
        intent.putExtra("isVideoActivity", true);
        startActivity(intent);
    }

    /**
     * Chooses by the recording flag last read from the server in refreshRecordStatus, not by the
     * state of the button.
     */
    private void toggleRecording() {
        if (this.recording) {
            stopRecording();
        } else {
            startRecording();
        }
    }

    /**
     * Asks the server to start recording the conference named by its title. The status is
     * re-queried at once whatever the reply, then the reply decides between a toast and a dialog.
     */
    private void startRecording() {
        RecordApi.requestRecordStart(this.conference.getTitle(), new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d("apiStartRecord", response.toString());
                refreshRecordStatus(conference.getTitle());
                try {
                    // The response is re-parsed from its string form, so any object whose toString
                    // is JSON text works here.
                    JSONObject jsonObj = new JSONObject(response.toString());
                    boolean successFlag = jsonObj.getBoolean("success");
                    if (successFlag) {
                        String strMsg = jsonObj.getString("msg");
                        AppHelper.showToast(getApplicationContext(), strMsg);
                    } else {
                        int msgCode = jsonObj.getInt("code");
                        switch (msgCode) {
                            // Server code 509 opens a dialog that offers to call the hotline, 510
                            // shows a fixed permission message, and any other code shows the
                            // server's own msg.
                            case 509:
                                showRecordMemoryError();
                                break;
                            case 510:
                                String strMsgError = getResources().getString(R.string.str_record_permission_error);
                                AppHelper.showToast(getApplicationContext(), strMsgError);
                                break;
                            default:
                                String msgPerm = jsonObj.getString("msg");
                                AppHelper.showToast(getApplicationContext(), msgPerm);
                        }
                    }
                } catch (JSONException e1) {
                    // JSON errors are only logged; the status refresh above has already been
                    // started.
                    e1.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                // Transport failures show the error text handed over by the API layer.
                AppHelper.showToast(getApplicationContext(), errorMsg);
                Log.d("callStartRecord  onFailure ", errorMsg);
            }
        });
    }

    /**
     * The negative button dials the hotline number from resources through AppHelper.callPhone; the
     * positive button only closes the dialog.
     */
    private void showRecordMemoryError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(this.getResources().getString(R.string.str_record_memory_error));
        String t1 = this.getResources().getString(R.string.str_forget_it);
        builder.setPositiveButton(t1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        String t2 = this.getResources().getString(R.string.str_dial);
        builder.setNegativeButton(t2, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String hotlineNumber = getResources().getString(R.string.str_customer_hotline_number);
                AppHelper.callPhone(hotlineNumber, getApplicationContext());
            }
        });
        builder.create().show();
    }

    /**
     * Asks the server to stop recording and re-queries the status when it answers. Failures change
     * nothing on screen; the five-second refresh keeps the indicator in step.
     */
    private void stopRecording() {
        RecordApi.requestRecordEnd(this.conference.getTitle(), new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d("apiEndRecord", response.toString());
                refreshRecordStatus(conference.getTitle());
                try {
                    JSONObject jsonObj = new JSONObject(response.toString());
                    jsonObj.getBoolean("success");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errorMsg) {
            }
        });
    }

    /**
     * Opens the full-screen share sheet for the statistics snapshot. bindShareViews draws
     * dataLayout into shareBitmap, so the statistics popup must have been bound first.
     */
    private void showSharePopup() {
        LayoutInflater inflater = this.getLayoutInflater();

        View contentView = inflater.inflate(R.layout.popup_share_data, null, false);

        this.shareDataPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        bindShareViews(contentView);

        this.shareDataPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.shareDataPopup.showAtLocation(contentView, Gravity.CENTER, 0, 0);

        // Touches that reach the root view rather than a clickable child dismiss the sheet;
        // returning false leaves the event unconsumed.
        contentView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hidePopupWindow(shareDataPopup);
                return false;
            }
        });
    }

    /**
     * Opens the statistics popup. From then on each stats callback fills its views until it is
     * dismissed, for example through close_text.
     */
    private void showVideoDataPopup() {
        this.getWindowManager();

        LayoutInflater inflater = this.getLayoutInflater();

        View contentView = inflater.inflate(R.layout.popup_video_data, null, false);
        this.videoDataPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        bindDataViews(contentView);

        this.videoDataPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.videoDataPopup.showAtLocation(contentView, Gravity.CENTER, 0, 0);
    }

    /**
     * Switches the screen to the audio background at once and shows a spinner until the SDK's
     * audio-mode broadcast arrives. The caller issues the actual switch.
     */
    private void showAudioSwitchDialog() {
        showAudioLayout();
        this.loadingDialog = DialogUtils.showLoadingDialog(this, getResources().getString(R.string.str_audio_switch));
    }

    /**
     * Leaving to the floating window needs overlay permission. Without it the user gets a toast
     * and the permission request and the call stays on this screen; with it the call state goes to
     * the floating window and this screen closes.
     */
    private void exitWithFloatCheck() {
        if (!FloatWindowPermission.hasOverlayPermission(this)) {
            AppHelper.showToast(this, "未开启悬浮窗权限！请手动开启!");
            FloatWindowPermission.requestOverlayPermission(this);
        } else {
            returnConferenceResult();
        }
    }

    /**
     * Packs the current call state under the keys readIntentExtras reads (MUTEMIC, MUTEVIDEO,
     * MUTESPEAKER, MUTESELFVIEW, ISAUDIO, ISSHAREPIC, ConferenceDuration and the conference).
     * Reopening the screen from the floating window can then restore the same mutes, mode and
     * clock.
     */
    private void returnConferenceResult() {
        Intent data = new Intent();
        data.putExtra("ConferenceDuration", this.conferenceDuration);
        data.putExtra("MUTEMIC", this.muteMic);
        data.putExtra("MUTEVIDEO", this.muteVideo);
        data.putExtra("MUTESPEAKER", this.speakerOff);
        data.putExtra("ISHEADSETON", this.headsetOn);
        data.putExtra("MUTESELFVIEW", this.selfViewHidden);
        data.putExtra("ISAUDIO", this.audioOnly);
        data.putExtra("FROM", "PROMVIDEO");
        data.putExtra("ISSHAREPIC", this.sharingPic);
        data.putExtra(EXTRA_CONFERENCE_BEAN, conference);
        FloatWindowHelper.getInstance().show(this, data);

        // Finishing runs onDestroy, which keeps the call connected when FloatWindowHelper reports
        // its window as showing and releases it otherwise.
        finishActivity();
    }

    /**
     * Opens the contact chooser in meeting, multi-select mode with empty preset lists. The result
     * comes back in onActivityResult under requestCodeConference.
     */
    private void openContactPicker() {
        Intent intent = new Intent(this, ChooseFromContactActivity.class);
        intent.putExtra(BroadcastActions.extraIsChoosed, true);
        intent.putExtra(BroadcastActions.extraIsSingleChoosed, false);
        intent.putExtra(BroadcastActions.extraIsMeeting, true);
        intent.putExtra(BroadcastActions.extraAddMemberContact, new ArrayList());
        intent.putExtra(BroadcastActions.extraExistedContact, new ArrayList());
        startActivityForResult(intent, BroadcastActions.requestCodeConference);
    }

    /**
     * Looks the member up again by selectedUuid, so a member who has already left is skipped.
     * After disconnecting, returns from the rights popup to the member list.
     */
    private void disconnectSelectedParticipant() {
        Participant[] fetchParts = this.sdk.getParticipants();
        Participant selectedParticipant = findParticipant(fetchParts, this.selectedUuid);
        if (selectedParticipant != null) {
            this.sdk.disconnectParticipant(selectedParticipant);
            if (this.participantPermissionPopup != null) {
                hidePopupWindow(this.participantPermissionPopup);
                showMemberPopup();
            }
        }
    }

    /**
     * Confirming ends the conference for everyone through the SDK, also tells the meeting server
     * when a real title exists and the user is logged in, and closes the screen without waiting
     * for that reply.
     */
    private void showEndMeetingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getString(R.string.app_name));
        String t1 = this.getString(R.string.str_OK);
        builder.setMessage(this.getString(R.string.str_confirm_endmeeting));
        builder.setPositiveButton(t1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sdk.endConference();

                // The title must be neither invalid nor the literal text "null"; users who are not
                // logged in skip the server call.
                if (!AppHelper.isInvalidString(conference.getTitle()) && !"null".equals(conference.getTitle()) && app.getLoggedIn()) {
                    endConference(conference.getTitle());
                }
                finishActivity();
            }
        });
        builder.setNegativeButton(this.getString(R.string.str_click_mistake), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Chairs are counted only when this user is chair and others are present. Since this user is
     * chair, a count of one means no other chair exists, and the user is offered to appoint one
     * before leaving. Example: four members, one chair → appoint popup; alone in the call →
     * hostCount stays 0 → plain hang-up dialog.
     */
    private void onLeaveRequested() {
        int hostCount = 0;
        if (this.participants != null && this.participants.length > 1 && this.chairInConference) {
            for (Participant p : this.participants) {
                if (p.role.equalsIgnoreCase("chair")) {
                    hostCount++;
                }
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(this.getString(R.string.app_name));
        String t1 = this.getString(R.string.str_OK);
        if (hostCount == 1) {
            showAppointHostPopup();
        } else {
            showHangupDialog();
        }
    }

    /**
     * Offers the sole chair two ways out: pick a new chair from the member list, or leave anyway.
     * Leaving only disconnects this user; the conference keeps running for the others.
     */
    private void showAppointHostPopup() {
        LayoutInflater inflater = this.getLayoutInflater();
        View contentView = inflater.inflate(R.layout.popup_appoint_host, null, false);
        final PopupWindow popup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        TextView hintText = contentView.findViewById(R.id.hint_text);
        TextView toAppointText = contentView.findViewById(R.id.to_appoint_text);
        TextView exitText = contentView.findViewById(R.id.exit_text);
        ImageView closeImage = contentView.findViewById(R.id.close_image);
        String lang = Locale.getDefault().getLanguage();
        final Spanned spanned;
        // For language "zh" the text reads only1, red only2, only3. For every other language red
        // only2 comes first, then only1 and only3.
        if ("zh".equals(lang)) {
            spanned = Html.fromHtml(this.getResources().getString(R.string.str_confirm_endmeeting_only1)
                    + "<font color='#ff001f'>" + this.getResources().getString(R.string.str_confirm_endmeeting_only2) + "</font>"
                    + this.getResources().getString(R.string.str_confirm_endmeeting_only3));
            hintText.setText(spanned);
        } else {
            spanned = Html.fromHtml("<font color='#ff001f'>" + this.getResources().getString(R.string.str_confirm_endmeeting_only2) + "</font>"
                    + this.getResources().getString(R.string.str_confirm_endmeeting_only1)
                    + this.getResources().getString(R.string.str_confirm_endmeeting_only3));
            hintText.setText(spanned);
        }
        toAppointText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The member list leads to each member's rights popup, where the host toggle can
                // make that member chair.
                showMemberPopup();
                hidePopupWindow(popup);
            }
        });
        exitText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves without ending the conference for the others.
                sdk.disconnect();
                finishActivity();
            }
        });
        closeImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hidePopupWindow(popup);
            }
        });
        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popup.showAtLocation(contentView, Gravity.CENTER, 0, 0);
        contentView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hidePopupWindow(popup);
                return false;
            }
        });
    }

    /**
     * Plain leave confirmation: disconnects only this user and closes the screen.
     */
    private void showHangupDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getString(R.string.app_name));
        String t1 = this.getString(R.string.str_OK);
        builder.setMessage(this.getString(R.string.str_confirm_hangupmeeting));
        builder.setPositiveButton(t1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sdk.disconnect();
                finishActivity();
            }
        });
        builder.setNegativeButton(this.getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Reads the lock state from the SDK, flips it, and labels the button with the action the next
     * tap will perform, matching refreshLockState.
     */
    private void toggleMeetingLock() {
        if (this.sdk.isLocked()) {
            this.sdk.unlockConference();
            this.lockText.setText(R.string.str_mc_locking);
            this.lockImage.setImageResource(R.drawable.lock_normal);
        } else {
            this.sdk.lockConference();
            this.lockText.setText(R.string.str_mc_unlocking);
            this.lockImage.setImageResource(R.drawable.lock_down);
        }
    }

    /**
     * Same pattern for muting all guests: the SDK's current state decides which call is made, and
     * the label and icon switch to the opposite action.
     */
    private void toggleMuteAllGuests() {
        if (this.sdk.isAllGuestMuted()) {
            this.sdk.unmuteAllGuest();
            this.muteAllText.setText(R.string.str_all_guest_mute);
            this.muteAllImage.setImageResource(R.drawable.silent_normal);
        } else {
            this.sdk.muteAllGuest();
            this.muteAllText.setText(R.string.str_all_guest_unmute);
            this.muteAllImage.setImageResource(R.drawable.silent_down);
        }
    }

    /**
     * Local device states. applyInitialMuteStates and showVideoLayout reapply them to the SDK, the
     * update…Icon methods draw them, and returnConferenceResult writes them back into the intent.
     */
    private boolean muteVideo = false;
    private boolean selfViewHidden = false;
    /**
     * Never assigned after initialization in this file, so every muteSelfSpeaker call passes
     * false.
     */
    private boolean selfSpeakerMuted = false;
    private boolean muteMic = false;

    /**
     * True while this user's picture is the presentation. It decides whether the presentation page
     * stays up when remote data video ends, and whether onDestroy stops the sharing.
     */
    private boolean sharingPic = false;

    /**
     * Top-anchored full-screen menu, pushed down by the y value that
     * AppHelper.getNavigationBarSize returns.
     */
    private void showMeetingControlPopup() {
        LayoutInflater inflater = this.getLayoutInflater();
        View contentView = inflater.inflate(R.layout.menu_meetingcontrol_video, null, false);

        this.meetingControlPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        bindMeetingControlViews(contentView);

        Point point = AppHelper.getNavigationBarSize(this);
        this.meetingControlPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.meetingControlPopup.showAtLocation(contentView, Gravity.TOP, 0, point.y);

        contentView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hidePopupWindow(meetingControlPopup);
                return false;
            }
        });
    }

    /**
     * Bottom-anchored invite sheet; onClick handles its four entries and closes the sheet after
     * each share.
     */
    private void showAddAttendersPopup() {
        LayoutInflater inflater = this.getLayoutInflater();

        View contentView = inflater.inflate(R.layout.menu_add_attenders_video, null, false);
        this.addAttendersPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        bindInviteViews(contentView);

        this.addAttendersPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.addAttendersPopup.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);

        contentView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hidePopupWindow(addAttendersPopup);
                return false;
            }
        });
    }

    /**
     * Top-anchored input popup for dialing accounts by hand; offered instead of the contact picker
     * when the user is not logged in.
     */
    private void showAddByAccountPopup() {
        LayoutInflater inflater = this.getLayoutInflater();

        View contentView = inflater.inflate(R.layout.menu_add_attendersbyaccount_video, null, false);
        this.addByAccountPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        bindAddAccountViews(contentView);

        this.addByAccountPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.addByAccountPopup.showAtLocation(contentView, Gravity.TOP, 0, 0);

        contentView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hidePopupWindow(addByAccountPopup);
                return false;
            }
        });
    }

    /**
     * Redraws the lock control from the SDK state without changing anything; the label names the
     * action the next tap performs.
     */
    private void refreshLockState() {
        if (this.sdk.isLocked()) {
            this.lockText.setText(R.string.str_mc_unlocking);
            this.lockImage.setImageResource(R.drawable.lock_down);
        } else {
            this.lockText.setText(R.string.str_mc_locking);
            this.lockImage.setImageResource(R.drawable.lock_normal);
        }
    }

    /**
     * Builds a fresh member list each time it opens. bindMemberControlViews assigns
     * participantsList, setupParticipantMenu needs that list, and refreshParticipants then creates
     * the adapter because hidePopupWindow nulled the old one. Unlike the other popups, this one is
     * not focusable.
     */
    private void showMemberPopup() {
        getWindowManager().getDefaultDisplay().getWidth();
        LayoutInflater inflater = this.getLayoutInflater();
        View contentView = inflater.inflate(R.layout.popup_member_video, null, false);
        contentView.findViewById(R.id.member_popup_relative);

        this.memberPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        // Semi-transparent backdrop given as a signed ARGB int; the screen mode menu uses the same
        // value.
        ColorDrawable dw = new ColorDrawable(-1342177280);
        this.memberPopup.setBackgroundDrawable(dw);
        bindMemberControlViews(contentView);
        this.memberPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.memberPopup.showAtLocation(contentView, Gravity.RIGHT, 0, 0);
        setupParticipantMenu();
        refreshParticipants();
        contentView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hidePopupWindow(memberPopup);
                return false;
            }
        });
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of its current size. The view must be laid out,
     * because Bitmap.createBitmap throws on a zero width or height.
     */
    private Bitmap captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Linear search returning the first member whose uuid string equals selectedUuid ignoring
     * case, or null when none matches, e.g. after that member has left.
     */
    private Participant findParticipant(Participant[] participants, String uuid) {
        Participant selectedParticipant = null;
        for (Participant part : participants) {
            if (part.uuid.toString().equalsIgnoreCase(this.selectedUuid)) {
                selectedParticipant = part;
                break;
            }
        }
        return selectedParticipant;
    }

    public static VideoActivity getInstance() {
        return instance;
    }

    /**
     * Turns a picked image URI into a file path. From KitKat on, document URIs are resolved per
     * provider: an external storage id like "primary:DCIM/a.jpg" becomes the external storage root
     * plus "/DCIM/a.jpg", a download id is appended to the public downloads URI and queried, and a
     * media id like "image:42" queries the image table for _id 42. Other content URIs query _data
     * directly, file URIs return their path, and anything else, including non-primary storage,
     * yields null.
     */
    @TargetApi(19)
    public static String getFilePath(Context context, Uri uri) {
        boolean isKitKat;
        isKitKat = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
        if (isKitKat && DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");
                String type = split[0];
                if ("primary".equalsIgnoreCase(type)) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (isDownloadsDocument(uri)) {
                String id = DocumentsContract.getDocumentId(uri);
                // Long.valueOf throws NumberFormatException when the download id is not numeric.
                Uri u = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id).longValue());
                return queryDataColumn(context, u, null, null);
            } else if (isMediaDocument(uri)) {
                Uri deleteUri = null;
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");
                String type = split[0];
                if ("image".equals(type)) {
                    deleteUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    deleteUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    deleteUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                // The id after the colon becomes the selection argument. For a type other than
                // image, video or audio, the table URI stays null.
                return queryDataColumn(context, deleteUri, "_id=?", new String[]{split[1]});
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // URIs matching isGooglePhotosUri return their last path segment without any query.
            return isGooglePhotosUri(uri) ? uri.getLastPathSegment() : queryDataColumn(context, uri, null, null);

        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * Reads the _data column of the first matching row. Returns null for a null cursor or no rows,
     * and the finally block closes the cursor on every path, including the early return and
     * exceptions.
     */
    public static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String result = null;
        Cursor cursor = null;
        String column = "_data";
        String[] projection = new String[]{column};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndexOrThrow(column);
                    result = cursor.getString(column_index);
                } else {
                    return null;
                }
            }
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Finds this device's own entry by comparing the SDK's uuid, and strips a leading "sip:", e.g.
     * "sip:1001@host" → "1001@host". Returns an empty string when the own entry is missing.
     */
    private String findSelfDisplayName(Participant[] participants) {
        String selfDisplayName = "";
        for (Participant part : participants) {
            if (app.getSdk().getUUID().equals(part.uuid)) {
                selfDisplayName = part.displayName;
                if (selfDisplayName.startsWith("sip:")) {
                    selfDisplayName = selfDisplayName.substring(4);
                }
                return selfDisplayName;
            }
        }
        return selfDisplayName;
    }

    private void bindParticipantViews(View contentView, Participant selectedParticipant) {
        // Wires the rights popup for one member. selectedUuid is set first because every toggle
        // listener and refreshMemberDetail locate the member through it. The listeners re-fetch
        // the member from the SDK on each toggle, so they act on current data rather than on the
        // object passed in.
        this.selectedUuid = selectedParticipant.uuid.toString();

        participantUriText = contentView.findViewById(R.id.particpant_uri_text);

        this.disconnectText = contentView.findViewById(R.id.participant_disconnbtn_text);
        this.disconnectText.setOnClickListener(this);
        this.disconnectLayout = contentView.findViewById(R.id.disconnect_layout);

        this.rxPresentationToggle = contentView.findViewById(R.id.rxPresentationCheckbox);
        this.rxPresentationToggle.setOnToggleChanged(new OnToggleChangedListener() {
            @Override
            public void onToggle(boolean on) {
                Participant[] fetchParts = sdk.getParticipants();
                Participant selectedParticipant = findParticipant(fetchParts, selectedUuid);
                if (selectedParticipant != null) {
                    if (on) {
                        sdk.allowRxPresentationParticipant(selectedParticipant);
                    } else {
                        sdk.denyRxPresentationParticipant(selectedParticipant);
                    }
                }
            }
        });

        this.hostToggle = contentView.findViewById(R.id.hostCheckbox);
        // Refuses to remove the last chair. When the SDK reports exactly one chair and the toggle
        // turns off, a toast explains and the toggle is switched back on instead of demoting
        // anyone. Example: chairs {A}, turning A off → A stays chair; chairs {A, B}, turning B off
        // → B becomes guest.
        this.hostToggle.setOnToggleChanged(new OnToggleChangedListener() {
            @Override
            public void onToggle(boolean on) {
                int hostCount = 0;
                Participant[] fetchParts = sdk.getParticipants();
                if (participants.length > 0) {
                    for (Participant p : fetchParts) {
                        if (p.role.equalsIgnoreCase("chair")) {
                            hostCount++;
                        }
                    }
                }
                Participant selectedParticipant = findParticipant(fetchParts, selectedUuid);
                if (selectedParticipant != null) {
                    if (hostCount == 1 && !on) {
                        AppHelper.showToast(getApplicationContext(), getResources().getString(R.string.str_confirm_only_host));
                        if (hostToggle != null) {
                            hostToggle.setToggleOn();
                        }
                    } else if (on) {
                        sdk.setParticipantRole(selectedParticipant, "chair");
                    } else {
                        sdk.setParticipantRole(selectedParticipant, "guest");
                    }
                }
            }
        });

        this.muteToggle = contentView.findViewById(R.id.muteCheckbox);
        this.muteToggle.setOnToggleChanged(new OnToggleChangedListener() {
            @Override
            public void onToggle(boolean on) {
                Participant[] fetchParts = sdk.getParticipants();
                Participant selectedParticipant = findParticipant(fetchParts, selectedUuid);
                if (selectedParticipant != null) {
                    if (on) {
                        sdk.muteParticipant(selectedParticipant);
                    } else {
                        sdk.unmuteParticipant(selectedParticipant);
                    }
                }
            }
        });

        this.spotlightToggle = contentView.findViewById(R.id.spotlightCheckbox);
        // The toggle state is passed straight through as the spotlight flag.
        this.spotlightToggle.setOnToggleChanged(new OnToggleChangedListener() {
            @Override
            public void onToggle(boolean on) {
                Participant[] fetchParts = sdk.getParticipants();
                Participant selectedParticipant = findParticipant(fetchParts, selectedUuid);
                if (selectedParticipant != null) {
                    sdk.setParticipantSpotlight(selectedParticipant, on);
                }
            }
        });

        this.isPresentingText = contentView.findViewById(R.id.isPresenting_text);
        this.meetingRoleText = contentView.findViewById(R.id.meetingrole_text);
        this.attendTimeText = contentView.findViewById(R.id.attendtime_text);

        ImageView imageView = contentView.findViewById(R.id.member_return_image);
        imageView.setOnClickListener(this);
        TextView textView = contentView.findViewById(R.id.member_return_text);
        textView.setOnClickListener(this);

        // Fills the controls from the member's current state; it must run after every view above
        // has been assigned.
        refreshMemberDetail();
    }

    /**
     * Dismisses only a popup that is showing, so a null or already closed popup is ignored.
     */
    private void hidePopupWindow(PopupWindow pupupWindow) {
        Log.i("hidePopWindow", "hidePopWindow");
        if (pupupWindow != null && pupupWindow.isShowing()) {
            pupupWindow.dismiss();
            // Dropping the list and adapter together with the member popup stops later refreshes
            // from touching views of a dismissed window; showMemberPopup rebuilds both.
            if (pupupWindow.equals(this.memberPopup)) {
                this.participantsList = null;
                this.participantAdapter = null;
                LogUtils.logDebug("mParticipants adapter", String.valueOf(this.participantAdapter));
            }
        }
    }

    /**
     * Full-screen rights popup for one member, opened by a tap in the member list, which closes
     * the list at the same time.
     */
    private void showMemberPermissionPopup(Participant selectedParticipant) {
        LayoutInflater inflater = this.getLayoutInflater();
        View contentView = inflater.inflate(R.layout.popup_member_permission, null, false);

        this.participantPermissionPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        bindParticipantViews(contentView, selectedParticipant);

        this.participantPermissionPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.participantPermissionPopup.showAtLocation(contentView, Gravity.RIGHT, 0, 0);
        contentView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hidePopupWindow(participantPermissionPopup);
                return false;
            }
        });

    }

    // Keeps at most the two newest chat messages in the toast list
    private void addMessage(ChatMessage message) {
        if (message != null) {
            // Shares its lock with the clear in clearMessagesDelayed.
            synchronized (this.messages) {
                // Dropping index 0 removes the oldest entry: with [a, b], a new c gives [b, c].
                if (this.messages.size() == 2) {
                    this.messages.remove(0);
                }
                this.messages.add(message);
            }
            // Showing restarts the toast animation and the five-second clear.
            showChatMessages();
        }
    }

    /**
     * Local broadcasts carry the SDK events; the same receiver also gets the system headset
     * broadcast.
     */
    private LocalBroadcastManager localBroadcastManager = null;
    private BroadcastReceiver receiver = null;

    /**
     * Shared SDK instance taken from the application in onCreate; all call control goes through
     * it.
     */
    private CCIWebRTCSdk sdk = null;

    /**
     * GL surface the SDK renders video into; set as the SDK's video view in initViews and detached
     * in onDestroy.
     */
    private GLSurfaceView videoSurfaceView = null;
    private boolean audioOnly = false;
    /**
     * True while a wired headset is plugged in. It is read from AudioManager at start and then
     * kept current by the headset broadcast; while true, the speaker button does nothing.
     */
    private boolean headsetOn = false;
    /**
     * Main-thread handler for delayed overlay hiding, chat clearing and deferred popup swaps.
     */
    private Handler handler = new Handler();
    private Handler timerHandler = new TimerHandler();
    /**
     * Elapsed call seconds, restored from the ConferenceDuration extra so the clock continues
     * after a stay in the floating window.
     */
    private int conferenceDuration = 0;
    /**
     * Chat toast entries shown by newMsgList: at most two, emptied five seconds after the last new
     * message.
     */
    private ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();

    private ChatToastAdapter chatAdapter = null;
    private ImageView presentationImage = null;

    private PopupWindow meetingControlPopup = null;
    private PopupWindow memberPopup = null;
    private PopupWindow addAttendersPopup = null;

    private PopupWindow participantPermissionPopup = null;
    private PopupWindow addByAccountPopup = null;
    private PopupWindow videoDataPopup = null;
    private PopupWindow shareDataPopup = null;
    /**
     * Latest array from sdk.getParticipants. List positions in the member popup index into it, so
     * it is refreshed together with participantList.
     */
    private Participant[] participants = null;
    /**
     * The list object bound to the adapter. refreshParticipants refills it in place, so the
     * adapter keeps seeing the same instance.
     */
    private ArrayList<Participant> participantList = new ArrayList<>();

    private ParticipantListAdapter participantAdapter = null;

    /**
     * Replaced by the intent's Conference in readIntentExtras; the server queries fill in its
     * title and sharing fields.
     */
    private Conference conference = new Conference();
    private boolean floatWindowMode = false;

    /**
     * Time of the last participant refresh in milliseconds; only used to log the gap between
     * refreshes.
     */
    private double lastRefreshTime = 0D;
    /**
     * Cached copy of the app's chair flag, refreshed in updateMoreMenuVisibility. It guards the
     * chair-only controls and sets the adapter's chair mode.
     */
    private boolean chairInConference = false;
    /**
     * Rolling history of stats samples, capped at 61 entries by the stats callback. Average loss
     * compares two entries of it, and bandwidth compares the two newest.
     */
    private ArrayList<CallStat> callStats = new ArrayList();
    /**
     * Average loss texts over the stats window. They are kept between callbacks, because an
     * interval with no packet change leaves them unchanged, and are shown in the cur… loss views.
     */
    private String avgSendAudioLoss = "0.0%";
    private String avgSendVideoLoss = "0.0%";
    private String avgReceiveAudioLoss = "0.0%";
    private String avgReceiveVideoLoss = "0.0%";
    private String cachedPath = "";
    /**
     * JPEG of the statistics snapshot, written when the snapshot is taken; the file-based share
     * entries send it.
     */
    private File shareFile = null;
    /**
     * Last recording state reported by the server; toggleRecording reads it to choose between
     * start and stop.
     */
    private boolean recording = false;
    /**
     * File name in the cache directory that showSharePic shows as the shared picture.
     */
    private String sharePicFileName = "ccipic.jpg";

    /**
     * Copies the launch state from the intent and pushes the mute flags into the SDK at once
     * through applyInitialMuteStates, so sdk must already be set. Missing keys fall back to false,
     * 0 or an empty code, and with no extras at all nothing changes. Runs again from onNewIntent.
     */
    private void readIntentExtras() {
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            this.muteVideo = extras.getBoolean("MUTEVIDEO", false);
            this.muteMic = extras.getBoolean("MUTEMIC", false);
            this.speakerOff = extras.getBoolean("MUTESPEAKER", false);
            this.selfViewHidden = extras.getBoolean("MUTESELFVIEW", false);
            this.audioOnly = extras.getBoolean("ISAUDIO", false);
            this.floatWindowMode = extras.getBoolean("ISFLOATWINDOW", false);
            this.extractedCode = extras.getString(MyMeetingFragment.EXTRA_EXTRACTED_CODE, "");
            // The conference extra must be present, since its fields are read right after.
            this.conference = ((Conference) extras.get(EXTRA_CONFERENCE_BEAN));
            this.sharingPic = extras.getBoolean("ISSHAREPIC", false);
            if ((this.conference.getMeetingTopic() != null) && (this.conference.getMeetingTopic().isEmpty())) {
                this.extractedCode = this.conference.getMeetingTopic();
            }
            this.conferenceDuration = extras.getInt("ConferenceDuration", 0);
            applyInitialMuteStates();
        }
    }

    /**
     * Each invite type has an image and a text that share one handler in onClick.
     */
    private void bindInviteViews(View view) {
        this.inviteMesImage = view.findViewById(R.id.invite_mes_img);
        this.inviteMesImage.setOnClickListener(this);
        this.inviteMesText = view.findViewById(R.id.invite_mes_text);
        this.inviteMesText.setOnClickListener(this);
        this.inviteWeCharImage = view.findViewById(R.id.invite_weichar_img);
        this.inviteWeCharImage.setOnClickListener(this);
        this.inviteWeCharText = view.findViewById(R.id.invite_weichar_text);
        this.inviteWeCharText.setOnClickListener(this);
        this.inviteEmailImage = view.findViewById(R.id.invite_ema_img);
        this.inviteEmailImage.setOnClickListener(this);
        this.inviteEmailText = view.findViewById(R.id.invite_ema_text);
        this.inviteEmailText.setOnClickListener(this);
        this.inviteLinkImage = view.findViewById(R.id.invite_link_img);
        this.inviteLinkImage.setOnClickListener(this);
        this.inviteLinkText = view.findViewById(R.id.invite_link_text);
        this.inviteLinkText.setOnClickListener(this);
    }

    /**
     * Queries the server's meeting status and redraws every recording indicator from its
     * data.record flag, also storing that flag in recording for toggleRecording. A reply with
     * success false changes nothing, failures are ignored, and the next five-second tick tries
     * again.
     */
    private void refreshRecordStatus(String meetingUno) {
        MeetingApi.queryMeetStatusById(meetingUno, new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d("apiQueryMeetStatusById request", response.toString());
                // Unlike the record calls, this reply is cast directly, so the API layer must
                // deliver a JSONObject here.
                JSONObject jsonObj = (JSONObject) response;
                try {
                    boolean success = jsonObj.getBoolean("success");
                    if (!success) return;
                    JSONObject dataObj = jsonObj.getJSONObject("data");
                    recording = dataObj.getBoolean("record");
                    int imageValue = recording ? 1 : -1;
                    // The state array holds the same state value, positive while recording and
                    // negated otherwise, so the icon's state list picks the matching drawable.
                    recordIcon.setImageState(new int[]{16842912 * imageValue}, true);
                    if (recording) {
                        ringIcon.setImageResource(R.drawable.shape_ring_red);
                        recordText.setText(getString(R.string.str_StopRecord));
                        recordText.setTextColor(getResources().getColor(R.color.cci_ff4824));
                    } else {
                        ringIcon.setImageResource(R.drawable.shape_ring_white);
                        recordText.setText(getString(R.string.record));
                        recordText.setTextColor(getResources().getColor(R.color.cciwhite));
                    }
                    // An animation already running is left alone, so the five-second refresh does
                    // not restart it.
                    if (recording) {
                        if (recordAnimImage != null) {
                            recordAnimImage.setImageResource(R.drawable.record_animal);
                            recordAnimation = (AnimationDrawable) recordAnimImage.getDrawable();
                            if (!recordAnimation.isRunning()) {
                                recordAnimation.start();
                            }
                        }
                        if (recordText != null) {
                            recordText.setText(getString(R.string.str_meeting_recording));
                        }
                        if (recordingText != null) {
                            recordingText.setVisibility(View.VISIBLE);
                        }
                        if (recordingImage != null) {
                            recordingImage.setVisibility(View.VISIBLE);
                            startBlinkAnimation(recordingImage);
                        }
                    } else {
                        if (recordAnimImage != null) {
                            recordAnimImage.setImageResource(R.drawable.record_nor);
                            if (recordAnimation != null && recordAnimation.isRunning()) {
                                recordAnimation.stop();
                            }
                        }
                        if (recordText != null) {
                            recordText.setText(getString(R.string.record));
                        }
                        if (recordingText != null) {
                            recordingText.setVisibility(View.GONE);
                        }
                        if (recordingImage != null) {
                            recordingImage.setVisibility(View.GONE);
                            stopBlinkAnimation(recordingImage);
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errorMsg) {
            }
        });
    }

    /**
     * Authority of the platform's external storage documents provider.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * Authority checked in getFilePath; content URIs from it return their last path segment.
     */
    public static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    /**
     * Applies the stored speaker, camera and microphone flags to the SDK, places the self view
     * with fixed values, then hides it if requested. Called from readIntentExtras and again in
     * initViews once the video view is attached.
     */
    private void applyInitialMuteStates() {
        this.sdk.muteSelfSpeaker(this.selfSpeakerMuted);
        this.sdk.muteSelfVideo(this.muteVideo);
        this.sdk.muteSelfMicPhone(this.muteMic);
        this.sdk.moveSelfView(72, 72, 25, 25);
        this.sdk.closeSelfView(this.selfViewHidden);
    }

    /**
     * The contact button is shown only to logged-in users; others type accounts into the field.
     */
    private void bindAddAccountViews(View view) {
        this.addAccountEdit = ((ClearEditText) view.findViewById(R.id.add_account_edit));
        this.addContactImage = ((ImageView) view.findViewById(R.id.add_contact_img));
        this.addContactImage.setOnClickListener(this);
        if (app.getLoggedIn()) {
            addContactImage.setVisibility(View.VISIBLE);
        } else {
            addContactImage.setVisibility(View.GONE);
        }
        this.callButton = ((TextView) view.findViewById(R.id.call_button));
        this.callButton.setOnClickListener(this);
    }

    /**
     * Speaker preference from the MUTESPEAKER extra. The speaker button toggles it, and unplugging
     * a headset sets the speakerphone from it.
     */
    private boolean speakerOff = false;

    /**
     * First page of the two-page view: the video, or in audio mode the audio background. The dot
     * images are the mirror of those in showPresentationPage.
     */
    private void showVideoPage() {
        if (!this.audioOnly) {
            bgLayout.setVisibility(View.GONE);
            presentationImage.setVisibility(View.GONE);
            videoSurfaceView.setVisibility(View.VISIBLE);
        } else {
            presentationImage.setVisibility(View.GONE);
            bgLayout.setVisibility(View.VISIBLE);
            videoSurfaceView.setVisibility(View.GONE);
            showAudioLayout();
        }
        setSurfaceZOrder();

        this.indicatorLayout.setVisibility(View.VISIBLE);
        this.leftDot.setImageResource(R.drawable.dot_white);
        this.rightDot.setImageResource(R.drawable.dot_blue);
    }

    /**
     * Binds the layout, invite-terminal, end and lock entries of the meeting-control menu, and
     * shows the lock label for the current state.
     */
    private void bindMeetingControlViews(View contentView) {
        this.overrideLayoutText = ((TextView) contentView.findViewById(R.id.mc_overridelayout_text));
        this.overrideLayoutText.setOnClickListener(this);
        this.callTerminalText = ((TextView) contentView.findViewById(R.id.call_terminal_text));
        this.callTerminalText.setOnClickListener(this);
        this.endMeetingText = ((TextView) contentView.findViewById(R.id.mc_end_text));
        this.endMeetingText.setOnClickListener(this);

        this.lockText = ((TextView) contentView.findViewById(R.id.mc_lock_text));
        this.lockText.setOnClickListener(this);
        refreshLockState();
    }

    /**
     * Both modes show the same thing: only the presentation image, with the audio background and
     * the video hidden.
     */
    private void showPresentationPage() {
        if (this.audioOnly) {
            presentationImage.setVisibility(View.VISIBLE);
            bgLayout.setVisibility(View.GONE);
            videoSurfaceView.setVisibility(View.GONE);
        } else {
            presentationImage.setVisibility(View.VISIBLE);
            bgLayout.setVisibility(View.GONE);
            videoSurfaceView.setVisibility(View.GONE);
        }
        setSurfaceZOrder();

        this.indicatorLayout.setVisibility(View.VISIBLE);
        this.leftDot.setImageResource(R.drawable.dot_blue);
        this.rightDot.setImageResource(R.drawable.dot_white);
    }


    /**
     * Binds the member popup's chair tools. The mute-all label reflects the SDK state and is
     * removed entirely for non-chairs, while the whole tool block follows the app's chair flag.
     */
    private void bindMemberControlViews(View contentView) {
        this.mcLayout = ((LinearLayout) contentView.findViewById(R.id.mc_linear));
        if (this.app.isChairInConference()) {
            this.mcLayout.setVisibility(View.VISIBLE);
        } else {
            this.mcLayout.setVisibility(View.GONE);
        }
        this.participantsList = ((SlideAndDragListView) contentView.findViewById(R.id.meetingcontrol_participants_list));

        this.muteAllImage = ((ImageView) contentView.findViewById(R.id.mc_mute_image));
        this.muteAllImage.setOnClickListener(this);
        this.muteAllText = ((TextView) contentView.findViewById(R.id.mc_mute_text));
        this.muteAllText.setOnClickListener(this);
        if (this.sdk.isAllGuestMuted()) {
            this.muteAllText.setText(R.string.str_all_guest_unmute);
            this.muteAllImage.setImageResource(R.drawable.silent_down);
        } else {
            this.muteAllText.setText(R.string.str_all_guest_mute);
            this.muteAllImage.setImageResource(R.drawable.silent_normal);
        }
        if (!this.chairInConference) {
            this.muteAllText.setEnabled(false);
            this.muteAllText.setVisibility(View.GONE);
        }

        ImageView imageView = contentView.findViewById(R.id.mc_splitscreen_image);
        imageView.setOnClickListener(this);

        ImageView hangupImage = contentView.findViewById(R.id.mc_hangup_image);
        hangupImage.setOnClickListener(this);

        // Rerun here because mcLayout has just been bound, and the chair entries depend on it.
        updateMoreMenuVisibility();

        this.lockText = ((TextView) contentView.findViewById(R.id.mc_lock_text));
        this.lockText.setOnClickListener(this);
        this.lockImage = ((ImageView) contentView.findViewById(R.id.mc_lock_image));
        this.lockImage.setOnClickListener(this);
        refreshLockState();
    }


    /**
     * Keeps the GL surface out of the top layer so overlays and popups draw above it; called after
     * every visibility change of the surface. Failures are only logged.
     */
    private void setSurfaceZOrder() {
        try {
            videoSurfaceView.setZOrderOnTop(false);
            videoSurfaceView.setZOrderMediaOverlay(true);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Starts a picture share when none runs, otherwise stops the current one.
     */
    private void toggleSharePic(View rel) {
        if (!this.sharingPic) {
            chooseSharePic();
        } else {
            stopSharePic();
        }
    }

    /**
     * Leaves the presentation: hides the dots and the image and returns to the audio background or
     * to the video, the latter also reapplying the device flags.
     */
    private void resetPresentationLayout() {
        this.indicatorLayout.setVisibility(View.INVISIBLE);
        this.presentationImage.setVisibility(View.GONE);
        if (this.audioOnly) {
            showAudioLayout();
        } else {
            showVideoLayout();
        }
    }

    /**
     * Passes the negation of the flag as read before it flips, then redraws the icon from the new
     * flag.
     */
    private void toggleSpeaker(View v) {
        setSpeakerphone(!speakerOff);
        speakerOff = !speakerOff;
        updateSpeakerIcon(v);
    }

    /**
     * One receiver handles both sources: SDK actions through LocalBroadcastManager, and the
     * headset plug through a normal registration, since LocalBroadcastManager only delivers
     * in-process broadcasts.
     */
    private void registerBroadcastReceivers() {
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    handleBroadcast(intent);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        IntentFilter headfilter = new IntentFilter();
        headfilter.addAction("android.intent.action.HEADSET_PLUG");
        filter.addAction(BroadcastActions.conferenceDisconnectAction);
        filter.addAction(BroadcastActions.loginFailureAction);
        filter.addAction(BroadcastActions.conferenceContactTitleLayoutAction);
        filter.addAction(BroadcastActions.videoDisconnectAction);

        filter.addAction(BroadcastActions.msgReceivedAction);

        filter.addAction(BroadcastActions.dataVideoBeginAction);
        filter.addAction(BroadcastActions.dataVideoEndAction);

        filter.addAction(BroadcastActions.postDataVideoSuccessAction);
        filter.addAction(BroadcastActions.postDataVideoFailureAction);

        filter.addAction(BroadcastActions.participantsChangeAction);
        filter.addAction(BroadcastActions.participantsSyncAction);
        filter.addAction(BroadcastActions.participantChangeAction);
        filter.addAction(BroadcastActions.audioOnlyChangedSuccessAction);
        filter.addAction(BroadcastActions.audioOnlyChangedFailureAction);
        filter.addAction(BroadcastActions.conferenceUpdateAction);

        filter.addAction(BroadcastActions.networkDisconnectAction);

        this.localBroadcastManager.registerReceiver(this.receiver, filter);

        registerReceiver(this.receiver, headfilter);
    }

    /**
     * A plugged headset wins over the speaker flag and shows the disabled icon; otherwise the icon
     * and label follow speakerOff.
     */
    private void updateSpeakerIcon(View v) {
        ImageView imageView = (ImageView) v;
        if (headsetOn) {
            this.speakerText.setText(getResources().getString(R.string.str_speakeron));
            imageView.setImageResource(R.drawable.tabble_syin_no);
        } else if (this.speakerOff) {
            this.speakerText.setText(getResources().getString(R.string.str_speakeroff));
            imageView.setImageResource(R.drawable.tabble_syin_close);
        } else {
            this.speakerText.setText(getResources().getString(R.string.str_speakeron));
            imageView.setImageResource(R.drawable.tabble_syin);
        }
    }

    /**
     * Listens for screen on and off; ScreenStatusReceiver handles the broadcasts.
     */
    private void registerScreenReceiver() {
        this.screenStateReceiver = new ScreenStatusReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.SCREEN_OFF");
        registerReceiver(this.screenStateReceiver, filter);
    }

    /**
     * The flag flips only when the SDK accepts the change; the icon is redrawn either way, so it
     * always matches the flag.
     */
    private void toggleMic(View v) {
        if (this.sdk.muteSelfMicPhone(!this.muteMic)) {
            this.muteMic = !this.muteMic;
        }
        updateMicIcon(v);
    }

    /**
     * Audio-only mode: camera, self view and camera switch get their disabled icons and stop
     * taking taps.
     */
    private void disableDeviceButtons() {
        this.selfViewImage.setImageResource(R.drawable.tabble_bd_no);
        this.videoImage.setImageResource(R.drawable.tabble_sxt_no);
        this.switchCameraImage.setImageResource(R.drawable.tabble_qh_no);
        this.selfViewImage.setEnabled(false);
        this.videoImage.setEnabled(false);
        this.switchCameraImage.setEnabled(false);
    }

    /**
     * Unlike mic and camera, the flag flips without checking any SDK result.
     */
    private void toggleSelfView(View v) {
        this.sdk.closeSelfView(!this.selfViewHidden);
        this.selfViewHidden = !this.selfViewHidden;
        updateSelfViewIcon(v);
    }

    /**
     * Back to video: showVideoLayout redraws the camera and self view icons from the flags, then
     * the buttons take taps again.
     */
    private void enableDeviceButtons() {
        showVideoLayout();
        this.switchCameraImage.setImageResource(R.drawable.tabble_qh);
        this.selfViewImage.setEnabled(true);
        this.videoImage.setEnabled(true);
        this.switchCameraImage.setEnabled(true);
    }

    /**
     * Flips the mode before the SDK confirms it. The success broadcast finishes the switch, and
     * the failure broadcast flips audioOnly back and restores the layout.
     */
    private void toggleAudioMode(View v) {
        this.audioOnly = !this.audioOnly;
        if (this.audioOnly) {
            showAudioSwitchDialog();
        } else {
            audioNoticeText.setVisibility(View.GONE);
            this.loadingDialog = DialogUtils.showLoadingDialog(this, getResources().getString(R.string.str_video_switch));
        }

        this.sdk.switchMediaMode(this.audioOnly);
        updateSwitchAudioText();
    }

    /**
     * Pulls the member array from the SDK, refills participantList in place, notifies the adapter,
     * and updates the count label and the waiting-room marker. Called on create, on every
     * participant broadcast and whenever the member popup opens.
     */
    private void refreshParticipants() {
        double duration = (System.currentTimeMillis() - lastRefreshTime) / 1000;
        Log.i("duration", String.valueOf(duration));
        this.participants = this.sdk.getParticipants();
        ArrayList<Participant> dupList = new ArrayList<Participant>();
        for (Participant part : this.participants) {
            dupList.add(part);
        }
        this.participantList.clear();
        this.participantList.addAll(dupList);

        lastRefreshTime = System.currentTimeMillis();
        Log.i("duration", String.valueOf(duration) + "refreshed");

        updateParticipantAdapter();

        if (this.membersCountText != null) {
            this.membersCountText.setText("(" + this.participants.length + ")");
        }

        // The marker ends visible exactly when some non-null member has serviceType waiting_room:
        // the loop stops at the first such member and otherwise leaves the marker GONE. Example:
        // [active, waiting] → GONE, then VISIBLE.
        if (this.dotView != null) {
            for (Participant dupPart : participants) {
                if (dupPart != null) {
                    if ("waiting_room".equalsIgnoreCase(dupPart.serviceType)) {
                        this.dotView.setVisibility(View.VISIBLE);
                        break;
                    } else {
                        this.dotView.setVisibility(View.GONE);
                    }
                }

            }
        }
    }

    /**
     * The label names the next action: hide while the self view is shown, display while it is
     * hidden.
     */
    private void updateSelfViewIcon(View v) {
        ImageView imageView = (ImageView) v;
        if (!this.selfViewHidden) {
            this.selfViewText.setText(getResources().getString(R.string.str_hide_local_video));
            imageView.setImageResource(R.drawable.tabble_bd);
        } else {
            this.selfViewText.setText(getResources().getString(R.string.str_display_local_video));
            imageView.setImageResource(R.drawable.tabble_bd_open);
        }
    }

    /**
     * Creates the adapter only on the first refresh after the member popup opens, with the chair
     * flag of that moment; later calls only notify it.
     */
    private void updateParticipantAdapter() {
        if (this.participantsList != null) {
            if (this.participantAdapter == null) {
                this.participantAdapter = new ParticipantListAdapter(this, this.participantList, this.chairInConference);
                Log.i("mParticipants.length", String.valueOf(this.participantList.size()) + "+listview new");
                this.participantsList.setAdapter(this.participantAdapter);
            }

            Log.i("mParticipants.length", String.valueOf(this.participantList.size()) + "+listview refreshed");
            this.participantAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same rule as toggleMic, applied to the camera flag.
     */
    private void toggleVideo(View v) {
        if (this.sdk.muteSelfVideo(!this.muteVideo)) {
            this.muteVideo = !this.muteVideo;
        }
        updateVideoIcon(v);
    }

    /**
     * Runs when the SDK reports the picture posted: marks sharing, shows the cached file named by
     * sharePicFileName as the presentation and switches to that page. Also runs from initViews
     * when the call resumes with ISSHAREPIC set.
     */
    private void showSharePic() {
        ImageView sharePicImage = findViewById(R.id.sharepic_image);
        TextView sharePicText = findViewById(R.id.sharepic_text);
        sharePicImage.setImageResource(R.drawable.sharepic_down);
        sharePicText.setText(getResources().getString(R.string.str_share_stop));
        this.sharingPic = true;
        String path = getCacheDir().getAbsolutePath() + "/" + this.sharePicFileName;
        presentationImage.setImageURI(Uri.parse(path));
        showPresentationPage();
    }

    /**
     * The four layout entries share one handler in onClick.
     */
    private void bindScreenModeViews(View view) {
        this.screenMode1Image = view.findViewById(R.id.screenmode1_image);
        this.screenMode1Image.setOnClickListener(this);
        this.screenMode2Image = view.findViewById(R.id.screenmode2_image);
        this.screenMode2Image.setOnClickListener(this);
        this.screenMode3Image = view.findViewById(R.id.screenmode3_image);
        this.screenMode3Image.setOnClickListener(this);
        this.screenMode4Image = view.findViewById(R.id.screenmode4_image);
        this.screenMode4Image.setOnClickListener(this);
    }

    /**
     * The unread dot appears only while ChatroomActivity has no live instance.
     */
    private void showChatDot() {
        Activity currentActivity = ChatroomActivity.getInstance();
        if (currentActivity == null) {
            ImageView view = findViewById(R.id.msg_image);
            this.msgDotImage.setVisibility(View.VISIBLE);
        }
    }

    private void updateMicIcon(View v) {
        ImageView imageView = (ImageView) v;
        if (!this.muteMic) {
            this.micText.setText(getResources().getString(R.string.str_mute));
            imageView.setImageResource(R.drawable.tabble_mk);
        } else {
            this.micText.setText(getResources().getString(R.string.str_unmute));
            imageView.setImageResource(R.drawable.tabble_mk_close);
        }
    }

    /**
     * Full teardown: media first, then the render view, then the call itself.
     */
    private void releaseMeetingResources() {
        this.sdk.disconnectMedia();
        this.sdk.setVideoView(null);
        this.sdk.disconnect();
    }

    private void updateVideoIcon(View v) {
        ImageView imageView = (ImageView) v;
        if (!this.muteVideo) {
            this.videoText.setText(getResources().getString(R.string.str_disable_camera));
            imageView.setImageResource(R.drawable.tabble_sxt);
        } else {
            this.videoText.setText(getResources().getString(R.string.str_enable_camera));
            imageView.setImageResource(R.drawable.tabble_sxt_close);
        }
    }

    /**
     * Single exit point for every path that closes this screen.
     */
    private void finishActivity() {
        finish();
    }

    /**
     * Fades the view from opaque to transparent every 500 ms, repeating without end until
     * stopBlinkAnimation clears it.
     */
    private void startBlinkAnimation(View v) {
        if (v != null) {
            Animation animation = new AlphaAnimation(1, 0);
            animation.setDuration(500);
            animation.setInterpolator(new LinearInterpolator());
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(0);
            v.startAnimation(animation);
        }
    }


    /**
     * Binds the main screen, then connects the SDK. When logged in, the GL surface becomes the
     * video view and media is escalated; in audio mode coming back from the floating window, the
     * audio switch is re-sent after 2 s and the audio layout is shown. The presentation page
     * appears if data video is already running, and a shared picture is restored. Relies on the
     * flags set by readIntentExtras.
     */
    private void initViews() {
        AsyncHttpClient.log.i("initViews", "begin");
        this.sidebarLiftLayout = ((ViewGroup) findViewById(R.id.sidebar_relative_lift));
        this.audioText = ((TextView) findViewById(R.id.audio_text));
        this.speakerText = ((TextView) findViewById(R.id.speaker_text));
        this.micText = ((TextView) findViewById(R.id.mic_text));
        this.videoText = ((TextView) findViewById(R.id.video_text));
        this.selfViewText = ((TextView) findViewById(R.id.selfview_text));
        this.membersCountText = ((TextView) findViewById(R.id.meeting_members_text));
        if (this.membersCountText != null) {
            this.membersCountText.setText("(0)");
        }
        this.dotView = ((ImageView) findViewById(R.id.dot_view));
        this.msgDotImage = ((ImageView) findViewById(R.id.msg_dot_img));
        TextView meetingVMRText = findViewById(R.id.videovmr_text);
        // Shows the application's session key in the title bar.
        meetingVMRText.setText(MyApplication.getInstance().getSessionKey());

        meetingVMRText.setOnClickListener(this);


        this.timerText = ((TextView) findViewById(R.id.video_timer_text));
        RelativeLayout meetingMemberLayout = findViewById(R.id.members_relative);
        // Two member entries share one handler.
        meetingMemberLayout.setOnClickListener(this);
        meetingMemberLayout = findViewById(R.id.meeting_members_relative);
        meetingMemberLayout.setOnClickListener(this);
        this.mcVideoImage = ((ImageView) findViewById(R.id.mc_video_image));
        this.returnImage = ((ImageView) findViewById(R.id.return_image));
        this.returnImage.setOnClickListener(this);
        this.meetingShareLayout = ((RelativeLayout) findViewById(R.id.meeting_share_relative));
        this.meetingShareImage = ((ImageView) findViewById(R.id.meeting_share_image));
        this.meetingShareImage.setOnClickListener(this);
        this.meetingShareLayout.setOnClickListener(this);
        this.indicatorLayout = ((ViewGroup) findViewById(R.id.indictor_layout));

        this.videoZoomLayout = ((ZoomLayout) findViewById(R.id.video_zoomlayout));
        // Makes this activity the zoom and page-switch listener of the layout.
        this.videoZoomLayout.setControlRemoteRender(this);
        this.videoZoomLayout.setOnClickListener(this);

        this.leftDot = ((ImageView) findViewById(R.id.left_image));
        this.rightDot = ((ImageView) findViewById(R.id.right_image));
        this.videoSurfaceView = ((GLSurfaceView) findViewById(R.id.videoSurfaceView));

        this.bgLayout = ((RelativeLayout) findViewById(R.id.bg_relative));
        this.audioNoticeText = ((TextView) findViewById(R.id.audie_notice_text));
        this.presentationImage = ((ImageView) findViewById(R.id.pst_image));
        this.switchAudioLayout = ((RelativeLayout) findViewById(R.id.switch_audio_relative));
        RelativeLayout switchRelativeLayout = findViewById(R.id.switch_relative);
        ImageView switchImage = findViewById(R.id.switch_audio_image);
        switchImage.setOnClickListener(this);
        switchRelativeLayout.setOnClickListener(this);
        this.toolbarLayout = ((ViewGroup) findViewById(R.id.toolbar_layout));
        this.sidebarLayout = ((ViewGroup) findViewById(R.id.sidebar_relative));
        this.titleLayout = ((ViewGroup) findViewById(R.id.title_layout));
        this.newMsgList = ((ListView) findViewById(R.id.newmsg_list));
        // The adapter wraps the same messages list that addMessage and clearMessagesDelayed
        // change.
        this.chatAdapter = new ChatToastAdapter(this, this.messages);
        this.newMsgList.setAdapter(this.chatAdapter);
        ImageView msgImage = findViewById(R.id.msg_image);
        msgImage.setOnClickListener(this);

        this.selfViewImage = ((ImageView) findViewById(R.id.selfview_image));
        // Icons are drawn from flags read before initViews, so they match the restored state.
        updateSelfViewIcon(this.selfViewImage);
        this.selfViewImage.setOnClickListener(this);

        this.videoImage = ((ImageView) findViewById(R.id.video_image));
        this.videoImage.setOnClickListener(this);
        updateVideoIcon(this.videoImage);

        this.micImage = ((ImageView) findViewById(R.id.mic_image));
        this.micImage.setOnClickListener(this);
        updateMicIcon(this.micImage);

        this.speakerImage = ((ImageView) findViewById(R.id.speaker_image));
        this.speakerImage.setOnClickListener(this);
        updateSpeakerIcon(this.speakerImage);

        this.switchCameraImage = ((ImageView) findViewById(R.id.switchcamera_image));
        this.switchCameraImage.setOnClickListener(this);

        ImageView sharePicImage = findViewById(R.id.sharepic_image);
        sharePicImage.setOnClickListener(this);

        ImageView sharePicLayout = findViewById(R.id.close_image);
        sharePicLayout.setOnClickListener(this);


        ImageView msgRelative = findViewById(R.id.msg_image);
        msgRelative.setOnClickListener(this);

        this.audioImage = ((ImageView) findViewById(R.id.audio_image));
        this.audioImage.setOnClickListener(this);

        updateSwitchAudioText();

        RelativeLayout sharePicRelative = findViewById(R.id.sharepic_relative);
        sharePicRelative.setOnClickListener(this);

        RelativeLayout chatRelative = findViewById(R.id.chat_relative);
        chatRelative.setOnClickListener(this);

        this.slideInBottomToTop = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom_to_top);
        this.slideInTopToBottom = AnimationUtils.loadAnimation(this, R.anim.slide_in_top_to_bottom);
        this.slideInLeftToRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_left_to_right);
        this.slideInRightToLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_right_to_left);
        this.slideOutTopToBottom = AnimationUtils.loadAnimation(this, R.anim.slide_out_top_to_bottom);
        this.slideOutBottomToTop = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom_to_top);
        this.slideOutRightToLeft = AnimationUtils.loadAnimation(this, R.anim.slide_out_right_to_left);
        this.slideOutLeftToRight = AnimationUtils.loadAnimation(this, R.anim.slide_out_left_to_right);
        this.enterLeftToRight = AnimationUtils.loadAnimation(this, R.anim.enter_left_to_right);
        this.exitLeftToRight = AnimationUtils.loadAnimation(this, R.anim.exit_left_to_right);
        this.enterRightToLeft = AnimationUtils.loadAnimation(this, R.anim.enter_right_to_left);
        this.exitRightToLeft = AnimationUtils.loadAnimation(this, R.anim.exit_right_to_left);
        if (this.sdk.isLoggedIn()) {
            this.sdk.setVideoView(this.videoSurfaceView);
            if (floatWindowMode && audioOnly) {
                sdk.escalateMedia();
                // The delayed switch re-asserts audio mode 2 s after escalation. The Handler is
                // created on the main thread, so the runnable runs there too.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sdk.switchMediaMode(audioOnly);
                    }
                }, 2 * 1000);
                showAudioLayout();
            } else {
                sdk.escalateMedia();
            }
            this.sdk.setDataRenderView(this.presentationImage);
            applyInitialMuteStates();
        }
        // A presentation already running when the screen opens shows the SDK's last frame, if
        // there is one.
        if (MyApplication.getInstance().isDataVideoRunning()) {
            if (this.sdk.getPresentation() != null) {
                this.presentationImage.setImageBitmap(this.sdk.getPresentation());
            }
            showPresentationPage();
        } else {
            resetPresentationLayout();
        }


        if (sharingPic) {
            showSharePic();
        }

        RelativeLayout meetingShareDataRelative = findViewById(R.id.meeting_data_relative);
        meetingShareDataRelative.setOnClickListener(this);

        meetingCallLayout = findViewById(R.id.meeting_call_relative);
        meetingCallLayout.setOnClickListener(this);

        recordLayout = findViewById(R.id.record_relative);
        recordLayout.setOnClickListener(this);
        recordIcon = findViewById(R.id.iv_record);
        ringIcon = findViewById(R.id.iv_ring);
        this.recordText = findViewById(R.id.record_text);
        this.recordingText = findViewById(R.id.recording_text);
        this.recordingImage = findViewById(R.id.recording_image);

        // Runs after recordLayout and meetingCallLayout are bound, since it touches both without
        // null checks.
        updateMoreMenuVisibility();


    }

    private void stopBlinkAnimation(View v) {
        if (v != null) {
            v.clearAnimation();
        }
    }

    /**
     * Rereads the chair flag from the app and shows or hides the chair-only entries. A chair
     * without a conference title first loads the conference record: through the logged-in query,
     * or through the guest query with the PIN the guest joined with. Also runs every fifth second
     * from the stats callback and on each participant broadcast.
     */
    private void updateMoreMenuVisibility() {
        // The chairInConference value cached here is what the member popup, the adapter and the
        // rights popup read afterwards.
        Log.i("setMoreMenuVisibility", "setMoreMenuVisibility");
        this.chairInConference = this.app.isChairInConference();
        if (!this.chairInConference) {
            if (this.mcLayout != null) {
                this.mcLayout.setVisibility(View.GONE);
            }
            this.mcVideoImage.setVisibility(View.GONE);
            this.meetingCallLayout.setVisibility(View.GONE);
            if (this.meetingShareLayout != null) {
                this.meetingShareLayout.setVisibility(View.GONE);
            }
            this.recordLayout.setVisibility(View.GONE);
        } else {
            if (conference.getTitle().isEmpty()) {
                if (this.app.getLoggedIn()) {
                    loadConferenceInfo();
                } else {
                    loadConferenceInfoWithPassword();
                }
            } else {
                if (this.meetingShareLayout != null) {
                    this.meetingShareLayout.setVisibility(View.GONE);
                }
            }
            this.recordLayout.setVisibility(View.VISIBLE);
            this.mcVideoImage.setVisibility(View.GONE);
            this.meetingCallLayout.setVisibility(View.VISIBLE);
            if (this.mcLayout != null) {
                this.mcLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The organizer must be usable: not null, not the text "null" and accepted by isInvalidString.
     * An address like "1001@host" is cut to "1001" before the query.
     */
    private void loadConferenceInfo() {
        String id = conference.getOrganizer();
        if ((id != null) && (!"null".equals(id)) && (!AppHelper.isInvalidString(id))) {
            if (id.contains("@")) {
                id = id.split("@")[0];
            }
            MeetingApi.queryConference(id, new ApiCallback() {
                @Override
                public void onSuccess(Object response) {
                    try {
                        Log.i("apiGetConferenceUuid", response.toString());
                        JSONObject jsonObj = (JSONObject) response;
                        // Each field is copied only when present: id → title, number → organizer,
                        // guestPin → meetingId, startTime → createTime, duration →
                        // participantCount, extractedCode → meetingTopic. meetingTopic then
                        // becomes extractedCode for the share URL.
                        JSONObject data = jsonObj.getJSONObject("data");
                        if (AppHelper.hasJsonValue(data, "id")) {
                            conference.setTitle(data.getString("id"));
                        }
                        if (AppHelper.hasJsonValue(data, "number")) {
                            conference.setOrganizer(data.getString("number"));
                        }
                        if (AppHelper.hasJsonValue(data, "guestPin")) {
                            conference.setMeetingId(data.getString("guestPin"));
                        }
                        if (AppHelper.hasJsonValue(data, "startTime")) {
                            conference.setCreateTime(data.getLong("startTime"));
                        }
                        if (AppHelper.hasJsonValue(data, "duration")) {
                            conference.setParticipantCount(data.getInt("duration"));
                        }
                        if (AppHelper.hasJsonValue(data, "extractedCode")) {
                            conference.setMeetingTopic(data.getString("extractedCode"));
                        }
                        extractedCode = conference.getMeetingTopic();
                        if (!AppHelper.isInvalidString(extractedCode)) {
                            meetingShareLayout.setVisibility(View.GONE);
                        } else {
                            meetingShareLayout.setVisibility(View.GONE);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }

                // Failures keep the current conference fields; the next visibility update queries
                // again while the title is still empty.
                @Override
                public void onFailure(String msgError) {
                }
            });
        }
    }

    /**
     * Same as loadConferenceInfo, but for guests the PIN they joined with is sent along with the
     * id.
     */
    private void loadConferenceInfoWithPassword() {
        String id = conference.getOrganizer();
        if ((id != null) && (!"null".equals(id)) && (!AppHelper.isInvalidString(id))) {
            if (id.contains("@")) {
                id = id.split("@")[0];
            }
            MeetingApi.getConferenceUuid(id, conference.getPin(), new ApiCallback() {
                @Override
                public void onSuccess(Object response) {
                    try {
                        Log.i("apiGetConferenceUuid", response.toString());
                        JSONObject jsonObj = (JSONObject) response;
                        // The same field mapping as in loadConferenceInfo.
                        JSONObject data = jsonObj.getJSONObject("data");
                        if (AppHelper.hasJsonValue(data, "id")) {
                            conference.setTitle(data.getString("id"));
                        }
                        if (AppHelper.hasJsonValue(data, "number")) {
                            conference.setOrganizer(data.getString("number"));
                        }
                        if (AppHelper.hasJsonValue(data, "guestPin")) {
                            conference.setMeetingId(data.getString("guestPin"));
                        }
                        if (AppHelper.hasJsonValue(data, "startTime")) {
                            conference.setCreateTime(data.getLong("startTime"));
                        }
                        if (AppHelper.hasJsonValue(data, "duration")) {
                            conference.setParticipantCount(data.getInt("duration"));
                        }
                        if (AppHelper.hasJsonValue(data, "extractedCode")) {
                            conference.setMeetingTopic(data.getString("extractedCode"));
                        }
                        extractedCode = conference.getMeetingTopic();
                        if (!AppHelper.isInvalidString(extractedCode)) {
                            meetingShareLayout.setVisibility(View.GONE);
                        } else {
                            meetingShareLayout.setVisibility(View.GONE);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String msgError) {
                }
            });
        }
    }

    /**
     * Defines three swipe menu types for list rows: type 0 with no buttons, type 1 with one red
     * hang-up button using direction -1, and type 2 with no buttons.
     */
    private void setupParticipantMenu() {
        List<Menu> menus = new ArrayList<>(3);
        Menu menuNull = new Menu(false, 0, 0);
        Menu menuDelete = new Menu(false, 1, 0);
        MenuItem menuItemDelete = new MenuItem.Builder()
                .setWidth((int) getResources().getDimension(R.dimen.slv_item_bg_btn2_width))
                .setBackground(new ColorDrawable(getResources().getColor(R.color.ccired)))
                .setText(getString(R.string.str_hangup))
                .setDirection(-1)
                .setTextColor(Color.WHITE)
                .build();
        menuDelete.addItem(menuItemDelete);

        Menu menuOthers = new Menu(false, 2, 0);

        menus.add(menuNull);
        menus.add(menuDelete);
        menus.add(menuOthers);

        this.participantsList.setMenu(menus);
        this.participantsList.setOnMenuItemClickListener(new SlideAndDragListView.OnMenuItemClickListener() {
            @Override
            public int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction) {
                // Positions index participants directly, so the array must still match the list
                // order from the last refresh.
                if (itemPosition != -1) {
                    // Button 0 hangs the member up. Button 1 starts the conference and, when the
                    // conference is locked, also admits this member.
                    switch (buttonPosition) {
                        case 0: {
                            Participant selectedParticipant = participants[itemPosition];
                            sdk.disconnectParticipant(selectedParticipant);
                            break;
                        }
                        case 1:
                            if (sdk.isLocked()) {
                                sdk.startConference();
                                Participant selectedParticipant2 = participants[itemPosition];
                                sdk.unlockParticipant(selectedParticipant2);
                                break;
                            }
                            sdk.startConference();
                            break;
                        default:
                            break;
                    }
                }
                return 1;
            }
        });
        this.participantsList.setOnSlideListener(new SlideAndDragListView.OnSlideListener() {
            @Override
            public void onSlideOpen(View view, View parentView, int position, int direction) {

            }

            @Override
            public void onSlideClose(View view, View parentView, int position, int direction) {

            }
        });
        // A row tap swaps the list for that member's rights popup.
        this.participantsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Participant part = participants[position];
                showMemberPermissionPopup(part);
                hidePopupWindow(memberPopup);
            }
        });
    }

    /**
     * Fills the rights popup from the member's current SDK entry. Non-chairs get every toggle
     * disabled and the disconnect row hidden. If the member is gone, the popup is swapped back to
     * the list through a posted runnable, so the swap happens after the current binding returns.
     */
    private void refreshMemberDetail() {
        Participant[] fetchParts = this.sdk.getParticipants();
        Participant selectedParticipant = findParticipant(fetchParts, this.selectedUuid);
        if (selectedParticipant != null) {
            if (!this.chairInConference) {
                this.rxPresentationToggle.setEnabled(false);
                this.hostToggle.setEnabled(false);
                this.muteToggle.setEnabled(false);
                this.spotlightToggle.setEnabled(false);
                this.disconnectLayout.setVisibility(View.INVISIBLE);
            }

            String participantName = selectedParticipant.displayName;
            // The name falls back to the uri when the display name is empty, and a leading "sip:"
            // is dropped.
            if (AppHelper.isNullOrEmpty(selectedParticipant.displayName)) {
                participantName = selectedParticipant.uri;
            }
            if (participantName.startsWith("sip:")) {
                participantName = participantName.substring(4);
            }
            this.participantUriText.setText(participantName);

            if (selectedParticipant.rxPresentationPolicy.equalsIgnoreCase("ALLOW")) {
                this.rxPresentationToggle.setToggleOn();
            } else {
                this.rxPresentationToggle.setToggleOff();
            }
            if (selectedParticipant.isMuted) {
                this.muteToggle.setToggleOn();
            } else {
                this.muteToggle.setToggleOff();
            }

            if (selectedParticipant.isPresenting) {
                this.isPresentingText.setText(getString(R.string.judge_yes));
            } else {
                this.isPresentingText.setText(getString(R.string.judge_no));
            }
            // Any spotlight value other than 0 counts as on.
            if (selectedParticipant.spotlight == 0D) {
                this.spotlightToggle.setToggleOff();
            } else {
                this.spotlightToggle.setToggleOn();
            }
            if (selectedParticipant.role.equalsIgnoreCase("chair")) {
                this.hostToggle.setToggleOn();
                this.meetingRoleText.setText(getString(R.string.role_meeting_control_host));
            } else {
                this.hostToggle.setToggleOff();
                this.meetingRoleText.setText(getString(R.string.role_meeting_control_guest));
            }
            if (selectedParticipant.serviceType.equalsIgnoreCase("waiting_room")) {

            }
            // A start time of 0 is replaced by the current time in seconds and written into the
            // member object, so the popup then shows the moment it opened.
            if (selectedParticipant.startTime == 0) {
                selectedParticipant.startTime = (int) (System.currentTimeMillis() / 1000L);
            }
            // startTime is in seconds, so it is multiplied by 1000 before being formatted as
            // yyyy-MM-dd HH:mm:ss in the device's zone.
            long attendTime = selectedParticipant.startTime * 1000L;
            String tsTimeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(attendTime);
            this.attendTimeText.setText(tsTimeStr);
        } else {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    hidePopupWindow(participantPermissionPopup);
                    showMemberPopup();
                }
            });
        }
    }


    /**
     * Refreshes the toast list, slides it in, and schedules the clear five seconds later,
     * cancelling any earlier pending clear. Example: messages at 0 s and 3 s → list cleared at 8
     * s.
     */
    private void showChatMessages() {
        this.chatAdapter.notifyDataSetChanged();
        Animation anim = this.slideInBottomToTop;
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                newMsgList.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animation.setAnimationListener(null);
            }
        });
        this.newMsgList.startAnimation(anim);
        clearMessagesDelayed(5);
    }

    /**
     * Writes the bitmap as a quality-100 JPEG into the app's meeting folder, on external storage
     * when mounted and under internal files otherwise, named by the current milliseconds. The
     * bitmap is recycled after writing, so callers pass a copy. Write errors are only logged and
     * the File is returned regardless.
     */
    public File saveBitmapToFile(Bitmap bitmap) {
        String dirPath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            dirPath = Environment.getExternalStorageDirectory() + BroadcastActions.cloudMeetingPath;
        else {
            dirPath = getFilesDir() + File.separator + BroadcastActions.cloudMeetingPath;
        }

        File dir = new File(dirPath);
        if (!dir.exists()) {
            // mkdir creates only the last directory level.
            dir.mkdir();
        }
        File file = new File(dirPath, System.currentTimeMillis() + ".jpg");
        if (file.exists()) {
            file.delete();
        }
        try {
            try {
                FileOutputStream outStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                outStream.flush();
                outStream.close();
                bitmap.recycle();
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();

            }
        } catch (Throwable localThrowable) {
        }
        return file;
    }

    /**
     * Scales the whole video layout about the pinch point; the pivot is set before the scale so
     * the zoom centers there.
     */
    @Override
    public void onZoom(float scale, float pivotX, float pivotY) {
        this.videoZoomLayout.setPivotX(pivotX);
        this.videoZoomLayout.setPivotY(pivotY);
        this.videoZoomLayout.setScaleX(scale);
        this.videoZoomLayout.setScaleY(scale);
    }

    /**
     * Cancels any pending hide and schedules a new one, so only the latest request takes effect.
     * After delay seconds the four overlays slide out and each is set GONE when its animation
     * ends; a delay of 0 hides them on the next loop pass.
     */
    public void hideControlsDelayed(int delay) {
        if (this.handler != null && this.hideRunnable != null) {
            this.handler.removeCallbacks(this.hideRunnable);
        }

        this.hideRunnable = null;

        if (this.handler != null) {
            this.handler.postDelayed(this.hideRunnable = new Runnable() {
                @Override
                public void run() {
                    Animation anim = slideOutTopToBottom;
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            toolbarLayout.setVisibility(View.GONE);
                            animation.setAnimationListener(null);
                        }
                    });
                    toolbarLayout.startAnimation(anim);

                    Animation anim2 = slideOutBottomToTop;
                    anim2.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            titleLayout.setVisibility(View.GONE);
                            animation.setAnimationListener(null);
                        }
                    });
                    titleLayout.startAnimation(anim2);

                    Animation anim3 = slideOutRightToLeft;
                    anim3.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            sidebarLayout.setVisibility(View.GONE);
                            animation.setAnimationListener(null);
                        }
                    });
                    sidebarLayout.startAnimation(anim3);

                    Animation anim6 = slideOutLeftToRight;
                    anim6.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            sidebarLiftLayout.setVisibility(View.GONE);
                            animation.setAnimationListener(null);
                        }
                    });
                    sidebarLiftLayout.startAnimation(anim6);


                }

            }, delay * 1000);
        }
    }

    /**
     * Dispatches by action. Disconnect, login failure and network loss close the screen; chat
     * messages go to the toast list; presentation begin and end switch pages; participant events
     * refresh the list and the chair entries; audio-mode results finish or undo a switch;
     * conference updates redraw the lock.
     */
    protected void handleBroadcast(Intent intent) {
        if (intent != null) {
            if (intent.getAction().equalsIgnoreCase(BroadcastActions.videoDisconnectAction) || intent.getAction().equalsIgnoreCase(BroadcastActions.loginFailureAction)) {
                finishActivity();
            } else if (intent.getAction().equalsIgnoreCase(BroadcastActions.conferenceDisconnectAction)) {
                finishActivity();
            } else if (intent.getAction().equalsIgnoreCase(BroadcastActions.msgReceivedAction)) {
                ChatMessage message = (ChatMessage) intent.getExtras().get("MSG");
                addMessage(message);
                showChatDot();
            } else if (intent.getAction().equalsIgnoreCase(BroadcastActions.dataVideoBeginAction)) {
                // A remote presentation replaces this user's shared picture.
                stopSharePic();
                showPresentationPage();
            } else if (intent.getAction().equalsIgnoreCase(BroadcastActions.dataVideoEndAction)) {
                // While this user's picture is the presentation, the page stays.
                if (!this.sharingPic) {
                    resetPresentationLayout();
                }
            } else if (intent.getAction().equalsIgnoreCase(BroadcastActions.postDataVideoSuccessAction)) {
                showSharePic();
            } else if (intent.getAction().equalsIgnoreCase(BroadcastActions.postDataVideoFailureAction)) {

            } else if (intent.getAction().equalsIgnoreCase(BroadcastActions.participantChangeAction)) {
                refreshParticipants();
                updateMoreMenuVisibility();
            } else if (intent.getAction().equalsIgnoreCase(BroadcastActions.participantsChangeAction)) {
                refreshParticipants();
                updateMoreMenuVisibility();
            } else if (intent.getAction().equalsIgnoreCase(BroadcastActions.participantsSyncAction)) {
                // Extra P holds the uuid of the single member to redraw.
                String syncStr = intent.getStringExtra("P");
                updateParticipantItems(syncStr);
                updateMoreMenuVisibility();
            } else if (intent.getAction().equalsIgnoreCase(BroadcastActions.conferenceContactTitleLayoutAction)) {
                // Layout change from the SDK: redraws the menu highlights if the menu is open.
                resetScreenModeIcons();
                highlightScreenMode();
            } else if (intent.getAction().equalsIgnoreCase(BroadcastActions.audioOnlyChangedSuccessAction)) {
                // The switch finished: audio mode hides the switch prompt, shows the audio notice
                // and disables the camera buttons.
                DialogUtils.dismissDialog(this.loadingDialog);
                if (audioOnly) {
                    if (switchAudioLayout != null) {
                        switchAudioLayout.setVisibility(View.GONE);
                    }
                    audioNoticeText.setVisibility(View.VISIBLE);
                    disableDeviceButtons();
                } else {
                    enableDeviceButtons();
                }
            } else if (intent.getAction().equalsIgnoreCase(BroadcastActions.audioOnlyChangedFailureAction)) {
                DialogUtils.dismissDialog(this.loadingDialog);
                // The switch failed, so the flip done before the request is undone and the layout
                // follows the old mode.
                audioOnly = !audioOnly;
                updateSwitchAudioText();
                if (audioOnly) {
                    showAudioLayout();
                    disableDeviceButtons();
                } else {
                    enableDeviceButtons();
                }
            } else if (intent.getAction().equalsIgnoreCase(BroadcastActions.conferenceUpdateAction)) {
                // The lock views exist only after the member popup has bound them.
                if ((this.lockText != null) && (this.lockImage != null)) {
                    refreshLockState();
                }
            } else if (intent.getAction().equalsIgnoreCase(BroadcastActions.networkDisconnectAction)) {
                finishActivity();
            }

            // Headset broadcasts arrive through the system registration. State 1 means plugged, 0
            // unplugged; any other value only redraws the icon.
            if (intent.getAction().equalsIgnoreCase("android.intent.action.HEADSET_PLUG")) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int headsetplug = intent.getIntExtra("state", 0);
                // Plugging in forces the speakerphone off.
                if (headsetplug == 1) {
                    headsetOn = true;
                    setSpeakerphone(false);
                } else if (headsetplug == 0) {
                    headsetOn = false;
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    // Unplugging returns audio to normal mode and sets the speakerphone from the
                    // saved speakerOff flag.
                    audioManager.setSpeakerphoneOn(speakerOff);
                }
                if (speakerImage != null) {
                    updateSpeakerIcon(speakerImage);
                }
            }
        }
    }


    /**
     * Page swipes from the zoom layout matter only while a remote presentation or this user's
     * picture is shown; otherwise there is no second page.
     */
    @Override
    public void onPageSwitch(boolean showVideo) {
        if (MyApplication.getInstance().isDataVideoRunning() || this.sharingPic) {
            if (showVideo) {
                showVideoPage();
            } else {
                showPresentationPage();
            }
        }
    }

    /**
     * Timer thread ticking every second from startTimer; cancelled in onDestroy.
     */
    final Timer timer = new Timer();

    /**
     * The first tick fires at once, then every 1000 ms; each one posts message 1 to TimerHandler
     * on the main thread.
     */
    public void startTimer() {
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 1;
                timerHandler.sendMessage(msg);
            }
        }, 0, 1000);
    }

    /**
     * After delay seconds, slides the toasts out, hides the list and empties messages under its
     * lock.
     */
    public void clearMessagesDelayed(int delay) {
        if (this.handler != null && this.clearMessagesRunnable != null) {
            this.handler.removeCallbacks(this.clearMessagesRunnable);
        }

        this.clearMessagesRunnable = null;
        if (this.handler != null) {
            this.handler.postDelayed(this.clearMessagesRunnable = new Runnable() {
                @Override
                public void run() {
                    Animation anim = slideOutTopToBottom;
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            newMsgList.setVisibility(View.INVISIBLE);
                            animation.setAnimationListener(null);
                        }
                    });
                    newMsgList.startAnimation(anim);
                    synchronized (messages) {
                        messages.clear();
                    }
                }

            }, delay * 1000);
        }
    }

    /**
     * When the toolbar is not visible, slides all four overlays in, making each visible as its
     * animation starts, and schedules an auto-hide after BroadcastActions.defaultPageSize seconds.
     * When it is visible, hides them at once.
     */
    public void toggleControls() {
        if (this.toolbarLayout != null) {
            if (this.toolbarLayout.getVisibility() != View.VISIBLE) {
                Animation anim = slideInBottomToTop;
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        toolbarLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animation.setAnimationListener(null);
                    }
                });
                toolbarLayout.startAnimation(anim);

                Animation anim2 = slideInTopToBottom;
                anim2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        titleLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animation.setAnimationListener(null);
                    }
                });
                titleLayout.startAnimation(anim2);

                Animation anim3 = slideInLeftToRight;
                anim3.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        sidebarLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animation.setAnimationListener(null);
                    }
                });
                sidebarLayout.startAnimation(anim3);

                Animation anim4 = slideInRightToLeft;
                anim4.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        sidebarLiftLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animation.setAnimationListener(null);
                    }
                });
                sidebarLiftLayout.startAnimation(anim4);

                hideControlsDelayed(BroadcastActions.defaultPageSize);
            } else {
                hideControlsDelayed(0);
            }
        }
    }

    /**
     * Opens an image chooser; the result comes back in onActivityResult under request code
     * BroadcastActions.maxItemCount.
     */
    private void chooseSharePic() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction("android.intent.action.GET_CONTENT");

        startActivityForResult(Intent.createChooser(intent, "请选择共享图片"), BroadcastActions.maxItemCount);
    }

    /**
     * Stops the SDK presentation, resets the share button and clears the image before leaving the
     * presentation page; sharingPic is cleared last.
     */
    private void stopSharePic() {
        this.sdk.stopSharePresentation();
        ImageView sharePicImage = findViewById(R.id.sharepic_image);
        TextView sharePicText = findViewById(R.id.sharepic_text);
        sharePicImage.setImageResource(R.drawable.sharepic);
        sharePicText.setText(getResources().getString(R.string.str_share_pic));
        this.presentationImage.setImageDrawable(null);
        this.presentationImage.setImageResource(R.color.common_color_transparent);
        resetPresentationLayout();
        this.sharingPic = false;
    }

    /**
     * Switching cameras is skipped while the camera is muted.
     */
    private void switchCamera() {
        if (!this.muteVideo) {
            this.sdk.switchCamera();
        }
    }

    /**
     * Reapplies every stored device flag to the SDK and redraws the icons, so a return from audio
     * mode shows the state the user left.
     */
    private void showVideoLayout() {
        this.sdk.muteSelfVideo(this.muteVideo);
        this.sdk.muteSelfMicPhone(this.muteMic);
        this.sdk.muteSelfSpeaker(this.selfSpeakerMuted);
        this.sdk.closeSelfView(this.selfViewHidden);
        updateVideoIcon(this.videoImage);
        updateSelfViewIcon(this.selfViewImage);
        updateMicIcon(this.micImage);
        updateSpeakerIcon(this.speakerImage);
        this.videoSurfaceView.setVisibility(View.VISIBLE);
        this.bgLayout.setVisibility(View.GONE);
        setSurfaceZOrder();
    }

    /**
     * Audio background in place of the video surface.
     */
    private void showAudioLayout() {
        this.bgLayout.setVisibility(View.VISIBLE);
        this.videoSurfaceView.setVisibility(View.GONE);
        setSurfaceZOrder();
    }


    /**
     * Wrap-height layout chooser. The highlight runs after showing, because highlightScreenMode
     * acts only on a showing popup.
     */
    @SuppressLint("NewApi")
    private void showScreenModeMenu() {
        LayoutInflater inflater = this.getLayoutInflater();

        View contentView = inflater.inflate(R.layout.menu_screenmode, null, false);
        this.screenModePopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        ColorDrawable dw = new ColorDrawable(-1342177280);
        this.screenModePopup.setBackgroundDrawable(dw);
        bindScreenModeViews(contentView);

        this.screenModePopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.screenModePopup.showAtLocation(contentView, Gravity.CENTER, 0, 0);

        contentView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hidePopupWindow(screenModePopup);
                return false;
            }
        });

        highlightScreenMode();
    }

    /**
     * The highlighted entry follows the app's stored layout mode; any mode other than the three
     * listed highlights entry 1.
     */
    private void highlightScreenMode() {
        if (this.screenModePopup != null && this.screenModePopup.isShowing()) {
            switch (app.getLayoutMode()) {
                case LAYOUT_MODE_4_0:
                    screenMode2Image.setImageResource(R.drawable.screen2_down);
                    break;
                case LAYOUT_MODE_1_7:
                    screenMode3Image.setImageResource(R.drawable.screen3_down);
                    break;
                case LAYOUT_MODE_1_21:
                    screenMode4Image.setImageResource(R.drawable.screen4_down);
                    break;
                default:
                    screenMode1Image.setImageResource(R.drawable.screen1_down);
                    break;
            }
        }
    }

    /**
     * Clears all four highlights, but only while the menu is showing.
     */
    private void resetScreenModeIcons() {
        if (this.screenModePopup != null && this.screenModePopup.isShowing()) {
            this.screenMode1Image.setImageResource(R.drawable.screen1_nor);
            this.screenMode2Image.setImageResource(R.drawable.screen2_nor);
            this.screenMode3Image.setImageResource(R.drawable.screen3_nor);
            this.screenMode4Image.setImageResource(R.drawable.screen4_nor);
        }
    }

    /**
     * The button offers the opposite of the current mode.
     */
    private void updateSwitchAudioText() {
        if (this.audioOnly) {
            audioText.setText(getResources().getString(R.string.str_switch_to_video));
            audioImage.setImageResource(R.drawable.tabble_yy_close);
        } else {
            audioText.setText(getResources().getString(R.string.str_switch_to_voice));
            audioImage.setImageResource(R.drawable.tabble_yy);
        }
    }

    /**
     * Starts one thread per call that asks the SDK for stats. The callback clamps negative
     * counters to 0 and appends the sample; only while the statistics popup shows does it compute
     * loss, averages and bandwidth and post them to the UI thread.
     */
    private void startCallStatsPolling() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    sdk.getCallStats(new ConnectionStatsCallBack() {
                        @Override
                        public void onSuccess(final CallStat callStat) {
                            // Negative counters are treated as 0.
                            int sendAudioLost = callStat.getAudioSend().packetsLost;
                            if (sendAudioLost < 0) {
                                sendAudioLost = 0;
                            }
                            int sendAudioTotal = callStat.getAudioSend().packetsTotal;
                            if (sendAudioTotal < 0) {
                                sendAudioTotal = 0;
                            }
                            int sendVideoTotal = callStat.getVideoSend().packetsTotal;
                            if (sendVideoTotal < 0) {
                                sendVideoTotal = 0;
                            }
                            int sendVideoLost = callStat.getVideoSend().packetsLost;
                            if (sendVideoLost < 0) {
                                sendVideoLost = 0;
                            }
                            int receiveAudioLost = callStat.getAudioReceive().packetsLost;
                            if (receiveAudioLost < 0) {
                                receiveAudioLost = 0;
                            }
                            int receiveAudioTotal = callStat.getAudioReceive().packetsTotal;
                            if (receiveAudioTotal < 0) {
                                receiveAudioTotal = 0;
                            }
                            int receiveVideoTotal = callStat.getVideoReceive().packetsTotal;
                            if (receiveVideoTotal < 0) {
                                receiveVideoTotal = 0;
                            }
                            int receiveVideoLost = callStat.getVideoReceive().packetsLost;
                            if (receiveVideoLost < 0) {
                                receiveVideoLost = 0;
                            }
                            final String sendVideoResolutionStr = callStat.getVideoSend().resolution;
                            final String receiveVideoResolutionStr = callStat.getVideoReceive().resolution;
                            final String sendAudioCodecStr = callStat.getAudioSend().codec;
                            final String sendVideoCodecStr = callStat.getVideoSend().codec;
                            final String receiveAudioCodecStr = callStat.getAudioReceive().codec;
                            final String receiveVideoCodecStr = callStat.getVideoReceive().codec;


                            // Loss shows with one decimal, e.g. 12 lost of 980 → 0.01224 → "1.2%";
                            // with 0 lost the text stays "0.0%".
                            DecimalFormat decimalFormat = new DecimalFormat("0.0%");
                            String sendAudioLossStr = "0.0%";
                            String sendVideoLossStr = "0.0%";
                            String receiveAudioLossStr = "0.0%";
                            String receiveVideoLossStr = "0.0%";
                            // The oldest sample is dropped once more than 60 are held, so the list
                            // grows to 61 at most.
                            if (callStats.size() > 60) {
                                callStats.remove(0);
                            }
                            callStats.add(callStat);

                            if ((videoDataPopup != null) && videoDataPopup.isShowing()) {
                                if (sendAudioTotal > 0 && sendAudioLost > 0) {
                                    sendAudioLossStr = decimalFormat.format((float) sendAudioLost / (float) sendAudioTotal);
                                }
                                if (sendVideoLost > 0 && sendVideoTotal > 0) {
                                    sendVideoLossStr = decimalFormat.format((float) sendVideoLost / (float) sendVideoTotal);
                                }
                                if (receiveAudioLost > 0 && receiveAudioTotal > 0) {
                                    receiveAudioLossStr = decimalFormat.format((float) receiveAudioLost / (float) receiveAudioTotal);
                                }
                                float videoReceiveLossRateF = 0f;
                                if (receiveVideoLost > 0 && receiveVideoTotal > 0) {
                                    videoReceiveLossRateF = ((float) receiveVideoLost / (float) receiveVideoTotal);
                                    receiveVideoLossStr = decimalFormat.format(videoReceiveLossRateF);
                                }

                                // On every fifth second with video on, the chair entries are
                                // rechecked and the audio switch prompt follows received video
                                // loss: 30 of 1000 packets (3.0%) or more shows it.
                                if (conferenceDuration % 5 == 0) {
                                    if (!audioOnly) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                updateMoreMenuVisibility();
                                            }
                                        });
                                        if (videoReceiveLossRateF >= 0.03) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    switchAudioLayout.setVisibility(View.VISIBLE);
                                                }
                                            });
                                        } else {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    switchAudioLayout.setVisibility(View.GONE);
                                                }
                                            });
                                        }

                                    }

                                }
                                // Until 60 samples exist, the averages are the cumulative ratios.
                                // After that they use the difference between entries 59 and 0.
                                // Example: lost 120 → 140, total 4000 → 5000 → 20/1000 → "2.0%". A
                                // zero total difference keeps the previous text.
                                if (callStats.size() < 60) {
                                    avgSendAudioLoss = sendAudioLossStr;
                                    avgSendVideoLoss = sendVideoLossStr;
                                    avgReceiveAudioLoss = receiveAudioLossStr;
                                    avgReceiveVideoLoss = receiveVideoLossStr;
                                } else {
                                    CallStat topStat = callStats.get(59);
                                    CallStat bottomStat = callStats.get(0);
                                    int diffPacketsTotal = topStat.getAudioSend().packetsTotal - bottomStat.getAudioSend().packetsTotal;
                                    int diffPacketsLost = topStat.getAudioSend().packetsLost - bottomStat.getAudioSend().packetsLost;
                                    if (diffPacketsTotal != 0) {
                                        avgSendAudioLoss = decimalFormat.format((float) diffPacketsLost / (float) diffPacketsTotal);
                                    }

                                    diffPacketsTotal = topStat.getVideoSend().packetsTotal - bottomStat.getVideoSend().packetsTotal;
                                    diffPacketsLost = topStat.getVideoSend().packetsLost - bottomStat.getVideoSend().packetsLost;
                                    if (diffPacketsTotal != 0) {
                                        avgSendVideoLoss = decimalFormat.format((float) diffPacketsLost / (float) diffPacketsTotal);
                                    }

                                    diffPacketsTotal = topStat.getAudioReceive().packetsTotal - bottomStat.getAudioReceive().packetsTotal;
                                    diffPacketsLost = topStat.getAudioReceive().packetsLost - bottomStat.getAudioReceive().packetsLost;
                                    if (diffPacketsTotal != 0) {
                                        avgReceiveAudioLoss = decimalFormat.format((float) diffPacketsLost / (float) diffPacketsTotal);
                                    }

                                    diffPacketsTotal = topStat.getVideoReceive().packetsTotal - bottomStat.getVideoReceive().packetsTotal;
                                    diffPacketsLost = topStat.getVideoReceive().packetsLost - bottomStat.getVideoReceive().packetsLost;
                                    if (diffPacketsTotal != 0) {
                                        avgReceiveVideoLoss = decimalFormat.format((float) diffPacketsLost / (float) diffPacketsTotal);
                                    }
                                }
                                CallStat lastStat;
                                CallStat firstStat;

                                // Bandwidth needs two samples, and uses the two newest.
                                if (callStats.size() < 2) {
                                    lastStat = null;
                                    firstStat = null;
                                } else {
                                    firstStat = callStats.get(callStats.size() - 2);
                                    lastStat = callStats.get(callStats.size() - 1);
                                }

                                int sendAudioBw = 0;
                                int sendVideoBw = 0;
                                int receiveAudioBw = 0;
                                int receiveVideoBw = 0;
                                if (firstStat != null && lastStat != null) {
                                    int diffBytesTotal = lastStat.getAudioSend().bytesTotal - firstStat.getAudioSend().bytesTotal;
                                    double diffTimeStamp = ((double) lastStat.getAudioSend().lastTimestamp - (double) firstStat.getAudioSend().lastTimestamp) / 1000.0d;
                                    // Bytes are cut to whole KiB first, then turned into bits over
                                    // the timestamp gap read as milliseconds. Example: 128000
                                    // bytes over 1000 ms → 125 × 8 / 1.0 → 1000 kbps.
                                    sendAudioBw = (int) (((diffBytesTotal / 1024) * 8) / diffTimeStamp);

                                    diffBytesTotal = lastStat.getVideoSend().bytesTotal - firstStat.getVideoSend().bytesTotal;
                                    sendVideoBw = (int) (((diffBytesTotal / 1024) * 8) / diffTimeStamp);

                                    diffBytesTotal = lastStat.getAudioReceive().bytesTotal - firstStat.getAudioReceive().bytesTotal;
                                    receiveAudioBw = (int) (((diffBytesTotal / 1024) * 8) / diffTimeStamp);

                                    diffBytesTotal = lastStat.getVideoReceive().bytesTotal - firstStat.getVideoReceive().bytesTotal;
                                    receiveVideoBw = (int) (((diffBytesTotal / 1024) * 8) / diffTimeStamp);

                                }

                                // Final copies let the UI runnable read the values computed on
                                // this callback's thread.
                                final int snapAudioSendTotal = sendAudioTotal;
                                final int snapVideoSendTotal = sendVideoTotal;
                                final int snapAudioReceiveTotal = receiveAudioTotal;
                                final int snapVideoReceiveTotal = receiveVideoTotal;
                                final int snapAudioSendLost = sendAudioLost;
                                final int snapVideoSendLost = sendVideoLost;
                                final int snapAudioReceiveLost = receiveAudioLost;
                                final int snapVideoReceiveLost = receiveVideoLost;
                                final String snapAudioSendLossStr = sendAudioLossStr;
                                final String snapVideoSendLossStr = sendVideoLossStr;
                                final String snapAudioReceiveLossStr = receiveAudioLossStr;
                                final String snapVideoReceiveLossStr = receiveVideoLossStr;
                                final int snapAudioSendBw = sendAudioBw;
                                final int snapVideoSendBw = sendVideoBw;
                                final int snapAudioReceiveBw = receiveAudioBw;
                                final int snapVideoReceiveBw = receiveVideoBw;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    @SuppressLint("SetTextI18n")
                                    public void run() {
                                        sendAudioPackets.setText(snapAudioSendTotal + "");
                                        sendVideoPackets.setText(snapVideoSendTotal + "");
                                        receiveAudioPackets.setText(snapAudioReceiveTotal + "");
                                        receiveVideoPackets.setText(snapVideoReceiveTotal + "");
                                        lostSendAudioPackets.setText(snapAudioSendLost + "");
                                        lostSendVideoPackets.setText(snapVideoSendLost + "");
                                        lostReceiveAudioPackets.setText(snapAudioReceiveLost + "");
                                        lostReceiveVideoPackets.setText(snapVideoReceiveLost + "");
                                        sendAudioLossRate.setText(snapAudioSendLossStr);
                                        sendVideoLossRate.setText(snapVideoSendLossStr);
                                        receiveAudioLossRate.setText(snapAudioReceiveLossStr);
                                        receiveVideoLossRate.setText(snapVideoReceiveLossStr);

                                        curSendAudioLossRate.setText(avgSendAudioLoss);
                                        curSendVideoLossRate.setText(avgSendVideoLoss);
                                        curReceiveAudioLossRate.setText(avgReceiveAudioLoss);
                                        curReceiveVideoLossRate.setText(avgReceiveVideoLoss);

                                        sendAudioBandwidth.setText(snapAudioSendBw + "kbps");
                                        sendVideoBandwidth.setText(snapVideoSendBw + "kbps");
                                        receiveAudioBandwidth.setText(snapAudioReceiveBw + "kbps");
                                        receiveVideoBandwidth.setText(snapVideoReceiveBw + "kbps");

                                        sendVideoResolutionText.setText(sendVideoResolutionStr);
                                        receiveVideoResolutionText.setText(receiveVideoResolutionStr);
                                        sendAudioCodecText.setText(sendAudioCodecStr);
                                        sendVideoCodecText.setText(sendVideoCodecStr);
                                        receiveAudioCodecText.setText(receiveAudioCodecStr);
                                        receiveVideoCodecText.setText(receiveVideoCodecStr);

                                    }
                                });
                            }

                        }

                        @Override
                        public void onFailure(String errorMessage) {
                        }
                    });
                } catch (Exception e1) {
                    // Exceptions from starting the request are only logged; the next tick tries
                    // again.
                    e1.printStackTrace();

                }
            }
        }).start();
    }

    /**
     * 压缩图片
     */
    private Bitmap compressBitmap(Bitmap image) {
        // Starts at quality 100 and steps down by 10 from 90 while the JPEG exceeds 400 KiB, with
        // quality 0 as the last try. Example: 900 KiB at 100, 520 at 90, 380 at 80 → stops at 80.
        // The result is decoded into a new bitmap, leaving the input untouched.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        int options = 90;
        while (baos.toByteArray().length / 1024 > 400 && options >= 0) {
            baos.reset();
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 10;
        }

        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        return BitmapFactory.decodeStream(isBm, null, null);
    }

    /**
     * The snapshot is taken here, from the statistics panel as it is drawn at this moment.
     */
    private void bindShareViews(View contentView) {
        this.thumbnailImage = ((ImageView) contentView.findViewById(R.id.thumbnail_image));
        LinearLayout weixinLayout = contentView.findViewById(R.id.share_data_weixin_linear);
        LinearLayout qqLayout = contentView.findViewById(R.id.share_data_qq_linear);
        LinearLayout emailLayout = contentView.findViewById(R.id.share_data_email_linear);
        LinearLayout moreLayout = contentView.findViewById(R.id.share_data_more_linear);
        weixinLayout.setOnClickListener(this);
        qqLayout.setOnClickListener(this);
        emailLayout.setOnClickListener(this);
        moreLayout.setOnClickListener(this);
        this.shareBitmap = captureView(this.dataLayout);
        this.thumbnailImage.setImageBitmap(this.shareBitmap);
    }

    //呼叫会议成员
    private void callParticipants(String callMembers) {
        // Opens the member list first, then splits the text on ';' and dials each trimmed entry as
        // a guest, e.g. "1001; 1002" → 1001 and 1002. Entries that isInvalidString rejects are
        // skipped, and the toast shows only when the text itself was usable.
        showMemberPopup();
        if (!AppHelper.isInvalidString(callMembers)) {
            String toStr = callMembers.toString();
            String[] members = toStr.split(";");
            for (String uri : members) {
                if (!AppHelper.isInvalidString(uri)) {
                    this.sdk.callParticipantEx(uri.trim(), "guest");
                    Log.d("callParticipant", uri);
                }
            }
            AppHelper.showToast(this, getResources().getString(R.string.str_connecting));
        }
    }

    /**
     * Changes the speakerphone only when it differs from the requested state.
     */
    private void setSpeakerphone(boolean on) {
        Log.i("isSpeaker", String.valueOf(speakerOff));
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.isSpeakerphoneOn() != on) {
            audioManager.setSpeakerphoneOn(on);
        }
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * Assigns the statistics views of a newly inflated popup; the stats callback writes into
     * whichever set was bound last.
     */
    private void bindDataViews(View contentView) {
        this.dataGrid = ((GridLayout) contentView.findViewById(R.id.data_grid));
        this.dataLayout = ((RelativeLayout) contentView.findViewById(R.id.data_relative));

        TextView closeText = contentView.findViewById(R.id.close_text);
        closeText.setOnClickListener(this);
        TextView shotText = contentView.findViewById(R.id.shot_text);
        shotText.setOnClickListener(this);
        this.sendAudioPackets = ((TextView) contentView.findViewById(R.id.package_send_audio_text));
        this.sendVideoPackets = ((TextView) contentView.findViewById(R.id.package_send_video_text));
        this.receiveAudioPackets = ((TextView) contentView.findViewById(R.id.package_receive_audio_text));
        this.receiveVideoPackets = ((TextView) contentView.findViewById(R.id.package_receive_video_text));
        this.lostSendAudioPackets = ((TextView) contentView.findViewById(R.id.package_lost_sent_audio_text));
        this.lostSendVideoPackets = ((TextView) contentView.findViewById(R.id.package_lost_sent_video_text));
        this.lostReceiveAudioPackets = ((TextView) contentView.findViewById(R.id.package_lost_receive_audio_text));
        this.lostReceiveVideoPackets = ((TextView) contentView.findViewById(R.id.package_lost_receive_video_text));
        this.sendAudioLossRate = ((TextView) contentView.findViewById(R.id.package_lostrate_send_audio_text));
        this.sendVideoLossRate = ((TextView) contentView.findViewById(R.id.package_lostrate_send_video_text));
        this.receiveAudioLossRate = ((TextView) contentView.findViewById(R.id.package_lostrate_receive_audio_text));
        this.receiveVideoLossRate = ((TextView) contentView.findViewById(R.id.package_lostrate_receive_video_text));
        this.curSendAudioLossRate = ((TextView) contentView.findViewById(R.id.package_curlostrate_send_audio_text));
        this.curSendVideoLossRate = ((TextView) contentView.findViewById(R.id.package_curlostrate_send_video_text));
        this.curReceiveAudioLossRate = ((TextView) contentView.findViewById(R.id.package_curlostrate_receive_audio_text));
        this.curReceiveVideoLossRate = ((TextView) contentView.findViewById(R.id.package_curlostrate_receive_video_text));
        this.sendAudioBandwidth = ((TextView) contentView.findViewById(R.id.bandwidth_send_audio_text));
        this.sendVideoBandwidth = ((TextView) contentView.findViewById(R.id.bandwidth_send_video_text));
        this.receiveAudioBandwidth = ((TextView) contentView.findViewById(R.id.bandwidth_receive_audio_text));
        this.receiveVideoBandwidth = ((TextView) contentView.findViewById(R.id.bandwidth_receive_video_text));

        this.sendVideoResolutionText = ((TextView) contentView.findViewById(R.id.resolution_send_video_text));
        this.receiveVideoResolutionText = ((TextView) contentView.findViewById(R.id.resolution_receive_video_text));
        this.sendAudioCodecText = ((TextView) contentView.findViewById(R.id.protocol_send_audio_text));
        this.sendVideoCodecText = ((TextView) contentView.findViewById(R.id.protocol_send_video_text));
        this.receiveAudioCodecText = ((TextView) contentView.findViewById(R.id.protocol_receive_audio_text));
        this.receiveVideoCodecText = ((TextView) contentView.findViewById(R.id.protocol_receive_video_text));
    }

    /**
     * Reports the end to the meeting server. A non-empty msg is shown and also closes the detail
     * and control screens if they exist; any other reply, or a failure, shows a generic error.
     */
    private void endConference(String conferenceId) {
        MeetingApi.startOrEndMeeting(R.string.api_end_meeting, conferenceId, new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d("EndMeeting response", response.toString());
                try {
                    JSONObject jsonObj = new JSONObject(response.toString());
                    String msg = jsonObj.getString("msg");
                    if (!msg.isEmpty() && !msg.equalsIgnoreCase(null) && !msg.equalsIgnoreCase("null")) {
                        AppHelper.showToast(getApplicationContext(), msg);
                        if (ConferenceDetailActivity.getInstance() != null) {
                            ConferenceDetailActivity.getInstance().finish();
                        }
                        if (MeetingControlActivity.getInstance() != null) {
                            MeetingControlActivity.getInstance().finish();
                        }
                    } else {
                        AppHelper.showToast(getApplicationContext(), getResources().getString(R.string.str_error_request));
                    }
                } catch (JSONException e1) {
                    AppHelper.showToast(getApplicationContext(), getResources().getString(R.string.str_error_request));
                }

            }

            @Override
            public void onFailure(String error) {
                AppHelper.showToast(getApplicationContext(), getResources().getString(R.string.str_error_request));
            }
        });
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri
                .getAuthority());
    }

    /**
     * Redraws one row in place instead of rebuilding the list, and does nothing before the first
     * refresh. The row's view is found by subtracting the first visible position, e.g. member 7
     * with rows from 5 on screen → child 2; an off-screen member has no child and is skipped.
     */
    private void updateParticipantItems(String needRefreshParticipant) {
        if (this.participants == null) {
            return;
        }
        refreshParticipants();
        int selectedIndex = -1;
        for (int i = 0; i < participants.length; ++i) {
            if (participants[i].uuid.toString().equalsIgnoreCase(needRefreshParticipant)) {
                selectedIndex = i;
                break;
            }
        }
        if (selectedIndex >= 0) {
            final Participant selectedParticipant = this.participants[selectedIndex];
            if (this.participantsList != null) {
                final View child = this.participantsList.getChildAt(selectedIndex - this.participantsList.getFirstVisiblePosition());
                if (child != null) {
                    TextView nameText = child.findViewById(R.id.participant_name_text);
                    String participantName = selectedParticipant.uri;
                    if (!AppHelper.isNullOrEmpty(selectedParticipant.displayName)) {
                        participantName = selectedParticipant.displayName;
                    }
                    if (participantName.startsWith("sip:")) {
                        participantName = participantName.substring(4);
                    }
                    if (MyApplication.getInstance().getSdk().getUUID().equals(selectedParticipant.uuid)) {
                        nameText.setText(getResources().getString(R.string.str_you) + "(" + participantName + ")");
                    } else {
                        nameText.setText(participantName);
                    }

                    final ImageView muteImage = child.findViewById(R.id.participant_mute_image);
                    final boolean muted = selectedParticipant.isMuted;
                    if (muted) {
                        muteImage.setImageResource(R.drawable.jy_open);
                    } else {
                        muteImage.setImageResource(R.drawable.jy);
                    }
                    // Each tap acts on the mute state captured when the row was drawn.
                    muteImage.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (muted) {
                                sdk.unmuteParticipant(selectedParticipant);
                                muteImage.setImageResource(R.drawable.jy);
                            } else {
                                sdk.muteParticipant(selectedParticipant);
                                muteImage.setImageResource(R.drawable.jy_open);
                            }
                        }
                    });
                    // Non-chairs cannot tap the mute icon, although the listener is still set.
                    if (!this.chairInConference) {
                        muteImage.setClickable(false);
                    }

                    TextView connectingText = child.findViewById(R.id.connecting_text);
                    if (selectedParticipant.serviceType.equalsIgnoreCase("connecting")) {
                        connectingText.setVisibility(View.VISIBLE);
                    } else {
                        connectingText.setVisibility(View.GONE);
                    }

                    final ImageView hostImage = child.findViewById(R.id.participant_host_image);
                    if (selectedParticipant.role.equalsIgnoreCase("chair")) {
                        hostImage.setImageResource(R.drawable.icon_zcr_click);
                    } else {
                        hostImage.setImageResource(R.drawable.icon_zcr);
                    }
                    hostImage.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (selectedParticipant.role.equalsIgnoreCase("chair")) {
                                hostImage.setImageResource(R.drawable.icon_zcr);
                                sdk.setParticipantRole(selectedParticipant, "guest");
                            } else {
                                hostImage.setImageResource(R.drawable.icon_zcr_click);
                                sdk.setParticipantRole(selectedParticipant, "chair");
                            }
                        }
                    });

                    final ImageView shareImage = child.findViewById(R.id.participant_share_image);
                    if (selectedParticipant.isPresenting) {
                        shareImage.setVisibility(View.VISIBLE);
                    } else {
                        shareImage.setVisibility(View.GONE);
                    }

                    ImageView statusImage = child.findViewById(R.id.participant_status_image);
                    if (selectedParticipant.vad > 0) {
                        statusImage.setVisibility(View.VISIBLE);
                    } else {
                        statusImage.setVisibility(View.GONE);
                    }

                    final TextView mainText = child.findViewById(R.id.main_text);
                    if (selectedParticipant.spotlight == 0D) {
                        mainText.setVisibility(View.GONE);
                    } else {
                        mainText.setVisibility(View.VISIBLE);
                    }

                    TextView hostText = child.findViewById(R.id.host_text);
                    if (selectedParticipant.role.equalsIgnoreCase("chair")) {
                        hostText.setVisibility(View.VISIBLE);
                    } else {
                        hostText.setVisibility(View.GONE);
                    }

                    RelativeLayout imageLayout = child.findViewById(R.id.image_relative);
                    RelativeLayout slideLayout = child.findViewById(R.id.slide_relative);
                    // Waiting-room members show the slide row with hang-up and admit actions
                    // instead of the status icons.
                    if (selectedParticipant.serviceType.equalsIgnoreCase("waiting_room")) {
                        imageLayout.setVisibility(View.GONE);
                        slideLayout.setVisibility(View.VISIBLE);
                    } else {
                        imageLayout.setVisibility(View.VISIBLE);
                        slideLayout.setVisibility(View.GONE);
                    }
                    final TextView hangupText = child.findViewById(R.id.hangup_text);
                    TextView allowText = child.findViewById(R.id.allow_text);
                    hangupText.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sdk.disconnectParticipant(selectedParticipant);
                            participantAdapter.notifyDataSetChanged();
                        }
                    });
                    allowText.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sdk.unlockParticipant(selectedParticipant);
                            participantAdapter.notifyDataSetChanged();
                        }
                    });
                }
                return;
            }
        }
    }

    /**
     * Sends the server one entry per contact: the id only for contact type "0", and phone and
     * email for everyone. Example: two contacts → a JSON array of two objects. The reply is only
     * logged.
     */
    private void sendNoticeToContacts(ArrayList<Contact> contacts) {
        JSONArray arr = new JSONArray();
        for (Contact contact : contacts) {
            JSONObject member = new JSONObject();
            try {
                if ("0".equals(contact.getContactType())) {
                    member.put("id", contact.getName());
                }
                member.put("phone", contact.getPhoneNumber());
                member.put("email", contact.getEmail());
                arr.put(member);
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }

        ConferenceApi2.apiNoticeTerminal(conference.getTitle(), arr, new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d("apiNoticeTerminal", response.toString());
            }

            @Override
            public void onFailure(String errorMsg) {
                Log.d("apiNoticeTerminal", errorMsg);
            }
        });
    }
    /**
     * 打开聊天室
     */
    private void openChatroom() {
        // Opens the chatroom with the conference and clears the unread dot.
        Intent rtnIntent = new Intent(this, ChatroomActivity.class);
        rtnIntent.putExtra(EXTRA_CONFERENCE_BEAN, conference);
        startActivity(rtnIntent);
        ImageView imageView = findViewById(R.id.msg_image);
        this.msgDotImage.setVisibility(View.GONE);
    }

    /**
     * Reuses this screen for a new launch intent: stores it, rereads the state, and redraws the
     * self view, camera and mic icons. The speaker icon and the layout are not redrawn.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.i("VideoActivity", "onNewIntent");
        super.onNewIntent(intent);
        setIntent(intent);
        readIntentExtras();
        updateSelfViewIcon((ImageView) findViewById(R.id.selfview_image));
        updateVideoIcon((ImageView) findViewById(R.id.video_image));
        updateMicIcon((ImageView) findViewById(R.id.mic_image));
    }

    /**
     * The GL surface pauses with the activity; analytics page timing ends here and restarts in
     * onResume.
     */
    @Override
    protected void onPause() {
        Log.i("VideoActivity", "onPause");
        super.onPause();
        try {
            if (this.videoSurfaceView != null) {
                this.videoSurfaceView.onPause();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        MobclickAgent.onPageEnd("join_meet_duration");
    }

    /**
     * Resumes the GL surface paused in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i("VideoActivity", "onResume");
        try {
            if (this.videoSurfaceView != null) {
                this.videoSurfaceView.onResume();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        MobclickAgent.onPageStart("join_meet_duration");
    }

    /**
     * Handles two results. A picked picture is turned into a file path and posted as the
     * presentation, with showSharePic running later from the success broadcast. Chosen contacts
     * are dialed and, for logged-in users, the server is asked to notify them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == BroadcastActions.maxItemCount) && (resultCode == Activity.RESULT_OK) && (data != null)) {
            String shotPath = "";
            /** 获取图片路径 */
            Uri uri = data.getData();
            shotPath = uri.getPath();
            final int sdkVersion = android.os.Build.VERSION.SDK_INT;

            // From API 19 getFilePath resolves document URIs; older versions query the media DATA
            // column.
            if (sdkVersion >= 19) {
                shotPath = getFilePath(this, uri);

            } else {
                if (uri != null) {
                    String uriStr = uri.toString();
                    int prePos = 10;
                    String uri_toPath = uriStr.substring(prePos, uriStr.length());
                    if (uri_toPath.startsWith("com.sec.android.gallery3d")) {
                        Log.e("VideoActivity", "It's auto backup pic shotPath:" + uri.toString());
                        return;
                    }
                }

                String[] proj = { MediaStore.Images.Media.DATA };

                Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(proj[0]);
                    shotPath = cursor.getString(columnIndex);
                    cursor.close();
                }
            }

            try {
                this.sdk.postPresentation(shotPath);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } else if ((requestCode == BroadcastActions.requestCodeConference) && (resultCode == BroadcastActions.requestCodeSelectMember)) {
            // Contacts come back under extraMemberChoosed, and the member list opens before
            // dialing.
            if (data != null) {
                ArrayList<Contact> contacts = (ArrayList) data.getExtras().get(BroadcastActions.extraMemberChoosed);
                showMemberPopup();
                for (Contact contact : contacts) {
                    // As the console's "Add" dials: the account address the picker keeps in
                    // position, else the email, under the contact's name.
                    this.sdk.callParticipantEx(AppHelper.isInvalidString(contact.getPosition())
                            ? contact.getEmail() : contact.getPosition(), contact.getName());
                }
                if (!contacts.isEmpty()) {
                    AppHelper.showToast(this, getResources().getString(R.string.str_connecting));
                }
                hidePopupWindow(meetingControlPopup);
                if (app.getLoggedIn()) {
                    sendNoticeToContacts(contacts);
                }
            }
        }
    }

    /**
     * Back never closes the call directly: it hides the overlays and goes through the leave flow.
     */
    @Override
    public void onBackPressed() {
        hideControlsDelayed(0);
        onLeaveRequested();
    }

    /**
     * Single click handler for every view of this screen and its popups. On each click the share
     * URL is built first, by putting extractedCode into the api_share format.
     */
    @Override
    public void onClick(final View v) {
        String extractedContent = String.format(this.app.getNoticeUrl(R.string.api_share), this.extractedCode);
        switch (v.getId()) {
            case R.id.sharepic_relative:
            case R.id.sharepic_image:
                // Sharing needs someone in the call and storage permission; toggleSharePic runs
                // only after the permission is granted.
                if (this.participants == null || this.participants.length == 0) {
                    AppHelper.showToast(getApplicationContext(), getResources().getString(R.string.str_notin_yet));
                } else {
                    PermissionActivity.requestPermissions(this, getResources().getString(R.string.str_permission_storage), Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionActivity.PermissionCallback2() {
                        @Override
                        public void onGranted(String... permission) {
                            toggleSharePic(v);
                        }
                    });
                }
                break;
            case R.id.return_image:
                exitWithFloatCheck();
                break;
            case R.id.switch_audio_image:
            case R.id.switch_relative:
                // This entry always switches to audio; it does not toggle.
                showAudioSwitchDialog();
                audioOnly = true;
                sdk.switchMediaMode(audioOnly);
                updateSwitchAudioText();
                if (switchAudioLayout != null) {
                    switchAudioLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.meeting_more_image:
                hideControlsDelayed(0);
                showMeetingControlPopup();
                break;
            case R.id.meeting_share_relative:
            case R.id.meeting_share_image:
                hideControlsDelayed(0);
                showAddAttendersPopup();
                break;
            case R.id.invite_mes_img:
            case R.id.invite_mes_text: {
                // Logged-in users send the company name from their user info; others send their
                // own display name.
                String phoneNumber = app.getLoggedIn() ? app.getUserInfo().getCompany() : findSelfDisplayName(participants);
                ShareUtils.shareDetailBySms(this, conference.getCreateTime(), phoneNumber, extractedContent);
                hidePopupWindow(addAttendersPopup);
                break;
            }
            case R.id.invite_weichar_img:
            case R.id.invite_weichar_text:
                ShareUtils.shareConferenceToWeChat(this, true, extractedContent, conference.getOrganizer(), conference.getMeetingId(), conference.getCreateTime(), conference.getParticipantCount());
                hidePopupWindow(addAttendersPopup);
                break;
            case R.id.invite_ema_img:
            case R.id.invite_ema_text: {
                String hostName = app.getLoggedIn() ? app.getUserInfo().getCompany() : findSelfDisplayName(participants);
                ShareUtils.shareConferenceByEmail(this, extractedContent, hostName, conference);
                hidePopupWindow(addAttendersPopup);
                break;
            }
            case R.id.invite_link_img:
            case R.id.invite_link_text:
                ShareUtils.copyToClipboard(this, extractedContent);
                hidePopupWindow(addAttendersPopup);
                break;

            case R.id.mc_lock_image:
            case R.id.mc_lock_text:
                // Repeated taps within the AppHelper.isFastClick window are dropped.
                if (AppHelper.isFastClick(5)) return;
                toggleMeetingLock();
                break;
            case R.id.mc_mute_text:
            case R.id.mc_muteall_text:
            case R.id.mc_mute_image:
                toggleMuteAllGuests();
                hidePopupWindow(this.meetingControlPopup);
                break;
            case R.id.mc_end_text:
            case R.id.mc_hangup_image:
                showEndMeetingDialog();
                hidePopupWindow(memberPopup);
                break;
            case R.id.call_button:
                if (this.addAccountEdit != null) {
                    callParticipants(this.addAccountEdit.getText().toString().trim());
                }

                hidePopupWindow(addByAccountPopup);
                hidePopupWindow(meetingControlPopup);

                break;
            case R.id.add_contact_img:
                openContactPicker();
                break;
            // Logged-in users pick contacts; others type accounts.
            case R.id.meeting_call_relative:
            case R.id.call_terminal_text:
                if (app.getLoggedIn()) {
                    openContactPicker();
                } else {

                    showAddByAccountPopup();
                }
                break;
            case R.id.mc_overridelayout_text:
            case R.id.mc_splitscreen_image:
                showScreenModeMenu();
                hidePopupWindow(memberPopup);
                break;
            case R.id.member_return_image:
            case R.id.member_return_text:
                hidePopupWindow(this.participantPermissionPopup);
                showMemberPopup();
                break;
            case R.id.participant_disconnbtn_text:
                disconnectSelectedParticipant();
                break;
            case R.id.screenmode1_image:
                // Each layout entry clears all highlights, marks itself, tells the SDK, and stores
                // the mode in the app so that highlightScreenMode can find it later.
                resetScreenModeIcons();
                this.screenMode1Image.setImageResource(R.drawable.screen1_down);
                this.sdk.overrideLayout(EnumUtils.LAYOUT_MODE.LAYOUT_MODE_1_0, false);
                this.app.setLayoutMode(EnumUtils.LAYOUT_MODE.LAYOUT_MODE_1_0);
                this.screenModePopup.dismiss();
                break;
            case R.id.screenmode2_image:
                resetScreenModeIcons();
                this.screenMode2Image.setImageResource(R.drawable.screen2_down);
                this.sdk.overrideLayout(EnumUtils.LAYOUT_MODE.LAYOUT_MODE_4_0, false);
                this.app.setLayoutMode(EnumUtils.LAYOUT_MODE.LAYOUT_MODE_4_0);
                this.screenModePopup.dismiss();
                break;
            case R.id.screenmode3_image:
                resetScreenModeIcons();
                this.screenMode3Image.setImageResource(R.drawable.screen3_down);
                this.sdk.overrideLayout(EnumUtils.LAYOUT_MODE.LAYOUT_MODE_1_7, false);
                this.app.setLayoutMode(EnumUtils.LAYOUT_MODE.LAYOUT_MODE_1_7);
                this.screenModePopup.dismiss();
                break;
            case R.id.screenmode4_image:
                resetScreenModeIcons();
                this.screenMode4Image.setImageResource(R.drawable.screen4_down);
                this.sdk.overrideLayout(EnumUtils.LAYOUT_MODE.LAYOUT_MODE_1_21, false);
                this.app.setLayoutMode(EnumUtils.LAYOUT_MODE.LAYOUT_MODE_1_21);
                this.screenModePopup.dismiss();
                break;
            case R.id.meeting_data_relative:
                hideControlsDelayed(0);
                showVideoDataPopup();
                break;
            case R.id.close_text:
                if (this.videoDataPopup != null) {
                    hidePopupWindow(this.videoDataPopup);
                }
                break;
            case R.id.shot_text:
                // Order matters: the share popup captures dataLayout while the statistics popup is
                // still up, then that popup closes, and the JPEG is written from a compressed copy
                // of the snapshot.
                PermissionActivity.requestPermissions(this, getResources().getString(R.string.str_permission_storage), Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionActivity.PermissionCallback2() {
                    @Override
                    public void onGranted(String... permission) {
                        showSharePopup();
                        hidePopupWindow(videoDataPopup);
                        captureView(dataLayout);
                        shareFile = saveBitmapToFile(compressBitmap(shareBitmap));
                    }
                });
                break;
            case R.id.meeting_members_relative:
            case R.id.members_relative: {
                hideControlsDelayed(0);
                if (this.participants == null || this.participants.length == 0) {
                    AppHelper.showToast(getApplicationContext(), getResources().getString(R.string.str_notin_yet));
                } else {
                    showMemberPopup();
                }
                break;
            }
            case R.id.close_image:
                hideControlsDelayed(0);
                onLeaveRequested();
                break;
            case R.id.selfview_image:
                toggleSelfView(v);
                break;
            case R.id.video_image:
                toggleVideo(v);
                break;
            case R.id.mic_image:
                toggleMic(v);
                break;
            case R.id.speaker_image:
                // With a headset plugged in, the speaker button does nothing.
                if (headsetOn) {
                    v.setClickable(false);
                } else {
                    v.setClickable(true);
                    toggleSpeaker(v);
                }
                break;
            case R.id.switchcamera_image:
                switchCamera();
                break;
            // The first share entry sends a freshly compressed bitmap; the other three send the
            // saved shareFile.
            case R.id.share_data_weixin_linear:
                ShareUtils.shareImageToWeChat(this, 0, compressBitmap(this.shareBitmap));
                break;
            case R.id.share_data_qq_linear:
                ShareUtils.shareImageToQQ(this, shareFile);
                break;
            case R.id.share_data_email_linear:
                ShareUtils.shareFileByEmail(this, shareFile);
                break;
            case R.id.share_data_more_linear:
                ShareUtils.shareImageByIntent(this, shareFile);
                break;
            case R.id.pst_image:
            case R.id.videoSurfaceView:
            case R.id.video_zoomlayout:
                toggleControls();
                break;
            case R.id.msg_image:
            case R.id.chat_relative:
                if (this.participants == null || this.participants.length == 0) {
                    AppHelper.showToast(getApplicationContext(), getResources().getString(R.string.str_notin_yet));
                } else {
                    openChatroom();
                }
                break;
            case R.id.audio_image:
                if (this.participants == null || this.participants.length == 0) {
                    AppHelper.showToast(getApplicationContext(), getResources().getString(R.string.str_notin_yet));
                } else {
                    toggleAudioMode(v);
                }
                break;
            // Recording needs a login; users who are not logged in get the login prompt.
            case R.id.record_relative: {
                if (MyApplication.getInstance().getLoggedIn()) {
                    toggleRecording();
                } else {
                    showLoginDialog();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Order matters: the translucent status bar is set before super, app and sdk before
     * readIntentExtras, the extras before initViews, and the views before the receivers, timer and
     * menu update that touch them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppHelper.setTranslucentStatusBar(this);
        super.onCreate(savedInstanceState);
        Log.i(TAG, "Created");
        instance = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_video);

        this.app = MyApplication.getInstance();
        this.sdk = this.app.getSdk();
        readIntentExtras();
        initViews();
        registerBroadcastReceivers();
        // Headset state is read once here; later changes come from the headset broadcast.
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        headsetOn = audioManager.isWiredHeadsetOn();
        setSpeakerphone(speakerOff);
        registerScreenReceiver();
        startTimer();
        updateMoreMenuVisibility();
        refreshParticipants();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * If the floating window is showing, the call stays up and only the video view is detached.
     * Otherwise a running picture share is stopped and the call released. Receivers and the timer
     * are removed in both cases.
     */
    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy begin");
        instance = null;
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
        }

        if (!FloatWindowHelper.getInstance().isShowing() && this.sharingPic) {
            LogUtils.logDebug("onDestroyPic", "doStopSharePic");
            stopSharePic();
        }
        unregisterReceivers();
        unregisterScreenReceiver();
        if (FloatWindowHelper.getInstance().isShowing()) {
            this.sdk.setVideoView(null);
        } else {
            releaseMeetingResources();
        }

        if (timer != null) {
            timer.cancel();
        }
        Log.i(TAG, "onDestroy end");
        super.onDestroy();
    }

    /**
     * Log tag used by onCreate and onDestroy.
     */
    private static String TAG = "VideoActivity";

}
