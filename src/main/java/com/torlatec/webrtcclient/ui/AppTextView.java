/*
 * A TextView subclass that adds no behaviour and only passes the layout attributes on to TextView.
 */
package com.torlatec.webrtcclient.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AppTextView extends TextView {

    public AppTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
