/*
 * Reads once per process whether the app carries the debuggable flag in its application info, and
 * caches the answer.
 */
package com.torlatec.webrtcclient.commonutils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * @类名 DebugUtils
 * @描述 解决运行模式选定
 */
public class DebugUtils {

    private static Boolean debuggable = null;

    public static void initDebuggable(Context context) {

        // Later calls keep the first result.
        if (debuggable == null)
            debuggable = context.getApplicationInfo() != null
                    && ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

    }

    /**
     * Returns false until initDebuggable has run.
     */
    public static boolean isDebuggable() {
        return debuggable == null ? false : debuggable.booleanValue();
    }

}
