/*
 * Requests runtime permissions, or an access granted on a system settings page, for any caller
 * through a screen that shows one prompt and then closes. The static entry points check first and
 * answer the callback at once when nothing is missing. Otherwise screenIntent files the callback
 * in the shared CALLBACKS map under a fresh key and puts that key, plus the names or the settings
 * action, into the launching intent. onCreate reads those extras and opens either the permission
 * dialog or the settings page. The outcome comes back to onRequestPermissionsResult or
 * onActivityResult, which sort it and call finishWith; finishWith takes the callback out of the
 * map by key, hands it to report and closes the screen.
 */
package com.torlatec.webrtcclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Invisible screen that shows the system permission prompt, reports to a callback, and closes. */
public class PermissionActivity extends Activity {

    /**
     * onNeverAskAgain falls back to onDenied, and onDenied only logs, so an implementer need
     * override just onGranted; any refusal takes the failure path even when other names in the
     * same request were granted.
     */
    public interface PermissionCallback {
        void onGranted(String... permissions);

        default void onDenied(String... permissions) {
            Log.i(TAG, "denied " + Arrays.toString(permissions));
        }

        default void onNeverAskAgain(String... permissions) {
            onDenied(permissions);
        }
    }

    /**
     * Unlike PermissionCallback it tells a partial grant apart: onPartlyDenied gets only the
     * refused names when at least one other was granted, and defaults to onDenied; there is no
     * never-ask-again case.
     */
    public interface PermissionCallback2 {
        void onGranted(String... permissions);

        default void onDenied(String... permissions) {
            Log.i(TAG, "denied " + Arrays.toString(permissions));
        }

        default void onPartlyDenied(String... permissions) {
            onDenied(permissions);
        }
    }

    /**
     * The permission dialog and the settings page both use this code, so onActivityResult also
     * checks settingsAction to know which kind of request this screen made.
     */
    static final int REQUEST_CODE = 4242;
    private static final String TAG = "PermissionActivity";
    private static final String EXTRA_KEY = "PERMISSION_KEY";
    private static final String EXTRA_PERMISSIONS = "PERMISSIONS";
    private static final String EXTRA_RATIONALE = "RATIONALE";
    private static final String EXTRA_SETTINGS_ACTION = "SETTINGS_ACTION";

    /** By the key their screen carries. */
    private static final SparseArray<Object> CALLBACKS = new SparseArray<>();
    /**
     * Keys start at 1, so no entry ever sits under 0, the value onCreate falls back to when the
     * key extra is missing; it is only advanced inside the class-locked screenIntent.
     */
    private static int nextKey = 1;

    /**
     * Names the CALLBACKS entry this screen answers; finishWith removes that entry, so each key is
     * reported at most once.
     */
    private int key;
    private String[] permissions;
    private String rationale;
    private String settingsAction;

    /** permissions: a String or a String[]; the rationale shows when the user refuses. */
    public static void requestPermissions(Context context, String rationale, Object permissions, PermissionCallback callback) {
        // Taking Object lets the caller pass one name or an array; any other type fails with a
        // ClassCastException inside request.
        request(context, rationale, permissions, callback);
    }

    public static void requestPermissions(Context context, String rationale, Object permissions, PermissionCallback2 callback) {
        request(context, rationale, permissions, callback);
    }

    /** A special access the user grants on the system settings page named by settingsAction. */
    public static void requestPermission(Context context, String settingsAction, PermissionCallback2 callback) {
        // Already granted: the callback runs at once on the caller's thread and no screen opens.
        if (isSpecialAccessGranted(context, settingsAction)) {
            callback.onGranted(settingsAction);
            return;
        }
        Intent intent = screenIntent(context, callback);
        // This extra makes onCreate open the settings page rather than the permission dialog.
        intent.putExtra(EXTRA_SETTINGS_ACTION, settingsAction);
        context.startActivity(intent);
    }

