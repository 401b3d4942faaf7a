package com.torlatec.webrtcclient.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

/**
 * Reports pinch/double-tap zoom (1x to MAX_SCALE), drags while zoomed, and a fling at 1x as a page
 * switch to its ZoomListener, which applies scale and pivot to this view.
 */
public class ZoomLayout extends FrameLayout {

    private static final float MAX_SCALE = 3f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private ZoomListener zoomListener;
    private float scale = 1f;
    private float pivotX;
    private float pivotY;
    private float lastRawX;
    private float lastRawY;
    private int lastPointerCount;

    public interface ZoomListener {
        void onZoom(float scale, float pivotX, float pivotY);

        void onPageSwitch(boolean showVideo);
    }

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                performClick();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (scale > 1f) {
                    zoomTo(1f, pivotX, pivotY);
                } else {
                    zoomTo(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (scale == 1f && Math.abs(velocityX) > Math.abs(velocityY) && zoomListener != null) {
                    // A fling to the left brings in the page on the right, the video.
                    zoomListener.onPageSwitch(velocityX < 0);
                    return true;
                }
                return false;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The pivot is taken from the first pinch at 1x and then kept, so the content
                // does not jump while zoomed.
                if (scale == 1f) {
                    zoomTo(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                } else {
                    zoomTo(scale * detector.getScaleFactor(), pivotX, pivotY);
                }
                return true;
            }
        });
    }

    /** The activity gets the reports when it is a ZoomListener. */
    public void setControlRemoteRender(Activity activity) {
        zoomListener = activity instanceof ZoomListener ? (ZoomListener) activity : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return event.getPointerCount() > 1 || scale > 1f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
                && lastPointerCount == 1 && scale > 1f && !scaleDetector.isInProgress()) {
            // Scaled around the pivot: moving the content by d moves the pivot by -d / (scale - 1).
            zoomTo(scale, pivotX - (event.getRawX() - lastRawX) / (scale - 1f),
                    pivotY - (event.getRawY() - lastRawY) / (scale - 1f));
        }
        lastRawX = event.getRawX();
        lastRawY = event.getRawY();
        lastPointerCount = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? 0 : event.getPointerCount();
        return true;
    }

    /** The pivot stays inside the view, so the scaled content always covers it. */
    private void zoomTo(float newScale, float newPivotX, float newPivotY) {
        scale = Math.max(1f, Math.min(MAX_SCALE, newScale));
        pivotX = Math.max(0f, Math.min(getWidth(), newPivotX));
        pivotY = Math.max(0f, Math.min(getHeight(), newPivotY));
        if (zoomListener != null) {
            zoomListener.onZoom(scale, pivotX, pivotY);
        }
    }
}
