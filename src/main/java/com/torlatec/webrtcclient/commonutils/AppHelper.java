/*
 * Static helpers used across the client: input checks, reversible DES encryption for a stored
 * password, toasts, keyboard and window flag control, dialler, SMS and mail intents, and bitmap
 * capture, compression, saving and loading. Most methods stand alone; the shared pieces are the
 * compiled patterns, one fixed DES key and IV used in both directions, and the static
 * lastClickTime that isFastClick reads and updates under the class lock. showToast works from any
 * thread and reports gallery saves; downloadBitmap blocks its caller for up to 20 seconds while a
 * helper thread fetches.
 */
package com.torlatec.webrtcclient.commonutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.torlatec.webrtcclient.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONObject;

public class AppHelper {

    /** Mainland mobile: 11 digits, 1 then 3 to 9. */
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern EMAIL = Pattern.compile(
            "^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    /** str_password_rule. */
    private static final Pattern STRONG_PASSWORD = Pattern.compile(
            "^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]{6,16}$");
    /**
     * The same 6 to 16 range is written into STRONG_PASSWORD, so a change must touch both.
     */
    private static final int PASSWORD_MIN = 6;
    private static final int PASSWORD_MAX = 16;

    /** Protects the remembered password in the preferences. */
    private static final String DES_KEY = "Cc1WebRt";
    /**
     * Encryption and decryption use this same IV and key, so text stored in one run decrypts in
     * the next.
     */
    private static final byte[] DES_IV = {0x12, 0x34, 0x56, 0x78, (byte) 0x90, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF};

    private static final String CCI_PREFIX = "cci_";

    /**
     * Shared by every caller of isFastClick, whatever screen it is on.
     */
    private static long lastClickTime = 0;

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /** Also "null", which JSON getString gives for a null value. */
    public static boolean isInvalidString(String text) {
        // Example: " Null " trims to "Null" and counts as invalid, as does a string of spaces.
        return text == null || text.trim().length() == 0 || "null".equalsIgnoreCase(text.trim());
    }

    public static boolean isPhoneNumber(String text) {
        // Input is trimmed first, so " 13900000000 " passes, while "12900000000" fails on its
        // second digit.
        return text != null && PHONE.matcher(text.trim()).matches();
    }

    public static boolean isEmail(String text) {
        return text != null && EMAIL.matcher(text.trim()).matches();
    }

    public static boolean isPasswordLengthValid(String password) {
        // Length counts UTF-16 units, not characters the user sees.
        return password != null && password.length() >= PASSWORD_MIN && password.length() <= PASSWORD_MAX;
    }

    public static boolean isStrongPassword(String password) {
        return password != null && STRONG_PASSWORD.matcher(password).matches();
    }

    /** 0 neither, 1 mobile number, 2 email address. */
    public static int getInputType(String text) {
        if (isPhoneNumber(text)) {
            return 1;
        }
        if (isEmail(text)) {
            return 2;
        }
        return 0;
    }

    /** A click that is let through starts a new interval. */
    public static synchronized boolean isFastClick(int seconds) {
        long now = System.currentTimeMillis();
        // Example with seconds 1: last accepted click at 10000 ms; one at 10600 is fast and leaves
        // the mark, one at 11000 passes and moves it, so rapid clicks never stretch the interval.
        if (now - lastClickTime < seconds * 1000L) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    /** Neither JSON null nor empty text. */
    public static boolean hasJsonValue(JSONObject json, String key) {
        // has and isNull come before optString, so a missing key, JSON null and "" all give false.
        return json != null && json.has(key) && !json.isNull(key) && json.optString(key).length() > 0;
    }

    public static String addCciPrefix(String id) {
        // Applying it twice changes nothing: "cci_7" comes back as is, and null stays null.
        if (id == null || id.startsWith(CCI_PREFIX)) {
            return id;
        }
        return CCI_PREFIX + id;
    }

    public static String removeCciPrefix(String id) {
        return id != null && id.startsWith(CCI_PREFIX) ? id.substring(CCI_PREFIX.length()) : id;
    }

    public static String encryptDes(String plain) throws GeneralSecurityException {
        // plain must not be null; CBC with PKCS5 padding pads to whole 8-byte blocks, so 5 bytes
        // of text give 8 bytes and 12 Base64 characters, kept on one line by NO_WRAP.
        byte[] encrypted = desCipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public static String decryptDes(String encrypted) throws GeneralSecurityException {
        // A wrong key, altered text or bad padding throws a GeneralSecurityException; text that is
        // not Base64 makes Base64.decode throw IllegalArgumentException.
        byte[] plain = desCipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
        return new String(plain, java.nio.charset.StandardCharsets.UTF_8);
    }

    private static Cipher desCipher(int mode) throws GeneralSecurityException {
        // DESKeySpec takes the first 8 key bytes; a new Cipher is built per call, since Cipher
        // objects keep state between calls.
        DESKeySpec keySpec = new DESKeySpec(DES_KEY.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(keySpec), new IvParameterSpec(DES_IV));
        return cipher;
    }

    public static int dipToPx(Context context, float dip) {
        // Adding 0.5 before the cast rounds to nearest for positive values: 10 dip at density 2.75
        // gives 27.5 + 0.5, so 28.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Callable from any thread. */
    public static void showToast(final Context context, final String text) {
        // Off the main thread it re-posts itself to the main looper, where the second call takes
        // the direct path below.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showToast(context, text);
                }
            });
            return;
        }
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showRemindToast(Activity activity, int minutes, boolean success) {
        // The minutes value fills the format argument of str_remind_set; the failure text takes
        // none.
        String text = success ? activity.getString(R.string.str_remind_set, minutes)
                : activity.getString(R.string.str_remind_failed);
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // This reports a connected active network, not that a server can be reached.
        return info != null && info.isConnected();
    }

    public static void hideSoftInput(Context context, TextView view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the view's window token, so the view must be attached to a window.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showSoftInput2(Activity activity, EditText editText) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void maskPasswordInput(EditText editText) {
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    /** Letters, digits, Chinese characters, spaces, '_' and '-', 32 at most. */
    public static void setInputFilter(EditText editText) {
        InputFilter charFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder kept = new StringBuilder();
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    // isLetterOrDigit accepts every script, which is how Chinese characters pass
                    // along with other letters and digits.
                    if (Character.isLetterOrDigit(c) || c == ' ' || c == '_' || c == '-') {
                        kept.append(c);
                    }
                }
                // Returning null keeps the typed text as is; otherwise the kept characters replace
                // it, so pasting "a!b" inserts "ab".
                return kept.length() == end - start ? null : kept;
            }
        };
        // The character filter runs first, so the 32 limit counts only characters it kept.
        editText.setFilters(new InputFilter[]{charFilter, new InputFilter.LengthFilter(32)});
    }

    public static void setTranslucentStatusBar(Activity activity) {
        Window window = activity.getWindow();
        // From Lollipop the window lays out behind a transparent status bar it draws itself; older
        // versions fall back to the translucent flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    public static void setImmersiveMode(Activity activity, boolean immersive) {
        View decor = activity.getWindow().getDecorView();
        if (immersive) {
            // STICKY lets a swipe bring the bars back briefly, after which they hide again without
            // clearing these flags.
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            // SYSTEM_UI_FLAG_VISIBLE clears every flag, including those set by
            // setTranslucentStatusBar.
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    public static void setFullScreenFlag(Activity activity, boolean fullScreen) {
        if (fullScreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /** The part of the real screen outside the usable area. */
    public static Point getNavigationBarSize(Activity activity) {
        Point usable = new Point();
        Point real = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(usable);
        activity.getWindowManager().getDefaultDisplay().getRealSize(real);
        // Width is tested first: a side bar gives (bar width, usable height), a bottom bar gives
        // (usable width, bar height), none gives (0, 0); real 1080x2340 with usable 1080x2208
        // gives (1080, 132).
        if (usable.x < real.x) {
            return new Point(real.x - usable.x, usable.y);
        }
        if (usable.y < real.y) {
            return new Point(usable.x, real.y - usable.y);
        }
        return new Point();
    }

    public static void callPhone(String number, Context context) {
        // ACTION_DIAL only fills in the dialler, so no call is placed and no call permission is
        // needed.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void sendSms(String number, Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number)));
    }

    public static void sendEmail(String address, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.str_share_mes_selectemail)));
    }

    /** A view not laid out yet is measured at its natural size. */
    public static Bitmap captureView(View view) {
        // Only when the view has no size is it measured without limits and laid out at its natural
        // size.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(spec, spec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // At least 1 in each direction, since createBitmap rejects a zero dimension.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Scaled down to 1280 pixels wide at most. */
    public static Bitmap compressBitmap(Bitmap bitmap) {
        Bitmap source = bitmap;
        if (bitmap.getWidth() > 1280) {
            // Integer arithmetic: 4000x3000 becomes 1280 by 3000 * 1280 / 4000 = 960; Math.max
            // keeps a very wide image at least 1 high.
            int height = bitmap.getHeight() * 1280 / bitmap.getWidth();
            source = Bitmap.createScaledBitmap(bitmap, 1280, Math.max(height, 1), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encoding at JPEG quality 80 and decoding again gives a new bitmap without alpha; the
        // input bitmap is not recycled.
        source.compress(Bitmap.CompressFormat.JPEG, 80, out);
        byte[] bytes = out.toByteArray();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static byte[] bitmapToPngBytes(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // Recycling only after compress, since the bytes are copied out first.
        if (recycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }

    /**
     * Into java.io.tmpdir (the app's cache folder), where the file provider can share it. An empty
     * name gets a time-stamped one; null when the file cannot be written.
     */
    public static File saveBitmapToFile(Bitmap bitmap, String name) {
        File dir = new File(System.getProperty("java.io.tmpdir"));
        // Both empty text and "null" get a time-stamped name; a given name is used as is.
        String fileName = isInvalidString(name) ? "IMG_" + System.currentTimeMillis() + ".jpg" : name;
        File file = new File(dir, fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Always JPEG at quality 100, whatever extension the name carries.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void saveImageToGallery(Context context, Bitmap bitmap, String title) {
        String name = isInvalidString(title) ? "IMG_" + System.currentTimeMillis() : title;
        String uri = bitmap == null ? null
                : MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, name, name);
        showToast(context, context.getString(uri != null ? R.string.str_save_image_success : R.string.str_save_image_fail));
    }

    public static void saveImageView(ImageView imageView, Activity activity) {
        Drawable drawable = imageView.getDrawable();
        // A drawable that is not a bitmap is captured by drawing the whole view.
        Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : captureView(imageView);
        saveImageToGallery(activity, bitmap, "");
    }

    /** Runs the transfer on its own thread, so a main-thread caller waits instead of failing. */
    public static Bitmap downloadBitmap(final String address) throws IOException {
        FutureTask<Bitmap> task = new FutureTask<>(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws IOException {
                InputStream in;
                HttpURLConnection connection = null;
                if (address.startsWith("http://") || address.startsWith("https://")) {
                    connection = (HttpURLConnection) new URL(address).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    // Any status other than 200 becomes an IOException that names the code and
                    // address.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        connection.disconnect();
                        throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                    }
                    in = connection.getInputStream();
                } else {
                    in = new FileInputStream(address);
                }
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap == null) {
                        throw new IOException("not an image: " + address);
                    }
                    return bitmap;
                } finally {
                    // The stream closes in both the success and the not-an-image case.
                    in.close();
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
        new Thread(task, "downloadBitmap").start();
        try {
            // The wait is capped at 20 seconds in total, over and above the 10-second connect and
            // read timeouts inside the task.
            return task.get(20, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // An IOException from the task is rethrown as is; any other cause is wrapped in one.
            throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
        } catch (InterruptedException | TimeoutException e) {
            // cancel(true) interrupts the worker; a timeout or an interrupt both reach the caller
            // as IOException.
            task.cancel(true);
            throw new IOException(e);
        }
    }

    /** url: http, https or file address; the tag names the log line. */
    public static void loadHeadImage(String url, String tag, ImageView imageView, RequestListener<Drawable> listener) {
        LogUtils.logDebug(tag, url);
        // Glide loads in the background and ties the request to the lifecycle of the image view's
        // context.
        Glide.with(imageView.getContext()).load(url).listener(listener).into(imageView);
    }
}
