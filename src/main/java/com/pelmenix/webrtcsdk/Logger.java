/*
 * Sends SDK log messages to android.util.Log, with each public method fixing a level letter and
 * passing it to log. Nothing is written unless enabled is true, and the static level field decides
 * which message levels pass.
 */
package com.pelmenix.webrtcsdk;

import android.util.Log;

public class Logger {

    /**
     * Both settings are static, so they apply to every caller in the process.
     */
    private static Boolean enabled = false;
    private static char level = 'v';

    /**
     * 'e' and 'w' messages pass when the configured level is their own or 'v'; 'd' and 'i'
     * messages pass when it is 'd' or 'v'. A 'v' message fails all earlier tests and is written by
     * the final branch. A non-null cause is handed to Log along with the message.
     */
    private static void log(String tag, String msg, char level, Throwable cause) {
        if (enabled) {
            if ('e' == level && ('e' == Logger.level || 'v' == Logger.level)) {
                if (cause == null) {
                    android.util.Log.e(tag, msg);
                } else {
                    android.util.Log.e(tag, msg, cause);
                }
            } else if ('w' == level && ('w' == Logger.level || 'v' == Logger.level)) {
                if (cause == null) {
                    android.util.Log.w(tag, msg);
                } else {
                    android.util.Log.w(tag, msg, cause);
                }
            } else if ('d' == level && ('d' == Logger.level || 'v' == Logger.level)) {
                if (cause == null) {
                    android.util.Log.d(tag, msg);
                } else {
                    android.util.Log.d(tag, msg, cause);
                }
            } else if ('i' == level && ('d' == Logger.level || 'v' == Logger.level)) {
                if (cause == null) {
                    android.util.Log.i(tag, msg);
                } else {
                    android.util.Log.i(tag, msg, cause);
                }
            } else {
                if (cause == null) {
                    android.util.Log.v(tag, msg);
                } else {
                    android.util.Log.v(tag, msg, cause);
                }
            }
        }
    }

    public static void debug(String tag, String msg) {
        log(tag, msg, 'd', null);
    }

    public static void info(String tag, String msg) {
        log(tag, msg, 'i', null);
    }

    public static void warn(String tag, String msg) {
        log(tag, msg, 'w', null);
    }

    public static void verbose(String tag, String msg) {
        log(tag, msg, 'v', null);
    }

    public static void error(String tag, String msg) {
        log(tag, msg, 'e', null);
    }

    public static void errorWithCause(String tag, String msg, Throwable cause) {
        log(tag, msg, 'e', cause);
    }
}
