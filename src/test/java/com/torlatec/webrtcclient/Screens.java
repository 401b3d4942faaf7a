/*
 * Static helpers that act as a user and as the system in Robolectric job tests: opening screens,
 * reading text, tapping views and dialog buttons, signing in, and waiting on asynchronous replies.
 * Every wait polls a Condition, runs the main looper and sleeps 20 ms between checks, and fails
 * the test after 10 s of wall-clock time. The started helpers, signIn and reply build on that
 * wait, so an intent or callback that arrives later is still seen.
 */
package com.torlatec.webrtcclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.login.IndexActivity;
import com.torlatec.webrtcclient.login.UserLoginActivity;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** What job tests do as user and system; waits run the main looper, where Volley and the SDK deliver. */
public final class Screens {

    /**
     * There is no state, so there are no instances.
     */
    private Screens() {
    }

    /**
     * holds() may throw, so a check can parse JSON or call the app directly. Whatever it throws
     * ends the wait and reaches the test.
     */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Wraps one API call that takes a callback, so reply() can supply the callback and wait for
     * it.
     */
    public interface Request {
        void send(ApiCallbacks.ApiCallback callback) throws Exception;
    }

    public static void idle() {
        // Runs the tasks queued on the main looper, which is where replies and posted work are
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitFor(Condition condition) throws Exception {
        waitUntil(condition, "timed out");
    }

    /**
     * The failure message names what was missing. For example, waitFor(c, "dialog") fails with "no
     * dialog".
     */
    public static void waitFor(Condition condition, String what) throws Exception {
        waitUntil(condition, "no " + what);
    }

    private static void waitUntil(Condition condition, String message) throws Exception {
        // The deadline uses the host's real clock, 10000 ms from now, not Robolectric's clock.
        long deadline = System.currentTimeMillis() + 10000;
        // The condition is checked first, so one that already holds returns at once without
        // idling.
        while (!condition.holds()) {
            // The deadline is checked before each idle. Once 10 s have passed, the test fails with
            // the message.
            assertTrue(message, System.currentTimeMillis() < deadline);
            idle();
            // The pause gives background threads real time to post their results to the main
            // looper.
            Thread.sleep(20);
        }
    }

    /**
     * Polls the supplier until it returns something other than null and returns that value. The
     * AtomicReference carries the value out of the lambda.
     */
    public static <T> T waitForValue(Supplier<T> value) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        waitFor(() -> {
            result.set(value.get());
            return result.get() != null;
        });
        return result.get();
    }

    public static Intent started(ContextWrapper from) throws Exception {
        // Peeking leaves the intent in the queue while waiting. getNextStartedActivity then takes
        // it out.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Passes over starts of other screens. */
    public static Intent started(ContextWrapper from, Class<? extends Activity> target) throws Exception {
        // A one-element array that the lambda can write to.
        Intent[] started = new Intent[1];
        waitFor(() -> {
            // Each intent taken here is removed from the queue, even one for another screen, so
            // later calls will not see the skipped starts.
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(target.getName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    public static Activity open(Intent intent) throws ClassNotFoundException {
        // Loads the class named by the intent's component. asSubclass throws if that class is not
        // an Activity.
        return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the screen through create, start and resume. idle() then delivers what it
        // posted during those steps.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    public static String text(Activity activity, int id) {
        // Expects the view with this id to be a TextView. A missing id ends in a
        // NullPointerException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static void tap(Activity activity, int id) {
        tap(activity.getWindow().getDecorView(), id);
    }

    public static void tap(View screen, int id) {
        // The view must be visible. performClick alone would also fire on a hidden view, which a
        // user could not tap.
        assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        screen.findViewById(id).performClick();
        idle();
    }

    public static void clickPositive() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog can be a support-library or a framework AlertDialog, and each has its
        // own getButton. Any other Dialog type fails the cast.
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idle();
    }

    /**
     * Expects the latest dialog to contain an EditText with id dialog_edit. It confirms with the
     * positive button.
     */
    public static void enterInDialog(String text) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_edit)).setText(text);
        clickPositive();
    }

    /** Signs in on the login screen; once done holds, returns the main screen's intent. */
    public static Intent signIn(String user, String password, Condition done) throws Exception {
        // A fresh login screen on each call.
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username_edit)).setText(user);
        ((EditText) login.findViewById(R.id.password_edit)).setText(password);
        // The click starts the sign-in. The wait below skips any other screens started before
        // IndexActivity.
        login.findViewById(R.id.login_button).performClick();
        Intent main = started(login, IndexActivity.class);
        waitFor(done);
        return main;
    }

    /** Counts the app's Volley requests not yet finished, from now on. */
    public static AtomicInteger pendingRequests() {
        // Adds 1 for each queued request and subtracts 1 for each finished one; other events add
        // 0. Requests queued before this listener was added are not counted up, so one that
        // finishes afterwards brings the count below zero.
        AtomicInteger pending = new AtomicInteger();
        MyApplication.getInstance().getStatisticsAgent().addRequestEventListener((request, event) -> pending.addAndGet(
                event == RequestQueue.RequestEvent.REQUEST_QUEUED ? 1 : event == RequestQueue.RequestEvent.REQUEST_FINISHED ? -1 : 0));
        return pending;
    }

    /** Returns what onSuccess got; onFailure fails the test. */
    public static Object reply(Request request) throws Exception {
        // A failure is stored as a value. That makes the slot non-null, so the wait ends, and the
        // error is rethrown after the wait.
        Object[] result = new Object[1];
        request.send(new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                result[0] = response;
            }

            @Override
            public void onFailure(String error) {
                result[0] = new AssertionError("failure: " + error);
            }
        });
        // A success whose response is null never ends this wait, so the test times out.
        waitFor(() -> result[0] != null);
        if (result[0] instanceof AssertionError) {
            throw (AssertionError) result[0];
        }
        return result[0];
    }

    /** reply() of a portal request, whose envelope must say success. */
    public static JSONObject answer(Request request) throws Exception {
        Object result = reply(request);
        // optBoolean is false when "success" is missing. The failure message shows the whole
        // reply.
        assertTrue(String.valueOf(result), result instanceof JSONObject && ((JSONObject) result).optBoolean("success"));
        return (JSONObject) result;
    }
}
