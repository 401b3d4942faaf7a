/*
 * Keeps server answers as Java-serialised files in a folder under the app's cache directory, one
 * file per key, each starting with a long expiry time in milliseconds followed by the value. Reads
 * and writes go through the single shared instance's lock. JSON arrays are stored as their text
 * and parsed on read; reading a missing, expired or unreadable file returns null, and the last two
 * also delete it.
 */
package com.torlatec.webrtcclient.commonutils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Server answers cached as files that start with their expiry time; an expired or unreadable
 * entry reads as absent and is removed.
 */
public class ApiCache {

    /**
     * Built lazily under the class lock in getInstance.
     */
    private static ApiCache instance;
    private final File dir;

    private ApiCache(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    public static synchronized ApiCache getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding an activity.
            instance = new ApiCache(new File(context.getApplicationContext().getCacheDir(), "ApiCache"));
        }
        return instance;
    }

    /** 0 or fewer seconds keeps it until replaced. */
    public void put(String key, JSONArray value, int seconds) {
        write(key, value.toString(), seconds);
    }

    public void put(String key, Serializable value) {
        // Stored with expiry 0, so these never time out.
        write(key, value, 0);
    }

    public JSONArray getAsJSONArray(String key) {
        Object text = read(key);
        // Any value that is not text under this key, as well as a missing or expired one, gives
        // null.
        if (!(text instanceof String)) {
            return null;
        }
        try {
            return new JSONArray((String) text);
        } catch (JSONException e) {
            // Text that is not a JSON array is deleted so the next read does not parse it again.
            remove(key);
            return null;
        }
    }

    public Object getObject(String key) {
        return read(key);
    }

    private synchronized void write(String key, Serializable value, int seconds) {
        // Example: 300 seconds at time T gives T + 300000; the 1000L keeps the product in long
        // arithmetic.
        long expiry = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0;
        ObjectOutputStream out = null;
        FileOutputStream fileOut = null;
        try {
            fileOut = new FileOutputStream(file(key));
            out = new ObjectOutputStream(fileOut);
            // The expiry goes first so read can test it before deserialising the value.
            out.writeLong(expiry);
            out.writeObject(value);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(out);
            close(fileOut);
        }
    }

    private synchronized Object read(String key) {
        File file = file(key);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        FileInputStream fileIn = null;
        try {
            fileIn = new FileInputStream(file);
            in = new ObjectInputStream(fileIn);
            long expiry = in.readLong();
            // Zero means no limit; only a positive expiry in the past removes the file.
            if (expiry > 0 && System.currentTimeMillis() > expiry) {
                close(in);
                in = null;
                file.delete();
                return null;
            }
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            close(in);
            close(fileIn);
            in = null;
            file.delete();
            return null;
        } finally {
            close(in);
            close(fileIn);
        }
    }

    private void remove(String key) {
        file(key).delete();
    }

    private File file(String key) {
        try {
            // URL encoding turns any key into one valid file name, so "a/b?c" becomes "a%2Fb%3Fc";
            // String.valueOf turns a null key into "null".
            return new File(dir, URLEncoder.encode(String.valueOf(key), "UTF-8"));
        } catch (IOException e) {
            // Only reached if UTF-8 is unsupported, since UnsupportedEncodingException is an
            // IOException.
            return new File(dir, Integer.toHexString(String.valueOf(key).hashCode()));
        }
    }

    private static void close(java.io.Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
