package com.torlatec.webrtcclient.p2pcall.juphone.Push;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * connect reports whether the Huawei mobile services app is on the device (else CloudManager
 * uses MiPush); once connected, it doesn't look again until disconnect.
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
