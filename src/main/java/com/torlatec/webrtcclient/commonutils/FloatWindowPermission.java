/*
 * Checks and asks for the draw-over-other-apps permission. The request only opens this package's
 * system settings page, so hasOverlayPermission must be checked again once the user comes back.
 */
package com.torlatec.webrtcclient.commonutils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/** Needed by the floating call window; before Android 6 it is granted at install time. */
public class FloatWindowPermission {

    public static boolean hasOverlayPermission(Activity activity) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity);
    }

    public static void requestOverlayPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())));
        }
    }
}
