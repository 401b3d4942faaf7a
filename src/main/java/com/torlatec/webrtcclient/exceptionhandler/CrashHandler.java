/*
 * Routes uncaught exceptions to one registered callback: on the main thread by running the message
 * loop inside a catch-and-restart loop, and on other threads through the default
 * uncaught-exception handler. install and uninstall are synchronized and guarded by the installed
 * flag, so a repeated call does nothing until the opposite call has run.
 */
package com.torlatec.webrtcclient.exceptionhandler;

import android.os.Handler;
import android.os.Looper;

public final class CrashHandler {
    private static boolean installed = false;
    private static CrashCallback listener;
    private static Thread.UncaughtExceptionHandler previousHandler;

    public synchronized static void uninstall() {
        if (!installed) {
            return;
        }

        installed = false;
        listener = null;

        Thread.setDefaultUncaughtExceptionHandler(previousHandler);

        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                throw new QuitException("Quit CciCrashReport.....");
            }
        });
    }

    public synchronized static void install(CrashCallback crashCallback) {
        if (installed) {
            return;
        }

        installed = true;
        listener = crashCallback;

        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs the main message loop inside a try block; a throwable from any message is
                // reported with the main thread and the loop starts again, so the main thread
                // keeps processing messages.
                while (true) {
                    try {
                        Looper.loop();
                    } catch (Throwable e) {
                        if (e instanceof QuitException) {
                            // A QuitException, posted by uninstall, ends this runnable and hands
                            // control back to the loop that ran it.
                            return;
                        }

                        if (listener != null) {
                            listener.onCrash(Looper.getMainLooper().getThread(), e);
                        }
                    }
                }
            }
        });

        // Saved only so uninstall can put it back; the replacement handler does not call it.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                if (listener != null) {
                    listener.onCrash(t, e);
                }
            }
        });
    }

    public interface CrashCallback {
        void onCrash(Thread thread, Throwable throwable);
    }
}
