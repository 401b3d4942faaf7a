// Stand-in for the QQ SDK's Global: the context given to Tencent.createInstance, else the running application.
package com.tencent.open.utils;

import android.content.Context;
import android.util.Log;

public final class Global {

    private static Context context;

    private Global() {
    }

    public static void setContext(Context context) {
        Global.context = context;
    }

    public static Context getContext() {
        if (context == null) {
            try {
                context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                Log.w("Global", "no running application", e);
            }
        }
        return context;
    }
}
