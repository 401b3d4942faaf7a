/*
 * Shows a full-width banner at the top of the window for three seconds, and a tap closes it early.
 * The view is built in code, and the timed close is posted on the root view, so it runs on the UI
 * thread.
 */
package com.torlatec.webrtcclient.commonutils;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torlatec.webrtcclient.R;

public class MeetingNoticeHelper {

    private static final long SHOW_MILLIS = 3000;

    public static void show(View root) {
        // A view that is not attached has no window token, and showing a popup against it would
        // throw, so the notice is skipped.
        if (root == null || root.getWindowToken() == null) {
            return;
        }
        int padding = AppHelper.dipToPx(root.getContext(), 12);
        TextView notice = new TextView(root.getContext());
        notice.setText(R.string.str_meeting_notice);
        notice.setTextColor(Color.WHITE);
        notice.setBackgroundColor(root.getResources().getColor(R.color.cciblue));
        notice.setGravity(Gravity.CENTER);
        notice.setPadding(padding, padding, padding, padding);
        final PopupWindow popup = new PopupWindow(notice, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        notice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        popup.showAtLocation(root, Gravity.TOP, 0, 0);
        root.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This check covers a banner that a tap has already closed.
                if (popup.isShowing()) {
                    popup.dismiss();
                }
            }
        }, SHOW_MILLIS);
    }
}
