/*
 * Draws an on/off switch itself: a rounded track over the padded area and a round knob at one end.
 * toggleOn is the only state; the tap handler and setToggleOn/Off change it and call invalidate,
 * and onDraw repaints from it. onMeasure asks for 50 x 30 dp unless the parent fixes the size.
 */
package com.torlatec.webrtcclient.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A tap flips it and reports the state; setToggleOn/Off report nothing. A caller's own
 * OnClickListener replaces the flip on tap.
 */
public class ToggleButton extends View {

    private static final int ON_COLOR = Color.rgb(0x4c, 0xd9, 0x64);
    private static final int OFF_COLOR = Color.rgb(0xda, 0xdb, 0xda);

    /**
     * Reused by each onDraw, which resets and insets track in place instead of allocating new
     * objects.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private boolean toggleOn;
    private OnToggleChangedListener listener;

    public interface OnToggleChangedListener {
        void onToggle(boolean on);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleOn = !toggleOn;
                invalidate();
                if (listener != null) {
                    listener.onToggle(toggleOn);
                }
            }
        });
    }

    public void setOnToggleChanged(OnToggleChangedListener listener) {
        this.listener = listener;
    }

    public void setToggleOn() {
        toggleOn = true;
        invalidate();
    }

    public void setToggleOff() {
        toggleOn = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // resolveSize keeps an EXACTLY size and caps the wish at an AT_MOST one; unbounded at
        // density 2 this gives 100 x 60 px.
        setMeasuredDimension(resolveSize(Math.round(50 * density), widthMeasureSpec),
                resolveSize(Math.round(30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float border = 2 * getResources().getDisplayMetrics().density;
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Half the inner height, so the track ends are semicircles and the knob fills the height.
        float radius = height / 2;
        // A disabled switch draws at half opacity; setColor also resets alpha, hence a setAlpha
        // after each setColor below.
        int alpha = isEnabled() ? 255 : 128;
        track.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + width, getPaddingTop() + height);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(toggleOn ? ON_COLOR : OFF_COLOR);
        paint.setAlpha(alpha);
        canvas.drawRoundRect(track, radius, radius, paint);
        // Off: a white fill inset by border leaves a gray outline border wide, while on keeps the
        // solid green track.
        if (!toggleOn) {
            track.inset(border, border);
            paint.setColor(Color.WHITE);
            paint.setAlpha(alpha);
            canvas.drawRoundRect(track, radius - border, radius - border, paint);
        }

        // With no padding, width 100 and radius 30, the knob centre is at x 70 when on and 30 when
        // off.
        float knobX = toggleOn ? getPaddingLeft() + width - radius : getPaddingLeft() + radius;
        float knobY = getPaddingTop() + radius;
        paint.setColor(OFF_COLOR);
        paint.setAlpha(alpha);
        // A white disc smaller by border drawn over the gray one leaves a gray ring round the
        // knob.
        canvas.drawCircle(knobX, knobY, radius, paint);
        paint.setColor(Color.WHITE);
        paint.setAlpha(alpha);
        canvas.drawCircle(knobX, knobY, radius - border, paint);
    }
}
