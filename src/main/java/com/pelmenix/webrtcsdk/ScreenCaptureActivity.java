/*
 * Shows the screen-capture permission prompt from a transparent, titleless activity and, once the
 * user grants it, runs a ScreenCapturer whose frames are forwarded to whichever FrameListener is
 * set at that moment. onCreate sends the request, the answer comes back through onActivityResult
 * with request code 100, and onDestroy stops the capturer. The most recently created instance is
 * kept in a static field, so other code can reach it to set the listener.
 */
package com.pelmenix.webrtcsdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenCaptureActivity extends Activity {
    private ScreenCapturer capture;
    private ScreenCapturer.FrameListener frameListener;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before the activity is
     * created and after it is destroyed.
     */
    private static ScreenCaptureActivity instance = null;
    public static ScreenCaptureActivity getInstance() {
        return instance;
    }

    public void setFrameListener(ScreenCapturer.FrameListener frameListener) {
        this.frameListener = frameListener;
    }
    public void requestCapturePermission() {
        MediaProjectionManager manager = (MediaProjectionManager)getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent intent = manager.createScreenCaptureIntent();
        // Request code 100 is the one onActivityResult matches to know that the answer came from
        // this prompt.
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:
                // A refusal or missing data leaves capture null, and nothing else reports it.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    capture = new ScreenCapturer(this, data, new ScreenCapturer.FrameListener() {
                        @Override
                        public void onFrame(Bitmap frame) {
                            // Read for each frame, so a listener set after capture starts still
                            // gets later frames.
                            if (frameListener != null) {
                                frameListener.onFrame(frame);
                            }
                        }
                    });
                    capture.start();
                }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = this;

        super.onCreate(savedInstanceState);
        // fully transparent background
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setDimAmount(0.0f);
        // Asks at once, since the activity only shows the prompt and receives the answer.
        this.requestCapturePermission();
    }

    @Override
    protected void onDestroy() {
        Logger.error("ScreenShareActivity", "onDestroy");
        instance = null;
        // capture is null when permission was not granted, so the check avoids stopping a capturer
        // that was never made.
        if (capture != null) {
            capture.stop();
        }
        super.onDestroy();
    }
}
