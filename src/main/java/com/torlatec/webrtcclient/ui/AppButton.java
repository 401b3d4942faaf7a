package com.torlatec.webrtcclient.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's button, declared in layouts.
 */
public class AppButton extends Button {

    public AppButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
