/*
 * Runs the one-to-one call screen. onCreate binds the views, then reads the launching intent and
 * takes one of three paths: ring for an incoming call, place an outgoing call with a ringback
 * tone, or resume a call handed back from the floating window. It then subscribes to call events
 * on EventBus and to wired-headset broadcasts. Each CALL_UI event reruns updateUi, which reads the
 * active call item from CloudManager, switches the answer, in-call and video layouts, restarts a
 * once-a-second status timer, and attaches or detaches the local and remote video canvases.
 * Speaker, mute and headset state live in fields and are pushed to the media device, while answer,
 * decline and back actions write call records or hand the call to a floating window through an
 * intent.
 */
package com.torlatec.webrtcclient.p2pcall.juphone;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlatec.webrtcclient.commonutils.LogUtils;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.juphoon.cloud.JCCallItem;
import com.juphoon.cloud.JCMediaDeviceVideoCanvas;
import com.torlatec.webrtcclient.ImageLoader;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.commonutils.FloatWindowPermission;
import com.torlatec.webrtcclient.conference.ConferenceJsonParser;
import com.torlatec.webrtcclient.conference.FloatWindowHelper;
import com.torlatec.webrtcclient.contact.Contact;
import com.torlatec.webrtcclient.contact.ContactApi;
import com.torlatec.webrtcclient.p2pcall.CallLogManager;
import com.torlatec.webrtcclient.p2pcall.CallRecord;
import com.torlatec.webrtcclient.p2pcall.CallResult;
import com.torlatec.webrtcclient.p2pcall.CallSaveData;
import com.torlatec.webrtcclient.p2pcall.juphone.a.CallItemUtils;
import com.torlatec.webrtcclient.p2pcall.juphone.a.CloudManager;
import com.torlatec.webrtcclient.p2pcall.juphone.a.b.CallEvent;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every call button routes its clicks to onClick. The small video layout also gets onTouch, which
 * lets the user drag it around the screen.
 */
public class CallActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener {

    // UI block
    private ImageView photoImage;
    private TextView outcomingText;
    private TextView callRemindText;
    private View videoInLayout;
    private View audioInLayout;
    private View inviteText;
    private ViewGroup audioAnswerButton;
    private View videoInCallLayout;
    private ViewGroup muteVideoButton;
    private ImageView muteImage;
    private TextView muteText;
    private ViewGroup speakerButton;
    private ImageView speakerImage;
    private TextView speakerText;
    private ViewGroup switchCameraButton;
    private ImageView switchCameraImage;
    private TextView photoText;
    private TextView userIdText;
    private ViewGroup nameGroup;
    private RelativeLayout largeVideoLayout;
    private RelativeLayout smallVideoLayout;
    private View hangupOutgoingButton;
    private TextView callInfoText;
    private TextView netStatusText;
    private ImageView smallImage;
    /**
     * Toggled by onFullScreen. While true for a talking video call, the call info text, in-call
     * controls and small image are hidden.
     */
    private boolean fullScreen = false;
    /**
     * Opened in onCreate from the PREF_OUTCOMING file. The outgoing path stores the callee's name
     * here.
     */
    private SharedPreferences preferences;

    /**
     * True while a wired headset is plugged in. applySpeakerState then forces the speaker off and
     * updateAudioControls disables the speaker button. It starts from the intent extra, onCreate
     * replaces it with AudioManager.isWiredHeadsetOn, and plug broadcasts update it after that.
     */
    private boolean headsetOn = false;
    private BroadcastReceiver headsetReceiver = null;
    private String logTag = "CallActivity";
    /**
     * Holds the extraCallType extra. Only "INCOMECALL" selects the ringing path; any other value,
     * including null, takes the outgoing path.
     */
    private String callAction;
    /**
     * True when this device placed the call. It selects the stored callee name over the call
     * item's display name and keeps the calling texts visible until the call is talking.
     */
    private boolean isOutcoming = false;
    /**
     * Holds "FROMP2P" when the activity is relaunched from the floating window with the call
     * already running.
     */
    private String fromSource;
    // move small-view
    private int touchDownX;
    private int touchDownY;
    /**
     * Raw position at ACTION_DOWN. It is compared with the position at ACTION_UP to tell a tap
     * from a drag.
     */
    private int touchStartX;
    private int touchStartY;
    private int touchUpX;
    private int touchUpY;
    /**
     * Value returned by onTouch. When ACTION_UP returns true, the view's own click handling does
     * not get the event, so a drag does not also swap the videos.
     */
    private boolean isDragged = false;
    /**
     * Edges the small layout would take after the current move, clamped to the screen, then turned
     * into layout margins.
     */
    private int boundLeft = 0;
    private int boundTop = 0;
    private int boundRight = 0;
    private int boundBottom = 0;
    /**
     * At most one timer runs at a time. startCallInfoTimer cancels the old one first, and it is
     * cancelled when no call items remain or in onDestroy.
     */
    private Timer refreshTimer;
    /**
     * Local camera preview canvas, null while no preview is shown. Which layout holds its view
     * depends on isSwapped.
     */
    private JCMediaDeviceVideoCanvas localCanvas;
    /**
     * Remote render canvas, null while the peer sends no video. Like the local canvas, its parent
     * layout depends on isSwapped.
     */
    private JCMediaDeviceVideoCanvas remoteCanvas;
    /**
     * Taken from the "calltype" extra on the outgoing path. "video" and "audio" each place a call;
     * any other value places none.
     */
    private String callMediaType="";
    /**
     * False puts the local view in the small layout and the remote view in the large one; true
     * reverses them. removeLocalVideo and removeRemoteVideo rely on this to pick the parent.
     */
    private boolean isSwapped = false;

    /**
     * Usually replaced by the intent's call log extra. Answer and decline actions write it back
     * through CallLogManager.
     */
    private CallRecord callRecord = new CallRecord();
    /**
     * Filled asynchronously by loadContactInfo and null until its callback runs.
     */
    private Contact contactInfo;

