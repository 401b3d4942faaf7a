package com.torlatec.webrtcclient;

import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * The application Robolectric creates ("Test" + the manifest's class), one per test in the same JVM:
 * what the last one left (SDK events, event bus, FileProvider roots, local broadcasts) is cut off first.
 */
public class TestMyApplication extends MyApplication {

    private static TestMyApplication previous;

    @Override
    public void onCreate() {
        if (previous != null) {
            previous.getSdk().setEvent(null);
            EventBus.getDefault().unregister(previous);
        }
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
            Field local = LocalBroadcastManager.class.getDeclaredField("mInstance");
            local.setAccessible(true);
            local.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
        previous = this;
    }

    @Override
    protected void installCrashHandler() {
        // Its nested Looper.loop() would never return on Robolectric's test-thread main looper.
    }
}
