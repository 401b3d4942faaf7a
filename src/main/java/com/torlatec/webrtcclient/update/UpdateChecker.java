/*
 * Checks an app store detail page for a newer build of this app and can download and install it.
 * checkUpdate fetches the page for the package name, cuts the embedded window.AppInfoData JSON out
 * with a regex, stores the remote version code, name and feature text in fields, and compares that
 * code with the installed one. A higher remote code opens showUpdateDialog, which on confirmation
 * builds the progress dialog and calls downloadApk; otherwise the up-to-date dialog appears unless
 * silent is set. downloadApk writes the bytes to external storage, deletes them if the package
 * name is not this app's, and starts the installer. Both requests go through the application's
 * shared Volley queue under tags, so a new call cancels the pending one with the same tag.
 */
package com.torlatec.webrtcclient.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlatec.webrtcclient.ApiHelper;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.PermissionActivity;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ByteArrayRequest;
import com.torlatec.webrtcclient.commonutils.AppHelper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {
    /**
     * Log tag for every message this class writes.
     */
    private static String TAG = "TencentUpdateManager";
    /**
     * Name of the file the download is written to, in the root of external storage.
     */
    private static String APK_FILE_NAME = "webrtcclient.apk";

    private MyApplication app;
    private Context context;

    /**
     * Filled by checkUpdate from the store JSON and read by showUpdateDialog for its message; they
     * stay 0 and empty until a response is parsed.
     */
    private int remoteVersionCode = 0;
    private String remoteVersionName = "";
    private String newFeatures = "";
    /**
     * Null until initProgressDialog runs; showProgress and hideProgress dereference it, so it must
     * be built before any download starts.
     */
    public ProgressDialog progressDialog;
    /**
     * When true, an up-to-date result shows nothing; an available update is still offered.
     */
    private boolean silent = false;

    /**
     * The context is kept for package lookups, building dialogs and starting the installer
     * activity.
     */
    public UpdateChecker(Context context, boolean silent) {
        this.context = context;
        this.silent = silent;
        this.app = MyApplication.getInstance();
    }

    /**
     * Not cancelable, so the back key cannot dismiss the spinner while the download runs.
     */
    private void initProgressDialog(Context context){
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(context.getString(R.string.str_update_downloading));
        progressDialog.setMessage(context.getString(R.string.str_update_downloadwaiting));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
    }

    /**
     * The message joins current name/code, remote name/code, the feature text and a prompt, e.g.
     * installed 1.2/12 against remote 1.3/13.
     */
    private void showUpdateDialog(final Context context, final String apkUrl) {
        int currVersionCode = getVersionCode();
        String currVersionName = getVersionName();

        StringBuffer strbuf = new StringBuffer();
        strbuf.append(context.getString(R.string.str_update_currver)).append(currVersionName).append("/").append(currVersionCode);
        strbuf.append(context.getString(R.string.str_update_findnewver)).append(remoteVersionName).append("/").append(remoteVersionCode);
        strbuf.append(context.getString(R.string.str_update_updatecontent) + newFeatures);
        strbuf.append(context.getString(R.string.str_update_updateornot));
        String msg = strbuf.toString();

        Dialog dialog = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.str_check_update))
                .setMessage(msg)
                .setPositiveButton(context.getString(R.string.str_update_update), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // From Android O, installing an APK requires the per-app
                                // unknown-sources permission; if it is missing, the download waits
                                // for PermissionActivity to report the user's choice.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    boolean hasInstallPermission = UpdateChecker.this.context.getPackageManager().canRequestPackageInstalls();
                                    if (!hasInstallPermission) {
                                        PermissionActivity.requestPermission(
                                                UpdateChecker.this.context,
                                                android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                                new PermissionActivity.PermissionCallback2() {
                                                    @Override
                                                    public void onGranted(String... permissions) {
                                                        // Every start path runs these two calls in this
                                                        // order, because downloadApk shows the progress
                                                        // dialog this creates.
                                                        initProgressDialog(context);
                                                        downloadApk(apkUrl);
                                                    }
                                                    @Override
                                                    public void onDenied(String... permissions) {
                                                        // On denial nothing is downloaded; only a toast
                                                        // explains why.
                                                        AppHelper.showToast(UpdateChecker.this.context, UpdateChecker.this.context.getResources().getString(R.string.str_permission_unknowsource));
                                                    }
                                                }
                                        );
                                    } else {
                                        initProgressDialog(context);
                                        downloadApk(apkUrl);
                                    }
                                } else {
                                    initProgressDialog(context);
                                    downloadApk(apkUrl);
                                }
                            }
                        }
                )
                .setNegativeButton(context.getString(R.string.str_update_dontupdate),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }
                ).create();
        // The window is fixed at 500 by 400 pixels, whatever the screen density.
        dialog.getWindow().setLayout(500, 400);
        dialog.show();

    }

    /**
     * Fetches the whole APK as one byte array, then writes, verifies and installs it on the
     * response thread.
     */
    private void downloadApk(final String url) {
        showProgress();

        // Now create a download request for the app source
        app.getStatisticsAgent().cancelAll("downloadapk");
        ByteArrayRequest apkDownloadRequest = new ByteArrayRequest(Request.Method.GET, url,
                new Response.Listener<byte[]>(){
                    @Override
                    public void onResponse(byte[] response) {
                        if (response == null) {
                            return;
                        }
                        BufferedOutputStream bos = null;
                        try {
                            long file_length = response.length;
                            InputStream in = new ByteArrayInputStream(response);
                            // FileOutputStream replaces any earlier file with the same name rather
                            // than appending.
                            File updateDir = Environment.getExternalStorageDirectory();
                            File updateFile = new File(updateDir, APK_FILE_NAME);
                            bos = new BufferedOutputStream(new FileOutputStream(updateFile));
                            byte[] buf = new byte[1024];
                            int receiveLen = 0;
                            long writeLen = 0;
                            // Copies in 1024-byte chunks, e.g. 2500 bytes are written as 1024,
                            // 1024 and 452 before read returns -1.
                            while ((receiveLen = in.read(buf)) != -1) {
                                writeLen += receiveLen;
                                bos.write(buf, 0, receiveLen);
                            }
                            bos.flush();
                            bos.close();
                            in.close();
                            hideProgress();
                            // getPackageArchiveInfo returns null for a file it cannot parse as an
                            // APK, so a corrupt download is rejected and deleted just like one
                            // with another package name.
                            if (!isPackageOfThisApp(updateFile)) {
                                Log.e(TAG, "Downloaded package does not belong to this application");
                                updateFile.delete();
                                return;
                            }
                            installApk();
                        } catch (IOException io) {
                            io.printStackTrace();
                            hideProgress();
                            if (bos != null) {
                                try {
                                    bos.close();
                                } catch (IOException ignored) {
                                }
                            }
                            return;
                        }
                    }
                }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "UNABLE TO DOWNLOAD FILE. ERROR:: " + error.getMessage());
                hideProgress();
            }
        }, null);
        // 10000 ms timeout, one retry; with multiplier 1.0 Volley raises the retry's timeout to
        // 10000 + 10000 × 1.0 = 20000 ms.
        apkDownloadRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));

        // Add request to Volley and queue up
        app.getStatisticsAgent().add(apkDownloadRequest).setTag("downloadapk");
    }

    /**
     * Reads the installed version through AppInfo rather than this class's getters, and uses the
     * support-library dialog.
     */
    private void showLatestDialog(Context context) {
        int currVersionCode = AppInfo.getVersionCode(context);
        String currVersionName = AppInfo.getVersionName(context);
        StringBuffer strbuf = new StringBuffer();
        strbuf.append(context.getString(R.string.str_update_currver)).append(currVersionName).append("/").append(currVersionCode);
        strbuf.append(context.getString(R.string.str_update_isnewest));
        String msg = strbuf.toString();
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.str_check_update))
                .setMessage(msg)
                .setPositiveButton(context.getString(R.string.str_OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }
                ).create();
        dialog.getWindow().setLayout(500, 400);
        dialog.show();
    }

    /**
     * A match on package name alone decides whether the file is accepted.
     */
    private boolean isPackageOfThisApp(File apkFile) {
        PackageInfo archiveInfo = context.getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
        return archiveInfo != null && context.getPackageName().equals(archiveInfo.packageName);
    }

    private void showProgress() {
        progressDialog.show();
    }

    private void hideProgress() {
        progressDialog.cancel();
    }

    /**
     * Opens the file named by AppInfo.getApkFileName() in external storage through ACTION_VIEW
     * with the package-archive MIME type, which hands it to the system installer.
     */
    private void installApk() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File appFile = new File(Environment.getExternalStorageDirectory(), AppInfo.getApkFileName());
        intent.setDataAndType(Uri.fromFile(appFile), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * Returns -1 when the lookup fails, so any non-negative remote code counts as newer.
     */
    public int getVersionCode() {
        int versionCode = -1;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return versionCode;
    }

    /**
     * Returns an empty string when the lookup fails.
     */
    public String getVersionName() {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return versionName;
    }

    /**
     * Entry point; all results arrive asynchronously in the listeners below.
     */
    public void checkUpdate() {
        // Drops a pending check, so only the latest call can open a dialog.
        app.getStatisticsAgent().cancelAll("checkupdate");

        // Parse App detail page to figure out current app info
        String url = String.format("%s", String.format(app.getAppStoreUrl() + "/o/simple.jsp?pkgname=%s", app.getPackageName()));
        ApiHelper.prepareRequest();
        StringRequest appInfoSearchRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>(){
            @Override
            public void onResponse(String response) {
                try {
                    String prefixPattern = "window.AppInfoData=";
                    // Non-greedy, so each match runs from the prefix to the first "};"; [\s\S]
                    // lets it span line breaks.
                    String pattern = "window.AppInfoData=\\{[\\s\\S]*?\\};";
                    Pattern r = Pattern.compile(pattern, Pattern.MULTILINE);
                    Matcher m = r.matcher(response);
                    // Each match is parsed separately, so a page with several blocks can open
                    // several dialogs.
                    while (m.find()) {
                        String appInfo = m.group(0);

                        // Drops the 19-character prefix and then the trailing semicolon, e.g.
                        // window.AppInfoData={"a":1}; becomes {"a":1}.
                        appInfo = appInfo.substring(prefixPattern.length());
                        appInfo = appInfo.substring(0, appInfo.length() - 1);
                        Log.d(TAG, "找到了应用宝中App信息: " + appInfo);
                        try {
                            JSONObject appInfoObj = new JSONObject(appInfo);
                            JSONObject appDetail = appInfoObj.getJSONObject("appDetail");
                            // 服务器上面的版本号
                            remoteVersionCode = appDetail.getInt("versionCode");
                            remoteVersionName = appDetail.getString("versionName");
                            newFeatures = appDetail.getString("newFeature");
                            // Only the numeric version code decides; the version name is shown but
                            // never compared.
                            if (remoteVersionCode > getVersionCode()) {
                                String downloadUrl = appDetail.getString("apkUrl");
                                showUpdateDialog(context, downloadUrl);
                            } else {
                                if(!silent)
                                    showLatestDialog(context);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError err) {
                // Failures are only logged, with the response body decoded as UTF-8 when there is
                // one; the user sees nothing even if silent is false.
                NetworkResponse response = err.networkResponse;
                if (response != null && response.data != null) {
                    try {
                        String jsonString = new String(response.data, "UTF-8");
                        Log.e(TAG, jsonString);
                    } catch (UnsupportedEncodingException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        // Same 10000 ms timeout and single retry as the download request.
        appInfoSearchRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));

        app.getStatisticsAgent().add(appInfoSearchRequest).setTag("checkupdate");
    }
}
