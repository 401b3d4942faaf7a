/*
 * Reads this app's own PackageInfo from the PackageManager to report its version code and name,
 * falling back to -1 and an empty string when the lookup throws NameNotFoundException, and hands
 * out the apk file name.
 */
package com.torlatec.webrtcclient.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class AppInfo {
    private static final String TAG = "AppInfo";
    /** Same name UpdateChecker writes the apk to in external storage. */
    private static final String APK_FILE_NAME = "webrtcclient.apk";

    public static String getApkFileName() {
        return APK_FILE_NAME;
    }

    /** -1 when the package cannot be found. */
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionCode : -1;
    }

    /** "" when the package cannot be found. */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null && info.versionName != null ? info.versionName : "";
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 asks for no extra sections; only versionCode and versionName are read from
            // the result.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "package not found: " + e.getMessage());
            return null;
        }
    }
}
