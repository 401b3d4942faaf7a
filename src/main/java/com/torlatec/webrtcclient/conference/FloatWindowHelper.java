/*
 * Shows a small draggable overlay window with a running clock while a peer call or conference goes
 * on without its screen, as one shared instance. show() finishes VideoActivity, takes the call
 * state (mute flags, duration, headset, call record or Conference bean) from the intent extras,
 * registers a headset-plug receiver, adds the overlay and starts a one-second timer. Tapping the
 * overlay runs returnToCall, which removes it and starts CallActivity or VideoActivity with the
 * same state as extras, while endCall removes it and disconnects the SDK. The showing flag,
 * floatView and timer tie these together, and returnToCall and endCall both unregister the
 * receiver that show registered.
 */
package com.torlatec.webrtcclient.conference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlatec.webrtcclient.commonutils.LogUtils;
import com.pelmenix.webrtcsdk.CCIWebRTCSdk;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.p2pcall.CallRecord;
import com.torlatec.webrtcclient.p2pcall.juphone.CallActivity;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class FloatWindowHelper implements View.OnClickListener,View.OnTouchListener {

    private WindowManager windowManager = null;
    /**
     * Created lazily by getInstance, so field values such as the mute flags and the call record
     * carry over from one show to the next.
     */
    private static FloatWindowHelper instance;
    private boolean showing = false;
    private View floatView;
    private CCIWebRTCSdk sdk = null;

    private boolean muteVideo = true;
    private boolean muteMic = false;
    private boolean muteSpeaker = false;
    private boolean muteSelfView = false;
    private boolean headsetOn = false;
    private boolean outgoing = false;
    private boolean audioOnly = false;
    private boolean sharePic = false;

    /**
     * Starts from the "ConferenceDuration" extra, goes up by one each timer tick and is sent back
     * when returning to the call.
     */
    private int durationSeconds = 0;
    private Timer timer = null;
    private TextView timeText;

    private Handler handler = new DurationHandler();
    private BroadcastReceiver headsetReceiver = null;

    private Conference videoInfo = new Conference();
    private String fromSource = "";

    private CallRecord callLog = new CallRecord();

    /**
     * Built once per instance, and show overwrites type, size and y, but not x, so the horizontal
     * position from the last drag is kept for the next show.
     */
    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.TYPE_TOAST);
    private Context appContext;
    private int rawX;
    private int rawY;
    private int lastRawY;
    private int lastRawX;
    private boolean dragging = false;
    private int downRawX;
    private int downRawY;
    private int upRawX;
    private int upRawY;

    /**
     * Created with the no-argument Handler constructor when the instance is built, so it runs on
     * the looper of the thread that first called getInstance, while the Timer thread only sends it
     * messages.
     */
    private class DurationHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (FloatWindowHelper.this.timeText != null) {
                        // Formats the seconds as a time of day in GMT so no offset is added: 3725
                        // s gives 3,725,000 ms, shown as "01:02:05"; HH goes back to 00 after 24
                        // hours.
                        long durationTime = durationSeconds * 1000L;
                        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                        formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
                        String showTime = formatter.format(durationTime);
                        FloatWindowHelper.this.timeText.setText(showTime);
                    }
                    // The count goes up after display, so the first tick shows the seeded value
                    // unchanged.
                    durationSeconds++;
                    break;
                default:
                    break;
            }
        }
    }

    private FloatWindowHelper() {

    }

    private View createFloatView(Context context) {
        // Inflated with no parent, and a tap on its root also returns to the call.
        View window = LayoutInflater.from(context).inflate(R.layout.float_window_video, null);
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToCall();
            }
        });
        return window;
    }

    public static FloatWindowHelper getInstance() {
        if (instance == null) {
            synchronized (FloatWindowHelper.class) {
                if (instance == null) {
                    instance = new FloatWindowHelper();
                }
            }
        }
        return instance;
    }


    /**
     * 设置听筒与扬声器的切换
     **/
    private void setSpeakerphone(boolean on) {

        // Changes the routing only when the current speaker state differs from the one asked for.
        final AudioManager audioManager = (AudioManager) MyApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.isSpeakerphoneOn() != on) {
            audioManager.setSpeakerphoneOn(on);
        }

    }

    private void registerHeadsetReceiver() {

        // Needs appContext, so it may only run after show has set it; null intents are ignored.
        headsetReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent == null) {
                } else {
                    onHeadsetPlug(intent);
                }

            }
        };
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        appContext.registerReceiver(headsetReceiver, filter);

    }

    private void unregisterHeadsetReceiver() {

        appContext.unregisterReceiver(headsetReceiver);

    }

    /**
     * Does nothing while the overlay is already showing, so repeated calls add no second window,
     * receiver or timer.
     */
    public void show(Context context, Intent myIntent) {

        if (!showing) {
            showing = true;

            try {
                // Any exception from finishing the video screen is printed and the overlay is
                // still shown.
                VideoActivity.getInstance().finish();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The application context keeps the receiver and window apart from any one activity's
            // lifetime.
            appContext = context.getApplicationContext();
            registerHeadsetReceiver();
            windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            floatView = createFloatView(context);

            // API 26 and up uses TYPE_APPLICATION_OVERLAY, 24 and 25 (above M) use TYPE_PHONE, 19
            // to 23 use TYPE_TOAST, and below 19 uses TYPE_PHONE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // 4.4
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 8.0
                    layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) { // 6.0

                    layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                } else {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
                }
            } else {
                layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            }

            layoutParams.format = PixelFormat.RGBA_8888;
            // Not focusable and not touch-modal, so the window takes no key focus and touches
            // outside it pass to the windows below.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            // A 155 by 60 dp window measured from the top-left corner, placed 50 dp below the top.
            layoutParams.width = AppHelper.dipToPx(appContext, 155);
            layoutParams.height = AppHelper.dipToPx(appContext, 60);
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            layoutParams.y = AppHelper.dipToPx(appContext, 50);


            windowManager.addView(floatView, layoutParams);

            LinearLayout smallLayout = floatView.findViewById(R.id.small_window_layout);
            timeText = floatView.findViewById(R.id.time_text);
            // The same layout gets click and touch listeners; whether onTouch returns true decides
            // if the click is delivered.
            smallLayout.setOnClickListener(this);
            smallLayout.setOnTouchListener(this);

            Log.i("FloatWindowHelper", "sdk.setVideoView");


            Bundle bundle = myIntent.getExtras();

            sdk = MyApplication.getInstance().getSdk();

            // With no extras, every flag keeps whatever value the instance already had.
            if (bundle != null) {
                fromSource = bundle.getString("FROM", "");
                audioOnly = bundle.getBoolean("ISAUDIO", false);
                muteMic = bundle.getBoolean("MUTEMIC", false);
                muteSpeaker = bundle.getBoolean("MUTESPEAKER", false);
                durationSeconds = bundle.getInt("ConferenceDuration", 0);
                headsetOn = bundle.getBoolean("ISHEADSETON", false);
                outgoing = bundle.getBoolean("ISOUTCOMING", false);
                // A peer call only takes its CallRecord, while a conference also takes the video,
                // self-view and picture-sharing flags and its Conference bean.
                if ("FROMP2P".equals(fromSource)) {
                    callLog = (CallRecord) bundle.get("CALLLOG");
                } else {
                    muteVideo = bundle.getBoolean("MUTEVIDEO", true);
                    muteSelfView = bundle.getBoolean("MUTESELFVIEW", false);
                    sharePic = bundle.getBoolean("ISSHAREPIC", false);
                    videoInfo = (Conference) bundle.get(VideoActivity.EXTRA_CONFERENCE_BEAN);
                }

            }
            // The timer starts whether or not extras were present.
            startDurationTimer();

        }

    }

    protected void onHeadsetPlug(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
            final AudioManager manager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            // A "state" of 1 means a headset was plugged in and 0 means it was removed; other
            // values change nothing.
            int reason = intent.getIntExtra("state", 0);
            if (reason == 1) {
                headsetOn = true;
                setSpeakerphone(false);
            } else if (reason == 0) {
                headsetOn = false;
                manager.setMode(AudioManager.MODE_NORMAL);
                // After unplugging, the mode is reset to normal and the speaker is set from the
                // muteSpeaker flag as stored.
                manager.setSpeakerphoneOn(muteSpeaker);
            }
        }

    }

    public void startDurationTimer() {

        // A new Timer is made on each call, and only the one in this field is cancelled later.
        timer = new Timer();

        final TimerTask task = new TimerTask() {
            public void run() {
                final Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        };
        // Ticks at once and then every second on the Timer thread, which only sends a message with
        // what = 1 so the TextView is updated on the handler's thread.
        timer.schedule(task, 0, 1000); // 立即启动任务,每1s执行一次,执行cancel()后才停止定时任务

    }

    public void returnToCall() {
        // Logs fromSource before the window is checked.
        LogUtils.logDebug("from", fromSource);

        if (showing && floatView != null) {

            final Intent intent;

            // A peer call goes back to CallActivity with its call record; anything else first
            // disconnects SDK media and then opens VideoActivity marked as not first and as coming
            // from the floating window.
            if ("FROMP2P".equals(fromSource)) {

                intent = new Intent(MyApplication.getInstance(), CallActivity.class);
                // The activity is started from the application context, so it needs
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("MUTEMIC", muteMic);
                intent.putExtra("MUTESPEAKER", muteSpeaker);
                intent.putExtra("ISAUDIO", audioOnly);
                intent.putExtra("FROM", fromSource);
                intent.putExtra("ConferenceDuration", durationSeconds);
                intent.putExtra("ISHEADSETON", headsetOn);
                intent.putExtra("ISOUTCOMING", outgoing);
                intent.putExtra("CALLLOG", callLog);

            } else {

                sdk.disconnectMedia();

                intent = new Intent(MyApplication.getInstance(), VideoActivity.class);
                intent.putExtra(VideoActivity.EXTRA_CONFERENCE_BEAN, videoInfo);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.putExtra("ACTIVITYMODE", "P2PVIDEOMODE");
                intent.putExtra("ISFIRST", false);
                intent.putExtra("ConferenceDuration", durationSeconds);
                intent.putExtra("MUTEMIC", muteMic);
                intent.putExtra("MUTEVIDEO", muteVideo);
                intent.putExtra("MUTESPEAKER", muteSpeaker);
                intent.putExtra("MUTESELFVIEW", muteSelfView);
                intent.putExtra("ISHEADSETON", headsetOn);
                intent.putExtra("ISAUDIO", audioOnly);
                intent.putExtra("ISFLOATWINDOW", true);
                intent.putExtra("ISSHAREPIC", sharePic);

            }

            // The overlay is removed, the flags reset and the timer stopped before the activity
            // starts, so the clock stops at the duration just handed over.
            windowManager.removeView(floatView);
            floatView = null;
            showing = false;
            timer.cancel();
            MyApplication.getInstance().startActivity(intent);

        }

        // Runs whether or not the overlay was showing.
        unregisterHeadsetReceiver();

    }

    public void endCall() {
        if (showing && floatView != null) {
            // Disconnects media before removing the window and then disconnects the SDK session
            // entirely.
            sdk.disconnectMedia();
            windowManager.removeView(floatView);
            floatView = null;
            showing = false;
            timer.cancel();
            sdk.disconnect();

        }
        unregisterHeadsetReceiver();
    }

    public boolean isShowing() {
        return showing;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.small_window_layout:
                returnToCall();
                break;
            default:
                break;

        }
    }

    /**
     * Down events return false, so the view still sees them and can form a click; moves return
     * true; up returns true only after a real drag, which holds back the click.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();

                downRawX = (int) event.getRawX();
                downRawY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                rawX = (int) event.getRawX();
                rawY = (int) event.getRawY();

                int distanceX = rawX - lastRawX;
                int distanceY = rawY - lastRawY;

                // Moves the window by the change since the previous event, not since the press, so
                // each move adds only its own step.
                layoutParams.x += distanceX;
                layoutParams.y += distanceY;

                if (floatView != null) {
                    windowManager.updateViewLayout(floatView, layoutParams);
                }

                lastRawX = rawX;
                lastRawY = rawY;
                break;
            case MotionEvent.ACTION_UP:
                upRawX = (int) event.getRawX();
                upRawY = (int) event.getRawY();
                // Only the press and release points are compared: down and up both at (100, 200)
                // count as a tap even if the finger moved in between, while an up at (101, 200)
                // counts as a drag.
                if (Math.abs(downRawX - upRawX) < 1 && Math.abs(downRawY - upRawY) < 1) {
                    dragging = false;
                } else {
                    dragging = true;
                }
                break;
            default:
                break;
        }
        return dragging;
    }


}
