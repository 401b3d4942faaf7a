/*
 * Shows a crash screen that lets the user restart the app, dismiss the screen, or view and copy a
 * text report. buildCrashReport assembles the report from the current time, the device name, the
 * Android release, the app version and the crash text passed in the launching intent under the
 * "CRASHINFO" extra. Restarting resolves the launcher activity, starts it in a cleared new task
 * and then kills the current process.
 */
package com.torlatec.webrtcclient.exceptionhandler;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class CciCrashReportActivity extends Activity {

    /**
     * Finds the activity the launcher starts through the package's launch intent and loads its
     * class by name; returns null when there is no launch intent or the class cannot be loaded.
     */
    private static Class<? extends Activity> getRestartActivityClass(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        if (intent != null) {
            try {
                return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                Log.e("CciCrashReportActivity", "Failed when resolving the restart activity class via getLaunchIntentForPackage, stack trace follows!", e);
            }
        }

        return null;
    }

    /**
     * Returns the crash text stored under "CRASHINFO", or null when the intent carries no such
     * extra.
     */
    public static String getCrashInfo(Intent intent) {
        return (String) intent.getStringExtra("CRASHINFO");
    }

    /**
     * Builds the report as labelled lines, each label taken from string resources: the time as
     * yyyy-MM-dd HH:mm:ss in the default locale, the device, a blank line, the Android release,
     * the app version and a header, followed by the raw crash text. If the extra is missing,
     * string concatenation appends the text null.
     */
    public String buildCrashReport(Context context, Intent crash_intent) {
        Date nowTime = new Date();
        DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String crashInfo = getResources().getString(R.string.str_error_time) + dateFormatter.format(nowTime) + " \n";
        crashInfo += getResources().getString(R.string.str_error_device) + getDeviceName() + " \n";

        crashInfo += " \n";

        String androidVersionName = getAndroidVersion();
        crashInfo += getResources().getString(R.string.str_error_android_ver) + androidVersionName + " \n";
        String versionName = getVersionName(context);
        crashInfo += getResources().getString(R.string.str_error_app_ver) + versionName + " \n";
        crashInfo += getResources().getString(R.string.str_error_content) + "\n";

        crashInfo += getCrashInfo(crash_intent);

        return crashInfo;
    }

    /**
     * Falls back to "Unknown" when the package lookup throws for any reason.
     */
    private static String getVersionName(Context context) {
        String version = "Unknown";

        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }

        return version;
    }

    /**
     * Upper-cases only the first character and leaves the rest as is, so "abc x1" becomes "Abc
     * x1"; null or empty input gives an empty string.
     */
    private static String capitalize(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }

        char first = str.charAt(0);

        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // Avoids repeating the maker when the model name already starts with it: manufacturer
        // "abc" with model "abc X1" gives "Abc X1", and model "X1" also gives "Abc X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }
    /**
     * Rebuilds the report from this activity's own intent instead of reusing the text shown in the
     * dialog.
     */
    private void copyErrorToClipboard() {
        String errorInformation = buildCrashReport(CciCrashReportActivity.this, getIntent());
        ClipboardManager cbManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData cv = ClipData.newPlainText(getResources().getString(R.string.str_error_info), errorInformation);
        cbManager.setPrimaryClip(cv);
    }
    public static void restartApp(Activity activity) {
        Intent resetIntent = new Intent(activity, getRestartActivityClass(activity));
        restartWithIntent(activity, resetIntent);
    }

    public static void restartWithIntent(Activity activity, Intent intent) {
        // These flags start the target as the root of a new, cleared task, so the old activity
        // stack is not kept behind it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // When an explicit component is set, the intent is also marked as a launcher MAIN intent,
        // matching how the app is normally started.
        if (intent.getComponent() != null) {
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }

        // The new activity is requested before the process is killed, so the system already holds
        // the intent when this process ends.
        activity.finish();
        activity.startActivity(intent);
        killProcess();
    }
    private static void killProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppHelper.setTranslucentStatusBar(this);
        setContentView(R.layout.activity_ccicrashreport);
        // Restart relaunches the app, continue only closes this screen, and more-info opens a
        // dialog with the full report and a copy button.
        Button restartButton = findViewById(R.id.customactivityoncrash_error_activity_restart_button);

        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartApp(CciCrashReportActivity.this);
            }
        });

        Button close = findViewById(R.id.customactivityoncrash_error_activity_continue_button);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button details = findViewById(R.id.customactivityoncrash_error_activity_more_info_button);

        details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(CciCrashReportActivity.this).setTitle(getResources().getString(R.string.str_error_detail))
                        .setMessage(buildCrashReport(CciCrashReportActivity.this, getIntent()))
                        .setPositiveButton(getResources().getString(R.string.str_error_close), null)
                        .setNeutralButton(getResources().getString(R.string.str_error_copy), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                copyErrorToClipboard();
                                Toast.makeText(CciCrashReportActivity.this, getResources().getString(R.string.str_error_copy_success), Toast.LENGTH_SHORT).show();
                            }
                        }).show();

                TextView textView = dialog.findViewById(android.R.id.message);

            }
        });
        ImageView imageView = findViewById(R.id.customactivityoncrash_error_activity_image);
    }
}
