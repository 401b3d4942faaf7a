/*
 * Holds the permission groups the app requests and maps a refused permission to a toast that
 * explains why it is needed.
 */
package com.torlatec.webrtcclient.commonutils;

import android.Manifest;
import android.content.Context;
import android.widget.Toast;

import com.torlatec.webrtcclient.R;

public class PermissionConstants {

    public static final String[] CAMERA_AUDIO_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    public static final String[] CALENDAR = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};

    /** Tells the user what the refused permission is needed for. */
    public static void handlePermissionDenied(Context context, String permission, int duration) {
        int text;
        if (Manifest.permission.CAMERA.equals(permission)) {
            text = R.string.str_permission_camera;
        } else if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
            // RECORD_AUDIO uses the combined camera-and-audio text, matching the pair in
            // CAMERA_AUDIO_PERMISSIONS.
            text = R.string.str_permission_camera_audio;
        } else if (Manifest.permission.READ_CALENDAR.equals(permission) || Manifest.permission.WRITE_CALENDAR.equals(permission)) {
            text = R.string.str_permission_calendar;
        } else {
            // Any permission not matched above, storage included, gets the storage text.
            text = R.string.str_permission_storage;
        }
        // duration goes straight to Toast, so it should be Toast.LENGTH_SHORT or
        // Toast.LENGTH_LONG.
        Toast.makeText(context, context.getString(text), duration).show();
    }
}
