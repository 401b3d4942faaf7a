// Stand-in for Xiaomi push's MiPushClient: keeps the registration in the "mipush" preferences; no server.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public final class MiPushClient {

    private static final String PREFS = "mipush";

    private MiPushClient() {
    }

    public static void registerPush(Context context, String appId, String appKey) {
        prefs(context).edit().putString("appId", appId).putString("appKey", appKey).apply();
    }

    public static void unregisterPush(Context context) {
        prefs(context).edit().clear().apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
