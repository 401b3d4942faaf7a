/*
 * Image view whose image matrix has two parts: fitMatrix centres and fits the drawable into the
 * view, and zoomMatrix adds the user's scaling and moving on top. Touches go to a
 * ScaleGestureDetector for pinching and a GestureDetector for taps, double taps, long presses and
 * drags. Every change shifts zoomMatrix through keepInView and then sets the combined matrix
 * through applyMatrix. Setting a new drawable or resizing the view refits the image and discards
 * the user's zoom.
 */
package com.torlatec.webrtcclient.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/** Fitted image the user can zoom (pinch, double tap) and drag, keeping the view covered. */
public class MatrixImageView extends ImageView {

    /**
     * These limits apply to zoomMatrix's scale, relative to the fitted size rather than to the
     * image's pixels.
     */
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    /** zoomMatrix holds the user's zoom and move on top of fitMatrix. */
    private final Matrix fitMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    /**
     * Scratch matrix reused by keepInView and applyMatrix, so no matrix is allocated per touch
     * event.
     */
    private final Matrix drawMatrix = new Matrix();
    private final RectF bounds = new RectF();
    /**
     * Scratch array for reading zoomMatrix's entries.
     */
    private final float[] values = new float[9];
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private OnSingleTapListener singleTapListener;
    private OnLongTapListener longTapListener;

    public interface OnSingleTapListener {
        void onSingleTap();
    }

    public interface OnLongTapListener {
        void onLongTap();
    }

    public MatrixImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setImageMatrix only takes effect with the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown is needed for the detector to report the scrolls and
                // taps that follow.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (singleTapListener != null) {
                    singleTapListener.onSingleTap();
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (longTapListener != null) {
                    longTapListener.onLongTap();
                }
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom above 1 returns to the fitted view; at 1 a double tap zooms to 2 around
                // the tapped point.
                if (currentScale() > 1f) {
                    zoomMatrix.reset();
                    applyMatrix();
                } else {
                    zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Drags are ignored during a pinch, so the two gestures do not move the image
                // together.
                if (!scaleDetector.isInProgress()) {
                    // distance is the old position minus the new one, hence the negation, e.g.
                    // dragging right by 10 px gives -10 and moves the image 10 px right.
                    zoomMatrix.postTranslate(-distanceX, -distanceY);
                    keepInView();
                    applyMatrix();
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setOnSingleTapListener(OnSingleTapListener listener) {
        this.singleTapListener = listener;
    }

    public void setOnLongTapListener(OnLongTapListener listener) {
        this.longTapListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event; returning true keeps the gesture stream coming to this
        // view.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /** Also runs from the ImageView constructor, before this class's fields are set. */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // Returns early while there is no size or drawable; the view has no width during
        // construction, so that call returns here too, and the next onSizeChanged fits the image.
        if (getWidth() == 0 || getHeight() == 0 || drawable == null
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        // CENTER scales uniformly to fit inside the view and centres the result, e.g. a 1000 by
        // 500 image in a 500 by 500 view scales by 0.5 and sits 125 px from the top.
        fitMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        // Resetting the zoom here means any new fit discards the user's zoom and drag.
        zoomMatrix.reset();
        applyMatrix();
    }

    private float currentScale() {
        zoomMatrix.getValues(values);
        // Only the x scale is read; the code scales x and y equally and never rotates, so this
        // value is the current zoom.
        return values[Matrix.MSCALE_X];
    }

    /** Keeps the total zoom between 1 and MAX_SCALE. */
    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = currentScale();
        // Clamps the resulting zoom, e.g. at 3 a pinch factor of 2 targets 4 rather than 6, so the
        // step applied is 4/3.
        float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        // Scaling about the focus keeps the point under the fingers or the tap in place, before
        // keepInView adjusts the position.
        zoomMatrix.postScale(target / scale, target / scale, focusX, focusY);
        keepInView();
        applyMatrix();
    }

    /** Centres the image on an axis where it is smaller than the view, else closes edge gaps. */
    private void keepInView() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        bounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.set(fitMatrix);
        drawMatrix.postConcat(zoomMatrix);
        // Maps the drawable's rectangle through the full matrix to get its on-screen bounds; the
        // correction is then added to zoomMatrix.
        drawMatrix.mapRect(bounds);
        zoomMatrix.postTranslate(shift(bounds.left, bounds.right, getWidth()), shift(bounds.top, bounds.bottom, getHeight()));
    }

    /**
     * Example on one axis with size 500: bounds 100 to 400 give (500-300)/2-100 = 0, already
     * centred; bounds 50 to 1050 give -50, closing the left gap; bounds -600 to 400 give 100,
     * closing the right gap.
     */
    private static float shift(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }

    private void applyMatrix() {
        drawMatrix.set(fitMatrix);
        // Applies the fit first and then the zoom in view coordinates, so the zoom focus and drags
        // work in screen pixels.
        drawMatrix.postConcat(zoomMatrix);
        setImageMatrix(drawMatrix);
    }
}
