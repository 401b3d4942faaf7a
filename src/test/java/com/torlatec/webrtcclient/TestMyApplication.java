package com.torlatec.webrtcclient;

import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import com.loopj.android.http.AsyncHttpClient;
import com.pelmenix.webrtcsdk.CCIWebRTCSdk;
import com.pelmenix.webrtcsdk.Conference;
import com.pelmenix.webrtcsdk.Registration;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * The application Robolectric creates ("Test" + the manifest's class), one per test in the same JVM:
 * what the last one left (SDK events, event bus, FileProvider roots, local broadcasts, SDK threads) is cut off first.
 */
public class TestMyApplication extends MyApplication {

    private static TestMyApplication previous;
    /** The SDKs of the running test: the app's and those the test made for other people. */
    private static final List<CCIWebRTCSdk> sdks = new ArrayList<>();

    /** An SDK a test makes besides the app's; it is ended with the app's when the next test starts. */
    public static CCIWebRTCSdk client(CCIWebRTCSdk sdk) {
        sdks.add(sdk);
        return sdk;
    }

    @Override
    public void onCreate() {
        if (previous != null) {
            previous.getSdk().setEvent(null);
            EventBus.getDefault().unregister(previous);
        }
        try {
            for (CCIWebRTCSdk sdk : sdks) {
                end(sdk);
            }
            sdks.clear();
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
            Field local = LocalBroadcastManager.class.getDeclaredField("mInstance");
            local.setAccessible(true);
            local.set(null, null);
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
        sdks.add(getSdk());
        previous = this;
    }

    /**
     * Ends an earlier test's SDK without a request, as its server is stopped: a request to a stopped server is retried
     * with a SystemClock.sleep of 1.5 s each time, and Robolectric's clock, one for all threads, moves by it. So the
     * registration's token refresh thread and its pending requests, and the conference's worker with its scheduled
     * token refresh, are stopped, and what they are sending is waited for.
     */
    private static void end(CCIWebRTCSdk sdk) throws ReflectiveOperationException, InterruptedException {
        Registration registration = (Registration) field(CCIWebRTCSdk.class, "registration").get(sdk);
        if (registration != null) {
            Thread refresh = (Thread) field(Registration.class, "refreshThread").get(registration);
            registration.expiresIn = 0;
            Method stopRefresh = Registration.class.getDeclaredMethod("stopRefresh");
            stopRefresh.setAccessible(true);
            stopRefresh.invoke(registration);
            if (refresh != null) {
                refresh.join(TimeUnit.SECONDS.toMillis(60));
                if (refresh.isAlive()) {
                    throw new IllegalStateException("an earlier test's registration still refreshes");
                }
            }
            terminate(((AsyncHttpClient) field(Registration.class, "httpClient").get(registration)).getThreadPool());
        }
        Conference conference = (Conference) field(CCIWebRTCSdk.class, "conference").get(sdk);
        if (conference != null) {
            terminate((ExecutorService) field(Conference.class, "worker").get(conference));
        }
    }

    private static void terminate(ExecutorService threads) throws InterruptedException {
        threads.shutdownNow();
        if (!threads.awaitTermination(60, TimeUnit.SECONDS)) {
            throw new IllegalStateException("an earlier test's SDK still sends");
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Override
    protected void installCrashHandler() {
        // Its nested Looper.loop() would never return on Robolectric's test-thread main looper.
    }
}
