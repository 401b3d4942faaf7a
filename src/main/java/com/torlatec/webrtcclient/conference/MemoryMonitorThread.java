/*
 * Samples this process's heap use and the system memory state on a daemon thread that the
 * constructor starts, logs them and posts them to the given handler. One lock guards the paused
 * and running flags and is also the wait object, so pause, resume and stop can be called from any
 * thread. resume and stop wake the sleeping loop at once; pause takes effect at the next wakeup.
 * The loop ends on stop or on an interrupt.
 */
package com.torlatec.webrtcclient.conference;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;

import com.torlatec.webrtcclient.commonutils.LogUtils;

/**
 * Sends MESSAGE_MEMORY_USAGE every few seconds unless paused (arg1 = heap in use in KB, arg2 = 1
 * when the system is low on memory). The screen must create the handler first.
 */
public class MemoryMonitorThread implements Runnable {

    public static final int MESSAGE_MEMORY_USAGE = 110;
    private static final long INTERVAL_MS = 5000;
    private static final String TAG = "MemoryMonitorThread";

    private final ActivityManager activityManager;
    private final Handler handler;
    /**
     * Every read and write of paused and running happens while holding this lock, which makes the
     * flag changes visible to the monitor thread.
     */
    private final Object lock = new Object();
    private boolean paused = false;
    private boolean running = true;

    public MemoryMonitorThread(Activity activity, Handler handler) {
        this.activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        this.handler = handler;
        // The thread starts inside the constructor, so the first report is sent almost at once;
        // starting the thread publishes the final fields assigned above.
        Thread thread = new Thread(this, TAG);
        // As a daemon, the thread does not keep the process's VM alive on its own.
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        // The lock is held for the whole loop, and wait releases it while sleeping. Because report
        // runs under the lock, a pause call blocks until a report in progress has finished.
        synchronized (lock) {
            while (running) {
                if (!paused) {
                    report();
                }
                try {
                    // Returns after 5 s or earlier on notifyAll, and the loop then checks running
                    // and paused again.
                    lock.wait(INTERVAL_MS);
                } catch (InterruptedException e) {
                    // An interrupt ends the thread without clearing running; the object cannot be
                    // restarted.
                    return;
                }
            }
        }
    }

    private void report() {
        Runtime runtime = Runtime.getRuntime();
        // Example: totalMemory 20,971,520 bytes minus freeMemory 4,194,304 gives 16,777,216, which
        // is 16384 KB.
        int usedKb = (int) ((runtime.totalMemory() - runtime.freeMemory()) / 1024);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        LogUtils.logDebug(TAG, "heap used " + usedKb + "K, system free " + memoryInfo.availMem / 1024
                + "K, low " + memoryInfo.lowMemory);
        // With a null handler the sample is only logged.
        if (handler != null) {
            handler.obtainMessage(MESSAGE_MEMORY_USAGE, usedKb, memoryInfo.lowMemory ? 1 : 0).sendToTarget();
        }
    }

    /** The thread keeps waiting. */
    public void pause() {
        synchronized (lock) {
            paused = true;
        }
    }

    /** Reports at once, then every few seconds. */
    public void resume() {
        synchronized (lock) {
            paused = false;
            lock.notifyAll();
        }
    }

    /** A stopped monitor cannot be started again. */
    public void stop() {
        synchronized (lock) {
            // Clearing running and then notifying wakes the wait, so the while condition fails and
            // the thread exits within one wakeup.
            running = false;
            lock.notifyAll();
        }
    }
}
