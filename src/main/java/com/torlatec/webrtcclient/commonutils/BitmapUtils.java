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
     * decodes with inSampleSize set to outHeight / bound, rounded down. For example, with a bound
     * of 640, a height of 1920 gives 3, and any height under the bound gives 1.
     */
    public static Bitmap decodeSampledBitmap(String path, BitmapFactory.Options options, int bound) {
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        float r = options.outHeight / (float) bound;
        int be = (int) r;
        Log.d("be", be + "");
        options.inSampleSize = be <= 0 ? 1 : be;
        bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        System.out.println(w + " " + h);
        return bitmap;
    }

}
