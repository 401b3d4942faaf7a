/*
 * Drives the crash flow end to end under Robolectric. A crash handed to the app's crash callback
 * starts the report screen. Its details dialog shows the stack trace, and the dialog's neutral
 * button copies it to the clipboard and shows a toast. Restart starts the guide activity and then
 * kills the process. The shadowed killProcess throws, so the test can check what happened just
 * before the kill.
 */
package com.torlatec.webrtcclient.exceptionhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.login.MeetingGuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * Registering the shadow here applies it to every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CciCrashReportActivityTest.EndingProcess.class)
public class CciCrashReportActivityTest {

    /** Killing the process ends the app there, as on a phone, before it reaches System.exit. */
    @Implements(android.os.Process.class)
    public static class EndingProcess extends ShadowProcess {
        @Implementation
        protected static void killProcess(int pid) {
            throw new ProcessEnded();
        }
    }

    /**
     * It is unchecked so it can pass up through performClick. Being its own type lets the catch
     * below ignore other failures.
     */
    static class ProcessEnded extends RuntimeException {
    }

    /** An uncaught exception reaches MyApplication's crash callback, which opens the report screen. */
    @Test
    public void crashIsReportedCopiedAndTheAppRestarted() {
        Application app = RuntimeEnvironment.getApplication();
        MyApplication.getInstance().crashReporter.onCrash(Thread.currentThread(), new IllegalStateException("camera gone"));
        // The shadow application records the intent the callback started instead of launching it,
        // and the test replays it to give the screen the callback's extras.
        Intent crash = shadowOf(app).getNextStartedActivity();
        // setup moves the activity to resumed, so its views exist for the clicks.
        CciCrashReportActivity screen = Robolectric.buildActivity(CciCrashReportActivity.class, crash).setup().get();

        screen.findViewById(R.id.customactivityoncrash_error_activity_more_info_button).performClick();
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        String report = ((TextView) details.findViewById(android.R.id.message)).getText().toString();
        assertTrue(report, report.contains("java.lang.IllegalStateException: camera gone"));
        details.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idling runs any work the click posted to the main looper before the clipboard and toast
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        String copied = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.contains("camera gone"));
        assertEquals(app.getString(R.string.str_error_copy_success), ShadowToast.getTextOfLatestToast());

        // The restart checks live in the catch, because a kill never returns from the click.
        try {
            screen.findViewById(R.id.customactivityoncrash_error_activity_restart_button).performClick();
        } catch (ProcessEnded ended) {
            Intent restart = shadowOf(screen).getNextStartedActivity();
            assertEquals(MeetingGuideActivity.class.getName(), restart.getComponent().getClassName());
            assertTrue(restart.hasCategory(Intent.CATEGORY_LAUNCHER));
            assertTrue(screen.isFinishing());
            return;
        }
        // This is reached only when the click returned without killProcess being called.
        throw new AssertionError("restart did not end the process");
    }
}
