/*
 * EditText that shows a clear icon in the right compound drawable slot while there is text and
 * empties the field when a touch on the icon ends. A text watcher calls updateClearIcon after
 * every edit, and the constructor calls it once for the initial text.
 */
package com.torlatec.webrtcclient.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/** The clear icon shows while there is text; it is the layout's right drawable, or a cross. */
public class ClearEditText extends EditText {

    private Drawable clearIcon;

    @SuppressWarnings("deprecation")
    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Index 2 is the right drawable. setCompoundDrawables draws with the drawable's own
        // bounds, hence the bounds set below.
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
            // Sized to 1.2 times the text size, e.g. 40 px text gives a 48 px icon.
            int size = Math.round(getTextSize() * 1.2f);
            clearIcon.setBounds(0, 0, size, size);
        } else if (clearIcon.getBounds().isEmpty()) {
            clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        }
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                updateClearIcon();
            }
        });
        updateClearIcon();
    }

    private void updateClearIcon() {
        Drawable[] drawables = getCompoundDrawables();
        Drawable end = length() > 0 ? clearIcon : null;
        // Drawables are only replaced when the icon's presence changes, not on every keystroke.
        if (drawables[2] != end) {
            setCompoundDrawables(drawables[0], drawables[1], end, drawables[3]);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getCompoundDrawables()[2] != null) {
            int right = getWidth() - getPaddingRight();
            // The hit area is the icon's width to the left of the right padding edge; the vertical
            // position is not checked.
            boolean onIcon = event.getX() >= right - clearIcon.getBounds().width() && event.getX() <= right;
            if (onIcon) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setText("");
                }
                // Every event on the icon is consumed so that EditText does not handle it, and the
                // text is cleared only on ACTION_UP.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
