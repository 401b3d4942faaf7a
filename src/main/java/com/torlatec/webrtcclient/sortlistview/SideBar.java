/*
 * Vertical index bar that draws the letters A to Z and # in rows of equal height. Touching or
 * dragging maps the finger's y position to a row, highlights that row, tints the background,
 * notifies the listener and shows the letter. Lifting the finger or cancelling the gesture resets
 * all of this. The listener and the text view are both optional and may be set at any time.
 */
package com.torlatec.webrtcclient.sortlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Reports the letter under the finger once per change, and shows it in the setTextView view until
 * the finger is lifted.
 */
public class SideBar extends View {

    /**
     * The row count and drawing order come from this array, and the index computed in onTouchEvent
     * is an index into it.
     */
    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LetterChangedListener listener;
    private TextView textView;
    /** -1 while the bar is not touched. */
    private int chosen = -1;

    public interface LetterChangedListener {
        void onTouchingLetterChanged(String letter);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnTouchingLetterChangedListener(LetterChangedListener listener) {
        this.listener = listener;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each row gets an equal share of the height, e.g. a 540 px bar gives 20 px per row for
        // the 27 letters.
        float rowHeight = (float) getHeight() / LETTERS.length;
        float maxSize = 14 * getResources().getDisplayMetrics().scaledDensity;
        // The text size is the smallest of 14sp, 80% of the row height and 80% of the width, so
        // the letters still fit a short or narrow bar.
        paint.setTextSize(Math.min(maxSize, Math.min(rowHeight * 0.8f, getWidth() * 0.8f)));
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == chosen ? Color.rgb(0x33, 0x99, 0xff) : Color.rgb(0x66, 0x66, 0x66));
            // ascent is negative, so this baseline centres each glyph vertically within row i.
            float baseline = rowHeight * i + (rowHeight - paint.ascent() - paint.descent()) / 2;
            canvas.drawText(LETTERS[i], getWidth() / 2f, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Maps y to a row, e.g. y 100 in a 540 px bar gives 100/540*27 = 5, the letter F.
                // The clamp below handles a finger dragged above or below the bar.
                int index = (int) (event.getY() / getHeight() * LETTERS.length);
                index = Math.max(0, Math.min(LETTERS.length - 1, index));
                // Only a change of row fires the listener, so a drag that stays within one row
                // reports once.
                if (index != chosen) {
                    chosen = index;
                    setBackgroundColor(0x22000000);
                    if (listener != null) {
                        listener.onTouchingLetterChanged(LETTERS[index]);
                    }
                    if (textView != null) {
                        textView.setText(LETTERS[index]);
                        textView.setVisibility(View.VISIBLE);
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Resetting chosen to -1 means that touching the same letter again reports it
                // anew.
                chosen = -1;
                setBackgroundColor(Color.TRANSPARENT);
                if (textView != null) {
                    textView.setVisibility(View.INVISIBLE);
                }
                invalidate();
                return true;
            default:
                // Returning true for every other action keeps the rest of the gesture coming to
                // this view.
                return true;
        }
    }
}