    /**
     * Requested microphone mute state. applyMicMute is called only when this flag differs from the
     * call item's getMute(), so the flag can be set before the call is talking and applied later.
     */
    private boolean isMicMuted = false;
    /**
     * Requested speaker routing. applySpeakerState ignores it while headsetOn is true.
     */
    private boolean isSpeakerOn = true;
    /**
     * Only read from the FROMP2P intent and passed back out in returnToConference.
     */
    private boolean isAudioCall = false;
    /**
     * Shared by the ringtone and the ringback tone. stopRingtone releases whichever one is
     * playing.
     */
    private MediaPlayer ringPlayer = null;

    /**call save info*/
    private CallSaveData callTracker = null;

    /**
     * Only finishes the activity. The media, receiver and timer cleanup happens in onDestroy.
     */
    private void closeActivity() {
        finish();
    }

    /**
     * The first view is removed from the small layout and the second from the large one.
     * swapVideoViews pairs this with addVideoViews using the opposite order.
     */
    private void removeVideoViews(View smallView, View largeView) {
        smallVideoLayout.removeView(smallView);
        largeVideoLayout.removeView(largeView);
    }

    /**
     * Loads the contact's details, then shows the contact's head image.
     */
    private void loadContactInfo(String contactId) {
        // The callback builds a new Contact from the returned JSON object. JSONObject.getString
        // throws when a key is missing, so one absent field skips every later setter and also
        // loadHeadImage.
        ContactApi.getContactInfoById(contactId, new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object jsonObject) {
                Log.i("apiGetContactInfoById", "apiGetContactInfoById Success");
                Log.i("apiGetContactInfoById", jsonObject.toString());
                contactInfo = new Contact();
                try {
                    contactInfo.setHeadImageUrl(((JSONObject) jsonObject).getString("headImageUrl"));
                    contactInfo.setWechat(((JSONObject) jsonObject).getString("id"));
                    contactInfo.setName(((JSONObject) jsonObject).getString("name"));
                    contactInfo.setPhoneNumber(((JSONObject) jsonObject).getString("phone"));
                    contactInfo.setEmail(((JSONObject) jsonObject).getString("email"));
                    contactInfo.setCompany(((JSONObject) jsonObject).getString("deptName"));
                    contactInfo.setAvatar(((JSONObject) jsonObject).getString("positionName"));
                    contactInfo.setDepartment(((JSONObject) jsonObject).getString("number"));

                    // The head image value is a path placed into the portal's head-url format
                    // string. The result replaces the raw value set a few lines above.
                    String sHeadImagePath = ((JSONObject) jsonObject).getString("headImageUrl");
                    String sHeadPortalUrl = String.format(MyApplication.getInstance().getPortalServerUrl(R.string.head_url), sHeadImagePath);
                    contactInfo.setHeadImageUrl(sHeadPortalUrl);

                    // "collected" is optional; when it is absent the contact keeps its default
                    // verified value.
                    if (((JSONObject) jsonObject).has("collected"))
                        contactInfo.setVerified(((JSONObject) jsonObject).getBoolean("collected"));

                    // Only the first element of "accounts" supplies the address and the optional
                    // status.
                    if (((JSONObject) jsonObject).has("accounts")) {
                        JSONArray jArray = ((JSONObject) jsonObject).getJSONArray("accounts");
                        if (jArray.length() > 0) {
                            JSONObject accountObject = (JSONObject) jArray.get(0);
                            contactInfo.setAddress(accountObject.getString("address"));

                            if (accountObject.has("status"))
                                contactInfo.setStatus(accountObject.getString("status"));
                        }
                        // If the first account gave no usable address, the raw text of "accounts"
                        // becomes the address. The literal empty array "[]" is excluded.
                        if (contactInfo.getAddress().isEmpty() && AppHelper.isInvalidString(contactInfo.getAddress()))
                        {
                            if (!"[]".equals(((JSONObject) jsonObject).getString("accounts").trim())) {
                                contactInfo.setAddress(((JSONObject) jsonObject).getString("accounts"));
                            }
                        }
                    }

                    // Called only after contactInfo is fully set, because loadHeadImage reads the
                    // formatted head URL from it.
                    loadHeadImage();

                } catch (JSONException e) {
                    // A parse error is only printed. contactInfo stays partly filled and no head
                    // image is loaded.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String msg) {
                Log.i("callApiContactInfoById", "callApiContactInfoById Fail" + msg);
            }
        });
    }

    /**
     * The views are appended as the last child of each layout. updateVideoStreams instead inserts
     * at index 0.
     */
    private void addVideoViews(View smallView, View largeView) {
        smallVideoLayout.addView(smallView);
        largeVideoLayout.addView(largeView);
    }

    /**
     * Must run after bindViews and after callTracker is created, because every branch touches
     * views or the tracker.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            fromSource = bundle.getString("FROM", "");

            // Relaunch from the floating window: the call already exists, so the saved flags are
            // restored and pushed to the device instead of ringing or dialling.
            if ("FROMP2P".equals(fromSource)) {
                isAudioCall =  bundle.getBoolean("ISAUDIO", false);
                isMicMuted = bundle.getBoolean("MUTEMIC", false);
                // MUTESPEAKER carries the device's actual speaker state at hand-off, so it becomes
                // isSpeakerOn again here.
                isSpeakerOn = bundle.getBoolean("MUTESPEAKER", false);
                headsetOn = bundle.getBoolean("ISHEADSETON", false);
                isOutcoming = bundle.getBoolean("ISOUTCOMING", false);
                callRecord = (CallRecord) bundle.get("CALLLOG");

                //for Debug
                Log.d("IntentData", "   isSpeaker          " + isSpeakerOn);
                Log.d("IntentData", "   isHeadsetOn          "+ headsetOn);
                applySpeakerState();

                // The active call item is dereferenced without a null check, so a call must still
                // exist when the activity is relaunched this way.
                JCCallItem callItem = CallItemUtils.getActiveCallItem();
                if (isMicMuted != callItem.getMute()) {
                    applyMicMute();
                }

            } else {
                callAction = bundle.getString(BroadcastActions.extraCallType);

                // Incoming path: the speaker is switched on and the default ringtone loops until
                // stopRingtone runs.
                if ("INCOMECALL".equals(callAction)) {

                    //for save call info
                    callTracker.setCallType("income");

                    callRecord = (CallRecord) bundle.get(BroadcastActions.extraCallLog);
                    isSpeakerOn = true;
                    applySpeakerState();
                    playRingtone();
                } else {
                    //for save call info
                    callTracker.setCallType("outcal");

                    // Outgoing path: the speaker is switched off, the ringback loops, and the
                    // number gets the prefix from AppHelper.addCciPrefix before dialling. The
                    // second call argument is true only for video.
                    isSpeakerOn = false;
                    applySpeakerState();

                    playRingback();
                    callRecord = (CallRecord) bundle.get(BroadcastActions.extraCallLog);
                    callMediaType = (String) bundle.get("calltype");
                    if ("video".equals(callMediaType)) {
                        CloudManager.getInstance().call.call(AppHelper.addCciPrefix(callRecord.getPhone()), true);
                    } else if ("audio".equals(callMediaType)) {
                        CloudManager.getInstance().call.call(AppHelper.addCciPrefix(callRecord.getPhone()), false);
                    }

                    // commit writes the callee name synchronously before the call proceeds.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(getString(R.string.PREF_OUTCOMING_NAME), callRecord.getName());
                    editor.commit();

                    isOutcoming = true;

                    //Communication flag
                    MyApplication.getInstance().enabledFlag = true;
                }

                // The time, name and number are recorded for both the incoming and outgoing paths,
                // but not for the FROMP2P path.
                callTracker.setCallTime(System.currentTimeMillis());
                callTracker.setName(callRecord.getName());
                callTracker.setTelphone(callRecord.getExtra());
            }
            // Runs on all three paths, so callRecord must be set by now. On the FROMP2P path it
            // comes from the CALLLOG extra.
            loadContactInfo(callRecord.getPhone());
        }
    }

    /**
     * Looks up and wires every view once. Several buttons stay local variables because onClick
     * tells them apart by id.
     */
    private void bindViews() {
        this.photoImage = this.findViewById(R.id.photo_img);
        this.outcomingText = this.findViewById(R.id.outcoming_text);
        this.callRemindText = this.findViewById(R.id.call_remind_text);
        this.videoInLayout = this.findViewById(R.id.layoutVideoIn);
        this.inviteText = this.findViewById(R.id.invite_text);
        ViewGroup videoAnswerButton = this.findViewById(R.id.btnVideoAnswerVideoIn);
        videoAnswerButton.setOnClickListener(this);
        this.audioAnswerButton = this.findViewById(R.id.btnAudioAnswerVideoIn);
        audioAnswerButton.setOnClickListener(this);
        ViewGroup videoRejectButton = this.findViewById(R.id.btnTermVideoIn);
        videoRejectButton.setOnClickListener(this);
        // voice call view
        this.audioInLayout = this.findViewById(R.id.layoutAudioIn);
        // This local variable shadows the field of the same name. The field keeps the audio-answer
        // button of the incoming video layout, which updateUi hides for audio calls.
        ViewGroup audioAnswerButton = this.findViewById(R.id.btnAnswerAudioIn);
        audioAnswerButton.setOnClickListener(this);
        ViewGroup audioRejectButton = this.findViewById(R.id.btnTermAudioIn);
        audioRejectButton.setOnClickListener(this);
        // video in-call
        this.videoInCallLayout = this.findViewById(R.id.layoutVideoInCall);
        this.muteVideoButton = this.findViewById(R.id.btnMuteVideoInCall);
        muteVideoButton.setOnClickListener(this);
        this.muteImage = findViewById(R.id.mute_image_videoInCall);
        this.muteText = this.findViewById(R.id.mute_text_videoInCall);
        this.speakerButton = this.findViewById(R.id.btnSpeakerVideoInCall);
        speakerButton.setOnClickListener(this);
        this.speakerImage = findViewById(R.id.speaker_image_videoInCall);
        this.speakerText = this.findViewById(R.id.speaker_text_videoInCall);
        this.switchCameraButton = this.findViewById(R.id.btnSwichtCameraVideoInCall);
        switchCameraButton.setOnClickListener(this);
        this.switchCameraImage = this.findViewById(R.id.switchcamera_image_videoInCall);
        ViewGroup hangupVideoInCallButton = this.findViewById(R.id.btnTermVideoInCall);
        hangupVideoInCallButton.setOnClickListener(this);
        this.photoText = findViewById(R.id.photo_text);
        this.userIdText = findViewById(R.id.txtUserId);
        this.nameGroup = findViewById(R.id.name_viewgroup);
        this.largeVideoLayout = findViewById(R.id.layoutCall_large);
        this.smallVideoLayout = findViewById(R.id.layoutCall_small);
        // The small layout takes both clicks, which swap the videos, and touches, which drag it.
        smallVideoLayout.setOnClickListener(this);
        smallVideoLayout.setOnTouchListener(this);
        // Both video layouts stay hidden until updateVideoStreams shows them once the call is
        // talking.
        largeVideoLayout.setVisibility(View.GONE);
        smallVideoLayout.setVisibility(View.GONE);
        callInfoText = findViewById(R.id.txtCallInfo);
        netStatusText = findViewById(R.id.txtNetStatus);
        this.hangupOutgoingButton = this.findViewById(R.id.btnTermVideoOutCall);
        hangupOutgoingButton.setOnClickListener(this);
        this.smallImage = findViewById(R.id.small_img);
        smallImage.setOnClickListener(this);
    }

    /**
     * The receiver is kept in a field so onDestroy can unregister the same instance.
     */
    private void registerHeadsetReceiver() {
        headsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    handleHeadsetPlug(intent);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the last plug state
        // at once and handleHeadsetPlug runs soon after onCreate.
        registerReceiver(headsetReceiver, intentFilter);
    }

    /**
     * Loops the device's default ringtone on the voice-call stream. Any failure is printed and the
     * call screen carries on without a tone.
     */
    private void playRingtone() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

            ringPlayer = new MediaPlayer();
            ringPlayer.reset();
            ringPlayer.setDataSource(this, notification);
            ringPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            ringPlayer.prepare();
            ringPlayer.setLooping(true);
            ringPlayer.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ringPlayer is set to null after release, so the repeated calls from the answer buttons,
     * updateUi and onDestroy do nothing after the first.
     */
    private void stopRingtone() {
        try {
            if (ringPlayer != null) {
                ringPlayer.stop();
                ringPlayer.release();
                ringPlayer = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void updateUi() {
        Log.d("updateUI", "        updateUI        ");
        List<JCCallItem> items = CloudManager.getInstance().call.getCallItems();
        if (items.size() == 0) {
            stopCallInfoTimer();
            closeActivity();
        } else {
            JCCallItem item = CallItemUtils.getActiveCallItem();

            startCallInfoTimer();

            // With exactly one call, the name is shown and its last two characters become the
            // avatar text. For example, "abcde" shows "de"; a one-character name leaves the avatar
            // text empty.
            boolean isSimpleState = items.size() == 1;
            this.userIdText.setVisibility(isSimpleState ? View.VISIBLE : View.GONE);
            if (isSimpleState) {
                String userId = isOutcoming ? callRecord.getName() : item.getDisplayName();
                String sShortNames = "";
                if (userId.length() >= 2) {
                    sShortNames = userId.substring(userId.length() - 2);
                }

                userIdText.setText(userId);
                photoText.setText(sShortNames);
            }
            boolean isVideo = item.getVideo();
            // direction 0 with state 1: an incoming call that is still ringing
            boolean isIncoming = item.getDirection() == 0 && item.getState() == 1;

            // state 3: the call is talking
            boolean isOutcoming_status = isOutcoming && item.getState() != 3;

            outcomingText.setVisibility(isOutcoming_status ? View.VISIBLE : View.GONE);
            callRemindText.setVisibility(isOutcoming_status ? View.VISIBLE : View.GONE);

            // Worked cases: a ringing incoming video call shows videoInLayout, the audio-answer
            // button and the invite text. A talking outgoing audio call shows only
            // videoInCallLayout among these. For video calls, updateVideoStreams makes
            // videoInCallLayout visible once the call is talking.
            this.audioInLayout.setVisibility(isVideo || !isIncoming ? View.GONE : View.VISIBLE);
            this.videoInLayout.setVisibility(!isVideo || !isIncoming ? View.GONE : View.VISIBLE);

            this.audioAnswerButton.setVisibility(!isVideo || !isIncoming ? View.GONE : View.VISIBLE);
            this.inviteText.setVisibility(!isIncoming ? View.GONE : View.VISIBLE);

            this.hangupOutgoingButton.setVisibility(isOutcoming && isVideo ? View.VISIBLE : View.GONE);

            this.videoInCallLayout.setVisibility(isVideo || isIncoming ? View.GONE : View.VISIBLE);

            // Once talking, the ring stops and any mute requested earlier is applied, then the
            // mute and speaker buttons are refreshed.
            if (item.getState() == 3) {
                if (isVideo) {
                    this.callInfoText.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
                    this.userIdText.setVisibility(View.GONE);
                } else {
                    this.callInfoText.setVisibility(View.VISIBLE);
                    this.userIdText.setVisibility(View.VISIBLE);
                }

                this.smallImage.setVisibility(View.VISIBLE);

                stopRingtone();

                if (isMicMuted != item.getMute()) {
                    applyMicMute();
                }

                updateAudioControls();
            }
            if (isVideo) {
                switchCameraButton.setVisibility(View.VISIBLE);
                speakerButton.setVisibility(View.GONE);
                updateVideoStreams();
            } else {
                switchCameraButton.setVisibility(View.GONE);
                speakerButton.setVisibility(View.VISIBLE);
                // Audio calls detach any video views that remain, for example after the peer stops
                // sending video.
                removeLocalVideo();
                removeRemoteVideo();

            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void updateVideoStreams() {
        JCCallItem item = CallItemUtils.getActiveCallItem();
        if (localCanvas == null && item.getUploadVideoStreamSelf()) {
            localCanvas = CloudManager.getInstance().mediaDevice.startCameraVideo(0);
            if (localCanvas != null) {
                localCanvas.getVideoView().setZOrderMediaOverlay(true);
                localCanvas.getVideoView().setId(View.generateViewId());
                smallVideoLayout.addView(localCanvas.getVideoView(), 0);
            }
        } else if (!item.getUploadVideoStreamSelf()) {
            removeLocalVideo();
        }

        // When talking, the full video UI is shown and the speaker is forced on, which overrides
        // any earlier speaker toggle each time this runs.
        if (item.getState() == 3) {
            hangupOutgoingButton.setVisibility(View.GONE);
            nameGroup.setVisibility(View.INVISIBLE);
            videoInCallLayout.setVisibility(View.VISIBLE);
            largeVideoLayout.setVisibility(View.VISIBLE);
            smallVideoLayout.setVisibility(View.VISIBLE);

            isSpeakerOn = true;
            applySpeakerState();

            // The remote view is started from the item's render id and added to the large layout.
            // It is detached again when the peer stops uploading.
            if (remoteCanvas == null && item.getUploadVideoStreamOther()) {
                remoteCanvas = CloudManager.getInstance().mediaDevice.startVideo(item.getRenderId(), 0);
                remoteCanvas.getVideoView().setId(View.generateViewId());
                largeVideoLayout.addView(remoteCanvas.getVideoView(), 0);
            } else if (remoteCanvas != null && !item.getUploadVideoStreamOther()) {
                removeRemoteVideo();
            }
        }
    }

    /**
     * Detaches the preview from whichever layout isSwapped says holds it, then drops the canvas so
     * the next updateVideoStreams starts a new one. It does not call stopVideo, which is why
     * onDestroy stops the canvases before calling this.
     */
    private void removeLocalVideo() {
        if (localCanvas != null) {
            if (!isSwapped) {
                smallVideoLayout.removeView(localCanvas.getVideoView());
            } else {
                largeVideoLayout.removeView(localCanvas.getVideoView());
            }

            localCanvas = null;
        }
    }

    /**
     * Mirrors removeLocalVideo: when swapped the remote view sits in the small layout, otherwise
     * in the large one.
     */
    private void removeRemoteVideo() {
        if (remoteCanvas != null) {
            if (isSwapped) {
                smallVideoLayout.removeView(remoteCanvas.getVideoView());
            } else {
                largeVideoLayout.removeView(remoteCanvas.getVideoView());
            }

            remoteCanvas = null;
        }
    }

    /**
     * The TimerTask runs on the timer's own thread, so post hands each update to the UI thread. It
     * fires immediately and then every 1000 ms, and only updates the texts while exactly one call
     * item exists.
     */
    private void startCallInfoTimer() {
        if (refreshTimer != null) {
            stopCallInfoTimer();
        }

        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                callInfoText.post(new Runnable() {
                    @Override
                    public void run() {
                        List<JCCallItem> items = CloudManager.getInstance().call.getCallItems();
                        if (items.size() == 1) {
                            JCCallItem item = CallItemUtils.getActiveCallItem();
                            if (item != null) {
                                callInfoText.setText(CallItemUtils.getCallStateText(item));
                                netStatusText.setText(CallItemUtils.getNetStatusText(item));
                            }
                        }
                    }
                });
            }
        }, 0, 1 * 1000);
    }

    private void stopCallInfoTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Called from onPostCreate and onFullScreen. The call info text shows only for a talking video
     * call outside full screen. The controls and small image are toggled only for a talking call
     * that is not a ringing incoming one.
     */
    private void updateFullScreenLayout() {
        AppHelper.setImmersiveMode(this, !fullScreen);
        AppHelper.setFullScreenFlag(this, fullScreen);
        JCCallItem item = CallItemUtils.getActiveCallItem();
        boolean isIncoming = false;
        if (item != null) {
            isIncoming = item.getDirection() == 0 && item.getState() == 1;
        }

        if (item != null && item.getVideo()) {
            this.callInfoText.setVisibility(fullScreen || item.getState() != 3 ?
                    View.GONE : View.VISIBLE);
            if (item.getState() == 3 && !isIncoming) {
                if (fullScreen) {
                    this.videoInCallLayout.setVisibility(View.GONE);
                    this.smallImage.setVisibility(View.GONE);
                } else {
                    this.smallImage.setVisibility(View.VISIBLE);
                    this.videoInCallLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The flag always flips, but the SDK is only touched while the call is talking. For example,
     * muting while ringing turns the flag from false to true, and updateUi applies it when state 3
     * arrives and the item still reports unmuted.
     */
    private void toggleMute() {
        JCCallItem item = CallItemUtils.getActiveCallItem();
        if (item.getState() == 3) {
            applyMicMute();
        }

        isMicMuted = !isMicMuted;
    }

    /**
     * onClick flips isSwapped before calling this, so the views are removed from their old layouts
     * and re-added in the new order. Whichever view goes into the small layout gets media-overlay
     * z-order. Nothing moves unless both canvases exist.
     */
    private void swapVideoViews() {
        if (localCanvas != null && remoteCanvas != null) {
            if (isSwapped) {
                removeVideoViews(localCanvas.getVideoView(), remoteCanvas.getVideoView());
                localCanvas.getVideoView().setZOrderMediaOverlay(false);
                remoteCanvas.getVideoView().setZOrderMediaOverlay(true);
                addVideoViews(remoteCanvas.getVideoView(), localCanvas.getVideoView());
            } else {
                removeVideoViews(remoteCanvas.getVideoView(), localCanvas.getVideoView());
                remoteCanvas.getVideoView().setZOrderMediaOverlay(false);
                localCanvas.getVideoView().setZOrderMediaOverlay(true);
                addVideoViews(localCanvas.getVideoView(), remoteCanvas.getVideoView());
            }
        }
    }

    /**
     * Without overlay permission, the user gets a toast and the permission request screen and the
     * call stays here. With permission, the call moves to the floating window.
     */
    private void checkFloatPermission() {
        if (!FloatWindowPermission.hasOverlayPermission(CallActivity.this)) {
            AppHelper.showToast(CallActivity.this, "未开启悬浮窗权限！请手动开启!");
            FloatWindowPermission.requestOverlayPermission(CallActivity.this);
        } else {
            returnToConference();
        }
    }

    /**
     * Hands the call to the floating window, then finishes. The duration is in seconds: if now is
     * 1,000,120,000 ms and talking began at 1,000,000 s, the extra is 120.
     */
    private void returnToConference() {
        JCCallItem item = CallItemUtils.getActiveCallItem();
        long diff = System.currentTimeMillis() / 1000 - item.getTalkingBeginTime();
        int duration = (int) diff;

        Intent intent = new Intent();
        // These extras use the same keys readIntentExtras reads on the FROMP2P path, so the state
        // round-trips when the activity is reopened.
        intent.putExtra("ConferenceDuration", duration);
        intent.putExtra("MUTEMIC", isMicMuted);
        intent.putExtra("MUTESPEAKER", CloudManager.getInstance().mediaDevice.isSpeakerOn());

        intent.putExtra("ISHEADSETON", headsetOn);
        intent.putExtra("ISAUDIO", isAudioCall);
        intent.putExtra("FROM", "FROMP2P");
        intent.putExtra("ISOUTCOMING", isOutcoming);
        intent.putExtra("CALLLOG", callRecord);

        Log.d("IntentData", "   isHeadsetOn          "+ headsetOn);
        Log.d("IntentData", "   MUTESPEAKER          "+ headsetOn);

        FloatWindowHelper.getInstance().show(this, intent);
        // Because the floating window is now showing, onDestroy skips stopping the video and
        // clearing the inCall flag.
        closeActivity();
    }

    /**
     * Loops the bundled callout sound through an android.resource URI on the voice-call stream,
     * with the same failure handling as playRingtone.
     */
    private void playRingback() {
        try {

            ringPlayer = new MediaPlayer();
            ringPlayer.reset();
            Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.raw.callout);
            ringPlayer.setDataSource(this, uri);
            ringPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            ringPlayer.prepare();
            ringPlayer.setLooping(true);
            ringPlayer.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the record as successful with the current time. It is called when the user answers.
     */
    private void saveCallLog() {
        callRecord.setResult(CallResult.Success);
        callRecord.setTime(System.currentTimeMillis());
        CallLogManager.updateRecord(this, callRecord);
    }

    /**
     * Answers with video off. The SDK's boolean result becomes "success" or "aborted" in the
     * tracker, which is saved right away.
     */
    public void answerAsAudio() {
        JCCallItem callItem = CallItemUtils.getActiveCallItem();
        boolean result = CloudManager.getInstance().call.answer(callItem, false);

        callTracker.setCallResult(result ? "success" : "aborted");
        ConferenceJsonParser.saveP2PCall(callTracker);
    }

    /**
     * The reason code is passed unchanged to the SDK's term call together with the active item.
     */
    public void hangUp(int reason) {
        JCCallItem callItem = CallItemUtils.getActiveCallItem();
        CloudManager.getInstance().call.term(callItem, reason, null);
    }

    /**
     * Same as answerAsAudio, but answers with video enabled.
     */
    public void answerAsVideo() {
        JCCallItem callItem = CallItemUtils.getActiveCallItem();
        boolean b = CloudManager.getInstance().call.answer(callItem, true);

        //save call info
        callTracker.setCallResult(b ? "success" : "aborted");
        ConferenceJsonParser.saveP2PCall(callTracker);
    }

    /**
     * Sends the active call item to the SDK's mute call. Callers only invoke it when isMicMuted
     * and the item's mute state disagree.
     */
    public void applyMicMute() {
        JCCallItem callItem = CallItemUtils.getActiveCallItem();
        CloudManager.getInstance().call.mute(callItem);
    }

    public void switchCamera() {
        CloudManager.getInstance().mediaDevice.switchCamera();
    }

    /**
     * A plugged headset always wins and turns the speaker off; otherwise the device follows
     * isSpeakerOn.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void applySpeakerState() {
        if (headsetOn)
            CloudManager.getInstance().mediaDevice.enableSpeaker(false);
        else
            CloudManager.getInstance().mediaDevice.enableSpeaker(isSpeakerOn);

        Log.d("IntentData", "   isHeadsetOn  after        "+ CloudManager.getInstance().mediaDevice.isSpeakerOn());
    }

    /**
     * The labels name the action the button will perform: while muted the text offers unmute, and
     * while the speaker is on it offers speaker off. With a headset in, the speaker button is
     * disabled and shows the off icon.
     */
    private void updateAudioControls() {
        JCCallItem callItem = CallItemUtils.getActiveCallItem();
        if (callItem != null) {

            if (isMicMuted) {
                this.muteText.setText(getResources().getString(R.string.str_unmute));
                this.muteImage.setImageDrawable(getResources().getDrawable(R.drawable.mute_down));
            } else {
                this.muteText.setText(getResources().getString(R.string.str_mute));
                this.muteImage.setImageResource(R.drawable.mute);
            }
            if (headsetOn) {
                speakerButton.setEnabled(false);
                speakerText.setText(getResources().getString(R.string.str_speakeron));
                speakerImage.setImageDrawable(getResources().getDrawable(R.drawable.voice_no));
            } else {
                speakerButton.setEnabled(true);
                boolean isSpeakerOn = CloudManager.getInstance().mediaDevice.isSpeakerOn();
                if (isSpeakerOn) {
                    speakerText.setText(getResources().getString(R.string.str_speakeroff));
                    speakerImage.setImageDrawable(getResources().getDrawable(R.drawable.voice_down));
                } else {
                    speakerText.setText(getResources().getString(R.string.str_speakeron));
                    speakerImage.setImageDrawable(getResources().getDrawable(R.drawable.voice));
                }
            }
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        }
    }

    /**
     * Removes the head-url prefix from the stored URL and loads the image only when AppHelper
     * accepts what remains. Otherwise photoText keeps showing the initials.
     */
    private void loadHeadImage() {
        String sHeadUrl = contactInfo.getHeadImageUrl();
        Log.d("sHeadUrl", "sHeadUrl      " + sHeadUrl);

        String sTmp = sHeadUrl.replace(MyApplication.getInstance().getPortalServerUrl(R.string.head_url), "");
        if (!AppHelper.isInvalidString(sTmp)) {
            LogUtils.logDebug("sHeadPaths", sHeadUrl);
            try {
                ImageLoader.with(this)
                        .load(sHeadUrl)
                        .thumbnail(0.1f)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource d, boolean isFirstResource) {
                                photoImage.setImageDrawable(resource);
                                photoText.setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean
                                    isFirstResource) {
                                // On failure the initials text comes back. Returning false keeps
                                // the loader's normal failure handling.
                                photoText.setVisibility(View.VISIBLE);
                                return false;
                            }
                        })
                        .into(this.photoImage);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Pairs with registerHeadsetReceiver, which onCreate always calls, so the receiver is
     * registered by the time onDestroy runs.
     */
    private void unregisterHeadsetReceiver() {
        unregisterReceiver(headsetReceiver);
    }

    /**
     * The "state" extra is 1 when plugged and 0 when unplugged. Plugging forces the speaker off.
     * Unplugging restores isSpeakerOn only while a call item exists. Any other value just
     * refreshes the controls.
     */
    protected void handleHeadsetPlug(Intent intent) {
        if (intent != null) {
            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", 0);
                if (state == 1) {
                    headsetOn = true;
                    applySpeakerState();
                } else if (state == 0) {
                    headsetOn = false;
                    JCCallItem activeCallItem = CallItemUtils.getActiveCallItem();
                    if (activeCallItem != null) {
                        applySpeakerState();
                    }
                }

                updateAudioControls();
            }
        }
    }

    /**
     * Back is ignored while an incoming call is still ringing. Otherwise, with permission,
     * checkFloatPermission has already handed the call to the floating window before the default
     * back handling runs.
     */
    @Override
    public void onBackPressed() {
        JCCallItem item = CallItemUtils.getActiveCallItem();
        boolean isIncoming = item.getDirection() == 0 && item.getState() == 1;

        if (!isIncoming) {
            checkFloatPermission();
            // Without the overlay permission the call stays on this screen.
            if (FloatWindowPermission.hasOverlayPermission(this)) {
                super.onBackPressed();
            }
        }
    }

    /**
     * The answer cases stop the ring, mark the record successful, set the speaker route (on for
     * video, off for audio) and answer. The decline cases hang up with code 9 and record the call
     * as declined both in the call log and in the tracker.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnVideoAnswerVideoIn: // video incoming -> video call
                stopRingtone();
                saveCallLog();
                if (!CloudManager.getInstance().mediaDevice.isSpeakerOn()) {
                    isSpeakerOn = true;
                    applySpeakerState();
                }
                answerAsVideo();
                break;
            case R.id.btnAudioAnswerVideoIn: // video incoming -> audio call
                stopRingtone();

                saveCallLog();

                if (CloudManager.getInstance().mediaDevice.isSpeakerOn()) {
                    isSpeakerOn = false;
                    applySpeakerState();
                }
                answerAsAudio();
                break;
            case R.id.btnAnswerAudioIn: // audio incoming
                stopRingtone();
                saveCallLog();
                if (CloudManager.getInstance().mediaDevice.isSpeakerOn()) {
                    isSpeakerOn = false;
                    applySpeakerState();
                }
                answerAsAudio();
                break;
            case R.id.btnMuteVideoInCall:
                toggleMute();
                updateAudioControls();
                break;
            case R.id.btnSpeakerVideoInCall:
                isSpeakerOn = !isSpeakerOn;
                applySpeakerState();
                updateAudioControls();
                break;
            case R.id.btnSwichtCameraVideoInCall:
                switchCamera();
                updateAudioControls();
                break;
            case R.id.layoutCall_small:
                // The flag flips first, then swapVideoViews moves the views to match it.
                isSwapped = !isSwapped;
                swapVideoViews();
                break;
            case R.id.btnTermVideoOutCall: // video outgoing
                hangUp(5);
                break;
            case R.id.btnTermAudioIn: // audio incoming
                stopRingtone();
                hangUp(9);

                //save call info
                callRecord.setResult(CallResult.Declined);
                CallLogManager.updateRecord(this, callRecord);
                callTracker.setCallResult("declined");
                ConferenceJsonParser.saveP2PCall(callTracker);
                break;
            case R.id.btnTermVideoIn: // video incoming
                stopRingtone();
                hangUp(9);

                // save call info
                callRecord.setResult(CallResult.Declined);
                CallLogManager.updateRecord(this, callRecord);
                callTracker.setCallResult("declined");
                ConferenceJsonParser.saveP2PCall(callTracker);
                break;
            case R.id.btnTermVideoInCall:
                hangUp(4);
                break;
            case R.id.small_img:
                checkFloatPermission();
                break;
        }
    }

    /**
     * Order matters here. callTracker and preferences must exist before readIntentExtras, and
     * bindViews must run before it because the branches touch views.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void onCreate(Bundle savedInstanceState) {
        AppHelper.setTranslucentStatusBar(this);
        super.onCreate(savedInstanceState);

        int flag = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        getWindow().addFlags(flag);
        setContentView(R.layout.activity_call);

        callTracker = new CallSaveData();

        // The outgoing path writes the callee name into this private preferences file.
        preferences = getSharedPreferences(getString(R.string.PREF_OUTCOMING), Context.MODE_PRIVATE);

        bindViews();
        readIntentExtras();

        // inCall is cleared in onDestroy only when the call has not moved to the floating window.
        MyApplication.getInstance().inCall = true;

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // This overrides the headset value readIntentExtras took from the intent, but only after
        // its applySpeakerState call has already used the old value.
        headsetOn = audioManager.isWiredHeadsetOn();

        // onEvent receives call events only while registered. onDestroy unregisters.
        EventBus.getDefault().register(this);
        registerHeadsetReceiver();
        // The first refresh closes the screen at once if the SDK reports no call items.
        updateUi();
    }

    /**
     * When the floating window is not showing, the call is over here, so the flags are cleared and
     * the canvases stopped. In every case the timer, receiver, EventBus subscription and view
     * links are released.
     */
    @Override
    protected void onDestroy() {
        stopRingtone();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (!FloatWindowHelper.getInstance().isShowing()) {
            MyApplication.getInstance().inCall = false;

            //communication flag
            MyApplication.getInstance().enabledFlag = false;
            // stopVideo runs before removeLocalVideo and removeRemoteVideo below, because those
            // set the canvas fields to null.
            if (localCanvas != null) {
                CloudManager.getInstance().mediaDevice.stopVideo(localCanvas);
            }
            if (remoteCanvas != null) {
                CloudManager.getInstance().mediaDevice.stopVideo(remoteCanvas);
            }
        }

        EventBus.getDefault().unregister(this);
        unregisterHeadsetReceiver();
        stopCallInfoTimer();
        removeLocalVideo();
        removeRemoteVideo();
        super.onDestroy();
    }

    /**
     * LOGOUT only shows a toast, CALL_UI refreshes the screen, and the end reasons in the else-if
     * chain each show their own message and close the screen.
     */
    @Subscribe
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void onEvent(CallEvent event) {
        Log.d("onEvent", "   event.getEventType()    " + event.getEventType());
        if (event.getEventType() == CallEvent.CallEventType.LOGOUT) {
            AppHelper.showToast(this, getResources().getString(R.string.str_functional_error));
        }
        if (event.getEventType() == CallEvent.CallEventType.CALL_UI) {
            updateUi();
        }
        if (event.getEventType() == CallEvent.CallEventType.CALL_DECLINE) {
            AppHelper.showToast(this, getResources().getString(R.string.str_call_decline));
            closeActivity();
        } else if (event.getEventType() == CallEvent.CallEventType.NOT_FUND) {
            AppHelper.showToast(this, getResources().getString(R.string.str_reason_not_found));
            closeActivity();
        } else if (event.getEventType() == CallEvent.CallEventType.CALL_FUNCTION_ERROR) {
            AppHelper.showToast(this, getResources().getString(R.string.str_reason_call_function_error));
            closeActivity();
        } else if (event.getEventType() == CallEvent.CallEventType.TIMEOUT) {
            AppHelper.showToast(this, getResources().getString(R.string.str_reason_timeout));
            closeActivity();
        } else if (event.getEventType() == CallEvent.CallEventType.NETWORK) {
            AppHelper.showToast(this, getResources().getString(R.string.str_reason_network));
            closeActivity();
        } else if (event.getEventType() == CallEvent.CallEventType.OVER_LIMIT) {
            AppHelper.showToast(this, getResources().getString(R.string.str_reason_over_limit));
            closeActivity();
        } else if (event.getEventType() == CallEvent.CallEventType.ANSWER_FAIL) {
            AppHelper.showToast(this, getResources().getString(R.string.str_reason_abswer_fail));
            closeActivity();
        } else if (event.getEventType() == CallEvent.CallEventType.BUSY) {
            AppHelper.showToast(this, getResources().getString(R.string.str_reason_busy));
            closeActivity();
        } else if (event.getEventType() == CallEvent.CallEventType.USER_OFFLINE) {
            AppHelper.showToast(this, getResources().getString(R.string.str_reason_user_offline));
            closeActivity();
        } else if (event.getEventType() == CallEvent.CallEventType.OTHER) {
            AppHelper.showToast(this, getResources().getString(R.string.str_reason_other));
            closeActivity();
        } else if (event.getEventType() == CallEvent.CallEventType.NONE) {
            AppHelper.showToast(this, getResources().getString(R.string.str_call_none));
            closeActivity();
        }
    }

    /**
     * Public with a View parameter, the shape Android uses for android:onClick handlers; nothing
     * in this class calls it.
     */
    public void onFullScreen(View view) {
        fullScreen = !fullScreen;
        updateFullScreenLayout();
    }

    /**
     * The volume keys step the voice-call stream by one unit (1 raises, -1 lowers) and show the
     * system volume UI. Returning true consumes the key, and all other keys go to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            int volume = 0;
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                volume = 1;
            } else {
                volume = -1;
            }
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int defaultStream = AudioManager.STREAM_VOICE_CALL;
            audioManager.adjustStreamVolume(defaultStream, volume, AudioManager.FLAG_SHOW_UI);
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Applies the initial full-screen state once the activity's setup is complete.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        updateFullScreenLayout();
    }

    /**
     * Moves the small video layout with the finger, keeping it fully on screen.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        DisplayMetrics metric = getResources().getDisplayMetrics();
        int screenWidth = metric.widthPixels;
        int screenHeight = metric.heightPixels;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = (int) event.getRawX();
                touchDownY = (int) event.getRawY();
                touchStartX = (int) event.getRawX();
                touchStartY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: with the view at left 100, right 400, and the finger moving 50 px
                // right, the bounds become 150 and 450. A 200 px move left would give left -100,
                // which is clamped to 0, making right 300.
                int x = (int) event.getRawX() - touchDownX;
                int y = (int) event.getRawY() - touchDownY;
                boundLeft = view.getLeft() + x;
                boundTop = view.getTop() + y;
                boundRight = view.getRight() + x;
                boundBottom = view.getBottom() + y;
                if (boundLeft < 0) {
                    boundLeft = 0;
                    boundRight = boundLeft + view.getWidth();
                }
                if (boundRight > screenWidth) {
                    boundRight = screenWidth;
                    boundLeft = boundRight - view.getWidth();
                }
                if (boundTop < 0) {
                    boundTop = 0;
                    boundBottom = boundTop + view.getHeight();
                }
                if (boundBottom > screenHeight) {
                    boundBottom = screenHeight;
                    boundTop = boundBottom - view.getHeight();
                }
                Rect outRect = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
                int statusBarHeight = outRect.top;
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) smallVideoLayout.getLayoutParams();
                // Right and bottom margins are measured from the screen edges. The bottom one also
                // subtracts the status bar height taken from the visible frame's top.
                lp.setMargins(boundLeft, boundTop, screenWidth - boundRight, screenHeight - boundBottom - statusBarHeight);
                // The width and height are pinned so the new margins move the layout without
                // resizing it.
                lp.width = smallVideoLayout.getWidth();
                lp.height = smallVideoLayout.getHeight();
                smallVideoLayout.setLayoutParams(lp);
                touchDownX = (int) event.getRawX();
                touchDownY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                touchUpX = (int) event.getRawX();
                touchUpY = (int) event.getRawY();
                // Raw coordinates are cast to int, so any whole-pixel difference between down and
                // up counts as a drag.
                if (Math.abs(touchStartX - touchUpX) < 1 && Math.abs(touchStartY - touchUpY) < 1)
                    isDragged = false;
                else
                    isDragged = true;
                break;
        }
        return isDragged;
    }
}
