package com.torlatec.webrtcclient.p2pcall.juphone.Push;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Huawei push for the cloud calls. The push itself is carried by the Huawei mobile services app;
 * connect reports whether that app is on the device, and CloudManager registers MiPush instead
 * when it is not. Once connected, connect answers without looking again until disconnect.
 */
public class HmsPushManager {

    private static final String HMS_PACKAGE = "com.huawei.hwid";
    private static boolean connected = false;

    public static boolean connect(Context context) {
        if (connected) {
            return true;
        }
        try {
            context.getPackageManager().getPackageInfo(HMS_PACKAGE, 0);
            connected = true;
        } catch (PackageManager.NameNotFoundException e) {
            connected = false;
        }
        return connected;
    }

    public static void disconnect(Context context) {
        connected = false;
    }
}
