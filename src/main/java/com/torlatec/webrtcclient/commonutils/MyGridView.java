/*
 * A GridView that measures with an almost unlimited AT_MOST height instead of the height its
 * parent offers, so it asks for enough height to show every row at once rather than scrolling
 * inside a fixed box.
 */
package com.torlatec.webrtcclient.commonutils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MyGridView extends GridView {
    public  MyGridView(Context context) {
        super(context);
    }
    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public MyGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @Override
    public void onMeasure(int widthPhysicalSpec, int heightPhysicalSpec) {
        // Integer.MAX_VALUE>>2 is the largest size a MeasureSpec can carry, because its top two
        // bits hold the mode, so a bigger value would corrupt the AT_MOST mode.
        int calHeight = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE>>2, MeasureSpec.AT_MOST);
        super.onMeasure(widthPhysicalSpec, calHeight);
    }
}
