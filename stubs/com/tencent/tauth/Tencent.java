// Stand-in for the QQ SDK's Tencent: shareToQQ fails without QQ installed, else hands QQ an ACTION_SEND.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.connect.share.QQShare;
import com.tencent.open.utils.Global;

import java.io.File;

public class Tencent {

    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final int REQUEST_QQ_SHARE = 10103;

    private final String appId;
    private IUiListener shareListener;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        Global.setContext(context.getApplicationContext());
        return new Tencent(appId);
    }

    /**
     * Only the type, local image path, title, summary and target URL are read here; the SDK also
     * uses keys such as imageUrl, appName and cflag.
     */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        try {
            activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            listener.onError(new UiError("QQ is not installed"));
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND).setPackage(QQ_PACKAGE).putExtra("appId", appId);
        if (params.getInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT) == QQShare.SHARE_TO_QQ_TYPE_IMAGE) {
            send.setType("image/*").putExtra(Intent.EXTRA_STREAM,
                    Uri.fromFile(new File(params.getString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, ""))));
        } else {
            send.setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, params.getString(QQShare.SHARE_TO_QQ_TITLE))
                    .putExtra(Intent.EXTRA_TEXT, params.getString(QQShare.SHARE_TO_QQ_SUMMARY, "")
                            + "\n" + params.getString(QQShare.SHARE_TO_QQ_TARGET_URL, ""));
        }
        try {
            activity.startActivityForResult(send, REQUEST_QQ_SHARE);
            shareListener = listener;
        } catch (RuntimeException e) {
            listener.onError(new UiError("QQ did not take the share"));
        }
    }

    /** False for any other request. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_QQ_SHARE || shareListener == null) {
            return false;
        }
        IUiListener listener = shareListener;
        shareListener = null;
        if (resultCode == Activity.RESULT_OK) {
            // The returned Intent is passed on in this stub; the SDK hands onComplete a JSON
            // object.
            listener.onComplete(data);
        } else {
            listener.onCancel();
        }
        return true;
    }
}
