package com.torlatec.webrtcclient;

/**
 * The application Robolectric creates for the tests (it takes "Test" + the manifest's class from
 * the same package). Robolectric runs the main looper on the test thread, where the crash
 * handler's nested Looper.loop() would never return, so it is not installed here.
 */
public class TestMyApplication extends MyApplication {

    @Override
    protected void installCrashHandler() {
        // Left out under Robolectric, see the class comment.
    }
}
