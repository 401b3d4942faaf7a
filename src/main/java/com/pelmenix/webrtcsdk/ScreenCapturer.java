/*
 * start turns the permission result into a projection, creates an ImageReader at the screen's
 * pixel size and a virtual display that renders into the reader's surface. Each available image
 * becomes a Bitmap handed to the listener on the activity's main looper. stop releases the display
 * and then the projection and nulls both fields, so a second stop does nothing. The Intent passed
 * in must be the result data of a granted capture request.
 */
package com.pelmenix.webrtcsdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;

import java.nio.ByteBuffer;

/** Captures the screen through the granted MediaProjection; each frame goes to the listener. */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenCapturer {
    public interface FrameListener {
        void onFrame(Bitmap frame);
    }

    private final Activity activity;
    private final Intent permissionData;
    private final FrameListener listener;
    private MediaProjection projection;
    private VirtualDisplay display;

    public ScreenCapturer(Activity activity, Intent permissionData, FrameListener listener) {
        this.activity = activity;
        this.permissionData = permissionData;
        this.listener = listener;
    }

    public void start() {
        MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        projection = manager.getMediaProjection(Activity.RESULT_OK, permissionData);
        // On a null projection start returns before creating a reader or display, so stop later
        // has nothing to release.
        if (projection == null) {
            Logger.error("ScreenCapturer", "screen capture was not granted");
            return;
        }
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;
        // With maxImages 2 the reader holds at most two images; acquireLatestImage drops older
        // ones, so a slow listener sees only the newest frame.
        ImageReader reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                Image image = imageReader.acquireLatestImage();
                // Null when no new image is ready yet.
                if (image == null) {
                    return;
                }
                Image.Plane plane = image.getPlanes()[0];
                ByteBuffer pixels = plane.getBuffer();
                // Rows may be padded: draw a padded row's width, then crop.
                int rowWidth = plane.getRowStride() / plane.getPixelStride();
                // For example, width 1080, row stride 4352 bytes and pixel stride 4 give rowWidth
                // 1088, so the padded bitmap has 8 spare columns that the crop removes.
                Bitmap padded = Bitmap.createBitmap(rowWidth, height, Bitmap.Config.ARGB_8888);
                padded.copyPixelsFromBuffer(pixels);
                // Closed right after the copy to free a reader slot; the pixels now live in
                // padded.
                image.close();
                Bitmap frame = Bitmap.createBitmap(padded, 0, 0, width, height);
                // createBitmap returns the same bitmap when the crop covers it whole (no padding),
                // so only a distinct copy is recycled and frame stays usable.
                if (frame != padded) {
                    padded.recycle();
                }
                listener.onFrame(frame);
            }
        }, new Handler(activity.getMainLooper()));
        // AUTO_MIRROR shows the default display's content on the reader surface, at the screen's
        // density.
        display = projection.createVirtualDisplay("ScreenCapturer", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
    }

    /** Ends the capture: releases the virtual display and stops the projection. */
    public void stop() {
        if (display != null) {
            display.release();
            display = null;
        }
        if (projection != null) {
            projection.stop();
            projection = null;
        }
    }
}
