package com.torlatec.webrtcclient.commonutils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

/**
 * @类名 BitmapUtils
 * @描述 Bitmap工具类
 */
public class BitmapUtils {

    public static Bitmap decodeBitmapFile(String path, BitmapFactory.Options options) {
        return decodeSampledBitmap(path, options, 640);
    }

    /**
     * Changes the caller's options in place. The first pass reads only the size; the second
     * decodes with inSampleSize set to outHeight / 640, rounded down. For example, a height of
     * 1920 gives 3, and any height under 640 gives 1.
     */
    public static Bitmap decodeSampledBitmap(String path, BitmapFactory.Options options, int bound) {
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        float r = options.outHeight / 640f;
        int be = (int) r;
        Log.d("be", be + "");
        options.inSampleSize = be <= 0 ? 1 : be;
        bitmap = BitmapFactory.decodeFile(path, options);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        System.out.println(w + " " + h);
        return bitmap;
    }

}
