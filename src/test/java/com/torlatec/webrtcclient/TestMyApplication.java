package com.torlatec.webrtcclient;

import android.support.v4.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * The application Robolectric creates for the tests (it takes "Test" + the manifest's class from
 * the same package). Robolectric runs the main looper on the test thread, where the crash
 * handler's nested Looper.loop() would never return, so it is not installed here. Each test gets
 * a new application in the same JVM: the last test's SDK events and event-bus subscription are cut
 * off first, so that nothing of an earlier test reaches the screens of the next, and FileProvider
 * forgets the roots it kept from the last test's folders.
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
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
        previous = this;
    }

    @Override
    protected void installCrashHandler() {
        // Left out under Robolectric, see the class comment.
    }
}
