/*
 * Runs the screen of a connected call using the SDK held by MyApplication. onCreate reads the
 * ringing-time choices from extras, binds the controls, listens for disconnect broadcasts and then
 * starts media. Extras must come before bindViews, which hides the video views for a voice call,
 * and bindViews must come before startMedia, which uses the surface and mute icon. The hang-up
 * button and either disconnect broadcast both call finish, so onDestroy is where media, surface
 * and signalling are released. surfaceGiven records whether the surface was handed over, and the
 * pause and resume calls depend on it.
 */
package com.torlatec.webrtcclient.p2pcall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.pelmenix.webrtcsdk.CCIWebRTCSdk;
import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;

/**
 * A connected p2p call. Extras: ISAUDIO (answered by voice) from the incoming screen, isMute and
 * isHandsFree from the outgoing one.
 */
public class P2pVideoActivity extends CCIBaseActivity implements View.OnClickListener {

    private CCIWebRTCSdk webRtcSdk;
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver disconnectReceiver;

    private GLSurfaceView videoSurface;
    private ImageView muteImage;

    private boolean isAudio = false;
    private boolean isMuted = false;
    private boolean isHandsFree = false;
    /** Only then does the surface have a render thread to pause and resume. */
    private boolean surfaceGiven = false;

    private void readIntentExtras() {
        Intent intent = getIntent();
        // Missing extras read as false, meaning a video call, unmuted, on the earpiece.
        isAudio = intent.getBooleanExtra("ISAUDIO", false);
        isMuted = intent.getBooleanExtra("isMute", false);
        isHandsFree = intent.getBooleanExtra("isHandsFree", false);
    }

    private void bindViews() {
        videoSurface = findViewById(R.id.p2p_video_surface);
        muteImage = findViewById(R.id.mute_image);
        muteImage.setOnClickListener(this);
        View switchCameraImage = findViewById(R.id.switchcamera_image);
        switchCameraImage.setOnClickListener(this);
        findViewById(R.id.hangup_image).setOnClickListener(this);
        // A voice call has no picture and no camera to switch.
        if (isAudio) {
            videoSurface.setVisibility(View.GONE);
            switchCameraImage.setVisibility(View.GONE);
        }
    }

    /** Starts once the SDK has a surface; the choices made while ringing are applied after. */
    private void startMedia() {
        // When the SDK is not signed in, no surface is given, media is not escalated and mute is
        // not sent, so surfaceGiven stays false. The icon and speaker are still set from the
        // extras.
        if (webRtcSdk.isLoggedIn()) {
            webRtcSdk.setVideoView(videoSurface);
            surfaceGiven = true;
            webRtcSdk.escalateMedia();
            webRtcSdk.muteSelfMicPhone(isMuted);
        }
        updateMuteIcon();
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // True routes sound to the loudspeaker, false to the earpiece.
        audioManager.setSpeakerphoneOn(isHandsFree);
    }

    private void toggleMute() {
        // The icon changes only when the SDK took the new state.
        if (webRtcSdk.muteSelfMicPhone(!isMuted)) {
            isMuted = !isMuted;
            updateMuteIcon();
        }
    }

    private void updateMuteIcon() {
        // mute_down is shown while muted.
        muteImage.setImageResource(isMuted ? R.drawable.mute_down : R.drawable.mute);
    }

    private void registerDisconnectReceiver() {
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Either disconnect action only finishes the screen, and the teardown is left to
        // onDestroy.
        disconnectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.conferenceDisconnectAction);
        filter.addAction(BroadcastActions.videoDisconnectAction);
        // LocalBroadcastManager delivers only broadcasts sent inside this app; the receiver is
        // removed in onDestroy.
        broadcastManager.registerReceiver(disconnectReceiver, filter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mute_image:
                toggleMute();
                break;
            case R.id.switchcamera_image:
                webRtcSdk.switchCamera();
                break;
            case R.id.hangup_image:
                // onDestroy ends the call.
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppHelper.setTranslucentStatusBar(this);
        super.onCreate(savedInstanceState);
        // Keeps the display on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_p2p_video);

        webRtcSdk = MyApplication.getInstance().getSdk();
        readIntentExtras();
        bindViews();
        registerDisconnectReceiver();
        startMedia();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (surfaceGiven) {
            // Skipped when no surface was given, as onCreate's startMedia decided.
            videoSurface.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (surfaceGiven) {
            videoSurface.onResume();
        }
    }

    /** Drops media and takes the surface back before the signalling disconnect. */
    @Override
    protected void onDestroy() {
        // Unregistered first so a disconnect broadcast during teardown doesn't call finish again.
        broadcastManager.unregisterReceiver(disconnectReceiver);
        webRtcSdk.disconnectMedia();
        // Null takes the surface reference back from the SDK before signalling ends.
        webRtcSdk.setVideoView(null);
        webRtcSdk.disconnect();
        super.onDestroy();
    }
}
