/*
 * Builds a progress dialog in code, with no layout file: a spinner above a message, on a
 * translucent dark panel. The one-argument form only supplies the default wait string. Callers
 * keep the returned dialog and later pass it to dismissDialog, which does nothing when the dialog
 * is null or already hidden.
 */
package com.torlatec.webrtcclient.commonutils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torlatec.webrtcclient.R;

/** The loading dialog; touches outside it don't cancel it. */
public class DialogUtils {

    public static Dialog showLoadingDialog(Context context) {
        return showLoadingDialog(context, context.getString(R.string.str_wait));
    }

    public static Dialog showLoadingDialog(Context context, String message) {
        Dialog dialog = new Dialog(context);
        // requestWindowFeature must run before setContentView, or the dialog throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 20 dip is converted to pixels so the margin looks the same on any screen density; the
        // text gets half of it above.
        int padding = AppHelper.dipToPx(context, 20);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(padding, padding, padding, padding);
        // The colour is ARGB, so the leading CC makes the black panel partly see-through.
        content.setBackgroundColor(Color.parseColor("#CC000000"));
        content.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        text.setPadding(0, padding / 2, 0, 0);
        content.addView(text);
        dialog.setContentView(content);
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            // The window's own background is cleared so that only the dark panel shows, not the
            // default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // A finishing activity can no longer add windows.
        if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
            dialog.show();
        }
        // The dialog is returned even when it was not shown, so the caller always has something to
        // pass to dismissDialog.
        return dialog;
    }

    public static void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
