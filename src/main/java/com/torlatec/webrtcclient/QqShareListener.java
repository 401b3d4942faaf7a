/*
 * Turns each outcome the SDK reports to this IUiListener into a short toast built from string
 * resources; success and cancel show fixed text, and an error adds its message.
 */
package com.torlatec.webrtcclient;

import android.content.Context;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.torlatec.webrtcclient.commonutils.AppHelper;

public class QqShareListener implements IUiListener {

    private final Context context;

    public QqShareListener(Context context) {
        this.context = context;
    }

    @Override
    public void onComplete(Object response) {
        AppHelper.showToast(context, context.getString(R.string.str_qq_share_success));
    }

    @Override
    public void onError(UiError error) {
        // A null error or message becomes empty text, so the format argument is never the word
        // null.
        String detail = error == null || error.errorMessage == null ? "" : error.errorMessage;
        AppHelper.showToast(context, context.getString(R.string.str_qq_share_error, detail));
    }

    @Override
    public void onCancel() {
        AppHelper.showToast(context, context.getString(R.string.str_qq_share_cancel));
    }
}
