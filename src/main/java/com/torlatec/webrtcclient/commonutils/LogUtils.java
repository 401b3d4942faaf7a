/*
 * Writes long strings to logcat in pieces of at most 2000 characters, tagging each piece with the
 * tag plus its index.
 */
package com.torlatec.webrtcclient.commonutils;

import android.util.Log;

/**
 * @类名 LogUtils
 * @描述 Log工具类
 */
public class LogUtils {

    private static boolean enabled = true;
    private static int maxChunkLength = 2000;

    public static void logDebug(String tag, String str) {
        if (enabled) {
            int indexEnd = str.length();
            int chunkEnd = maxChunkLength;
            int index = 0;
            int count = 0;
            // Stops after 100 pieces, so at most 200,000 characters are written. For 4500
            // characters the pieces are 0–2000 as tag0, 2000–4000 as tag1 and 4000–4500 as tag2.
            // An empty string still logs one empty piece.
            while (count < 100) {
                if (indexEnd <= chunkEnd) {
                    Log.d(tag + count, str.substring(index, indexEnd));
                    break;
                } else {
                    Log.d(tag + count, str.substring(index, chunkEnd));
                    index = chunkEnd;
                    chunkEnd += maxChunkLength;
                    count++;
                }

            }
        }
    }

    /**
     * Same splitting as logDebug, at info level.
     */
    public static void logInfo(String tag, String str) {
        if (enabled) {
            int indexEnd = str.length();
            int chunkEnd = maxChunkLength;
            int index = 0;
            int count = 0;
            while (count < 100) {
                if (indexEnd <= chunkEnd) {
                    Log.i(tag + count, str.substring(index, indexEnd));
                    break;
                } else {
                    Log.i(tag + count, str.substring(index, chunkEnd));
                    index = chunkEnd;
                    chunkEnd += maxChunkLength;
                    count++;
                }
            }
        }
    }


}
