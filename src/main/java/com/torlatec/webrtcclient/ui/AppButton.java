/*
 * A Button subclass that adds no behaviour and only passes the layout attributes on to Button.
 */
package com.torlatec.webrtcclient.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class AppButton extends Button {

    public AppButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
