/*
 * Builds a view intent for a local file. The file provider turns the path into a content URI, the
 * receiving app is granted read access to it, and the MIME type is looked up from the file
 * extension.
 */
package com.torlatec.webrtcclient.commonutils;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.torlatec.webrtcclient.MyApplication;


import java.io.File;
import java.util.Locale;

/** Opens a downloaded meeting file in another app, by extension, through the file provider. */
public class FileIntentHelper {

    private static final String AUTHORITY = "com.torlatec.webrtcclient.provider";

    public static Intent getOpenFileIntent(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // getUriForFile throws IllegalArgumentException for a file outside the paths the provider
        // is configured to share.
        Uri uri = FileProvider.getUriForFile(
                MyApplication.getInstance(), AUTHORITY, file);
        intent.setDataAndType(uri, getMimeType(file.getName()));
        return intent;
    }

    private static String getMimeType(String name) {
        int dot = name.lastIndexOf('.');
        String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type != null ? type : "*/*";
    }
}
