// Stand-in for Umeng push's PushAgent: no server; one alias per type is kept in "umeng_push" preferences.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

public class PushAgent {

    private static PushAgent instance;
    private final Context context;

    private PushAgent(Context context) {
        this.context = context;
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent(context.getApplicationContext());
        }
        return instance;
    }

    /** Only logged here. */
    public void onAppStart() {
        Log.i("PushAgent", "app start " + context.getPackageName());
    }

    /** Replaces an earlier alias of that type. */
    public void setAlias(String alias, String type, UTrack.ICallBack callback) {
        if (TextUtils.isEmpty(alias) || TextUtils.isEmpty(type)) {
            callback.onMessage(false, "alias and type must not be empty");
            return;
        }
        prefs().edit().putString(type, alias).apply();
        callback.onMessage(true, "alias:" + alias + " set");
    }

    /** Fails when alias is not the one bound under type. */
    public void deleteAlias(String alias, String type, UTrack.ICallBack callback) {
        if (alias == null || !alias.equals(prefs().getString(type, null))) {
            callback.onMessage(false, "alias:" + alias + " not set");
            return;
        }
        prefs().edit().remove(type).apply();
        callback.onMessage(true, "alias:" + alias + " deleted");
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("umeng_push", Context.MODE_PRIVATE);
    }
}
