package com.torlatec.webrtcclient;

import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * The application Robolectric creates ("Test" + the manifest's class). Each test gets a new one in the same
 * JVM, so the last test's SDK events, event-bus subscription, FileProvider roots and local broadcast
 * receivers (screens a test left open) are cut off first.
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