    private static void request(Context context, String rationale, Object permissions, Object callback) {
        // For example, a single "android.permission.CAMERA" becomes a one-element array.
        String[] wanted = permissions instanceof String[] ? (String[]) permissions : new String[]{(String) permissions};
        boolean allGranted = true;
        for (String permission : wanted) {
            // One missing name is enough; the whole array then goes to the prompt, including names
            // already granted.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }
        if (allGranted) {
            // Denied is empty here, so report picks onGranted for either callback type.
            report(callback, wanted, new String[0], false);
            return;
        }
        Intent intent = screenIntent(context, callback);
        intent.putExtra(EXTRA_PERMISSIONS, wanted);
        intent.putExtra(EXTRA_RATIONALE, rationale);
        context.startActivity(intent);
    }

    private static synchronized Intent screenIntent(Context context, Object callback) {
        // Post-increment hands out 1, 2, 3 and so on; the static synchronized method holds the
        // same class lock as finishWith's block, so the counter and map change under one lock.
        int key = nextKey++;
        CALLBACKS.put(key, callback);
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra(EXTRA_KEY, key);
        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    private static boolean isSpecialAccessGranted(Context context, String settingsAction) {
        // Installing unknown apps only became a per-app grant in Android O, so earlier versions
        // count as granted; from O, canRequestPackageInstalls decides.
        if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(settingsAction)) {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                    || context.getPackageManager().canRequestPackageInstalls();
        }
        // Settings.canDrawOverlays exists from Android M, hence the version test before asking it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(settingsAction)) {
            return Settings.canDrawOverlays(context);
        }
        // Before these Android versions the access comes with the install.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /**
     * The order of tests decides the case: an empty denied always means onGranted; otherwise the
     * first type chooses by neverAskAgain and the second by whether anything was granted. Example:
     * granted [CAMERA], denied [RECORD_AUDIO], neverAskAgain false gives
     * PermissionCallback.onDenied([RECORD_AUDIO]) but
     * PermissionCallback2.onPartlyDenied([RECORD_AUDIO]). An object of neither type is not called.
     */
    private static void report(Object callback, String[] granted, String[] denied, boolean neverAskAgain) {
        if (callback instanceof PermissionCallback) {
            PermissionCallback first = (PermissionCallback) callback;
            if (denied.length == 0) {
                first.onGranted(granted);
            } else if (neverAskAgain) {
                first.onNeverAskAgain(denied);
            } else {
                first.onDenied(denied);
            }
        } else if (callback instanceof PermissionCallback2) {
            PermissionCallback2 second = (PermissionCallback2) callback;
            if (denied.length == 0) {
                second.onGranted(granted);
            } else if (granted.length > 0) {
                second.onPartlyDenied(denied);
            } else {
                second.onDenied(denied);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // All fields are read before the re-creation check below, so the result handlers still
        // have them after a rotation.
        key = intent.getIntExtra(EXTRA_KEY, 0);
        permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS);
        rationale = intent.getStringExtra(EXTRA_RATIONALE);
        settingsAction = intent.getStringExtra(EXTRA_SETTINGS_ACTION);
        // After a re-creation the request already shown is still under way.
        if (savedInstanceState != null) {
            // Asking again here would put a second prompt over the one still open.
            return;
        }
        if (settingsAction != null) {
            // The "package:" URI opens the settings page for this app only; its return arrives in
            // onActivityResult under REQUEST_CODE.
            startActivityForResult(new Intent(settingsAction, Uri.parse("package:" + getPackageName())), REQUEST_CODE);
        } else if (permissions != null) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE);
        } else {
            // Nothing to ask: the screen closes without finishWith, so no callback runs.
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
        super.onRequestPermissionsResult(requestCode, names, results);
        if (requestCode != REQUEST_CODE) {
            return;
        }
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        boolean neverAskAgain = false;
        // It walks the requested names, not the returned ones, so each requested name lands in
        // exactly one list, in the caller's order.
        for (int i = 0; i < permissions.length; i++) {
            // An interrupted prompt returns no results; what it did not grant counts as refused.
            int index = Arrays.asList(names).indexOf(permissions[i]);
            // The bound check on results covers an answer shorter than the names list.
            if (index >= 0 && index < results.length && results[index] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
                // Once a refused permission no longer offers a rationale, one such name marks the
                // whole result as never-ask-again.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    neverAskAgain = true;
                }
            }
        }
        // The rationale shows after the prompt and only when something was refused and the text is
        // not empty.
        if (!denied.isEmpty() && rationale != null && rationale.length() > 0) {
            Toast.makeText(this, rationale, Toast.LENGTH_LONG).show();
        }
        finishWith(granted.toArray(new String[0]), denied.toArray(new String[0]), neverAskAgain);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE && settingsAction != null) {
            String[] action = {settingsAction};
            // Access is read back from the system rather than from resultCode; with one name,
            // PermissionCallback2 can get onGranted or onDenied but never onPartlyDenied.
            boolean granted = isSpecialAccessGranted(this, settingsAction);
            finishWith(granted ? action : new String[0], granted ? new String[0] : action, false);
        }
    }

    private void finishWith(String[] granted, String[] denied, boolean neverAskAgain) {
        Object callback;
        // Get and remove under the class lock pair with screenIntent, so the entry cannot be
        // reported twice.
        synchronized (PermissionActivity.class) {
            callback = CALLBACKS.get(key);
            CALLBACKS.remove(key);
        }
        if (callback != null) {
            report(callback, granted, denied, neverAskAgain);
        }
        finish();
        // Zero animations let the screen leave without a visible transition.
        overridePendingTransition(0, 0);
    }
}
