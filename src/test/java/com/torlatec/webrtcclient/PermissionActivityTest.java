/*
 * Tests how PermissionActivity.requestPermissions reports through a PermissionCallback2. When
 * every permission is already held, it reports at once. Otherwise it starts a PermissionActivity
 * screen that asks the system and reports the answer. Each test collects the callback's calls as
 * strings in a list, so the order of the reports can be checked. The prompt helper takes the next
 * started intent, builds that screen with Robolectric and checks which permissions it asked the
 * system for.
 */
package com.torlatec.webrtcclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.torlatec.webrtcclient.commonutils.PermissionConstants;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    /**
     * Filled only by the recorder's callbacks. JUnit makes a new test instance for each test
     * method, so every test starts with an empty list.
     */
    private final List<String> outcomes = new ArrayList<>();

    /**
     * Turns each callback into one comparable string. For example, onDenied(CAMERA, RECORD_AUDIO)
     * gives "denied 2".
     */
    private PermissionActivity.PermissionCallback2 recorder() {
        return new PermissionActivity.PermissionCallback2() {
            @Override
            public void onGranted(String... permissions) {
                outcomes.add("granted " + permissions.length);
            }

            @Override
            public void onDenied(String... permissions) {
                outcomes.add("denied " + permissions.length);
            }

            @Override
            public void onPartlyDenied(String... permissions) {
                // Records only the first permission passed. In the second round below, that is
                // RECORD_AUDIO.
                outcomes.add("partly " + permissions[0]);
            }
        };
    }

    @Test
    public void grantedPermissionsAreReportedAtOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are held before the request, so nothing is left to ask for.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        PermissionActivity.requestPermissions(app, "why", PermissionConstants.CAMERA_AUDIO_PERMISSIONS, recorder());
        assertEquals("granted 2", outcomes.get(0));
        // No prompt screen was started, because everything was already held.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void refusalsAreAskedForAndReported() {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are refused, so requestPermissions has to start the prompt screen.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        String[] both = PermissionConstants.CAMERA_AUDIO_PERMISSIONS;

        PermissionActivity.requestPermissions(app, "why", both, recorder());
        PermissionActivity screen = prompt(app, both);
        // Plays the system's answer back with the screen's own REQUEST_CODE and both permissions
        // denied.
        screen.onRequestPermissionsResult(PermissionActivity.REQUEST_CODE, both,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // The screen finishes once it has reported.
        assertTrue(screen.isFinishing());

        // A second round in the same denied state starts a new prompt. This time the answer grants
        // the camera and denies audio.
        PermissionActivity.requestPermissions(app, "why", both, recorder());
        prompt(app, both).onRequestPermissionsResult(PermissionActivity.REQUEST_CODE, both,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        // Index 0 comes from the first round and index 1 from the second.
        assertEquals("denied 2", outcomes.get(0));
        assertEquals("partly " + Manifest.permission.RECORD_AUDIO, outcomes.get(1));
    }

    /** The started prompt screen, checked to ask the system for expected. */
    private PermissionActivity prompt(Application app, String[] expected) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), started.getComponent().getClassName());
        // setup() runs the screen up to resumed. That is when it asks the system, and what it
        // asked is read just below.
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, started).setup().get();
        assertArrayEquals(expected, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        return screen;
    }
}
