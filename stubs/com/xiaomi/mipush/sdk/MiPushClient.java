// Stand-in for Xiaomi push (com.xiaomi.mipush.sdk.MiPushClient), an outside push service: it keeps
// the registration (app id and key) in the app's "mipush" preferences and talks to no server.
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
