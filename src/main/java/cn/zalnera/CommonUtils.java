/*
 * Static helpers the screens call directly; they keep no state of their own. reportDeviceRegister
 * reads the session from AppConfig2 and posts through RequestFactory and the shared async client.
 * Some UI helpers return quietly for a finishing activity or a null view. The XML and hashing
 * helpers turn any failure into an unchecked exception, while the date helper turns it into false.
 */
package cn.zalnera;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.irozon.sneaker.Sneaker;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.OKHttpClientFactory;

import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * Shared helpers of the screens: banners, popups, keyboard, network, files and formats.
 */
public class CommonUtils {

    /** A banner at the top of the screen, tinted with the colour resource given. */
    public static void showSneaker(Activity activity, String text, int colorRes) {
        showSneaker(activity, text, colorRes, 3000);
    }

    public static void showSneaker(Activity activity, String text, int colorRes, int durationMs) {
        // A finishing activity gets no banner, so a reply that arrives after the screen closes
        // shows nothing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Sneaker.with(activity).setTitle(text, R.color.white).autoHide(true).setDuration(durationMs).sneak(colorRes);
    }

    public static void dismissPopup(PopupWindow popupWindow) {
        // Checking isShowing first lets callers dismiss on any path, even when the popup was never
        // shown or is already gone.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /** Dims (or brightens back) the window behind a popup. */
    public static void setWindowAlpha(float alpha, Window window) {
        // Changes the live window attributes: 1f restores full opacity, while 0.5f lets what lies
        // behind show through by half.
        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = alpha;
        window.setAttributes(params);
    }

    public static void hideKeyboard(Context context, View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void toggleKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Shows the keyboard when it is hidden and hides it when it is shown; HIDE_NOT_ALWAYS
        // keeps it up when the user opened it explicitly.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean lacksPermission(String permission, Context context) {
        return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

    /** Runtime permissions exist from Android 6.0 on. */
    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static String generateThreadId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Moves a view round a small circle for ever: radius in dp, start angle, degrees a second, direction (1 = counter-clockwise). */
    public static void startOrbitAnimation(final View view, float radiusDp, float startAngle, float degreesPerSecond, int direction) {
        final float radius = AppUtils.dpToPx(view.getContext(), radiusDp);
        // With direction 1 the angle falls; because screen y grows downwards, the view then turns
        // counter-clockwise. Any other value turns it clockwise.
        final float sweep = direction == 1 ? -360f : 360f;
        ValueAnimator animator = ValueAnimator.ofFloat(startAngle, startAngle + sweep);
        // One full turn takes 360000 / degreesPerSecond ms, so 90 degrees a second gives 4000 ms.
        // Speeds below 1 are raised to 1, so the slowest turn lasts 360 s and zero is never a
        // divisor.
        animator.setDuration((long) (360000f / Math.max(degreesPerSecond, 1f)));
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The translation (r cos a, r sin a) keeps the view on a circle round its laid-out
                // place.
                double angle = Math.toRadians((Float) animation.getAnimatedValue());
                view.setTranslationX((float) (radius * Math.cos(angle)));
                view.setTranslationY((float) (radius * Math.sin(angle)));
            }
        });
        animator.start();
    }

    public static Document parseXmlDocument(String xml) {
        try {
            // The text is read as UTF-8 bytes. A null text, a parser setup error or malformed XML
            // all come out as an IllegalArgumentException that wraps the cause.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** How far a list has scrolled, from its first visible row. */
    public static int getListScrollOffset(ListView listView) {
        View first = listView.getChildAt(0);
        if (first == null) {
            return 0;
        }
        // Treats every row as tall as the first visible one: the rows above times that height,
        // plus how far that row is pushed up. For example, position 3, height 100 px and top -40
        // give 340 px.
        return listView.getFirstVisiblePosition() * first.getHeight() - first.getTop();
    }

    /** The last path segment of a URL, without its query. */
    public static String getUrlName(String url) {
        // The query is cut first, so a slash inside it is not taken as the end of the path:
        // "a/b/c.mp3?v=1/2" gives "c.mp3". A URL with no slash comes back whole.
        String path = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** A local file name for a remote one: its name without the extension. */
    public static String toLocalName(String name) {
        // dot > 0 keeps a name that starts with its only dot, such as ".nomedia", unchanged.
        // "a.b.mp3" loses only its last extension and becomes "a.b".
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static void setLayoutVisible(boolean visible, View view, Context context) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // For a byte, %02x prints the unsigned value, so -1 becomes "ff" and the result is
                // always 32 lower-case hex characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** True when a "yyyy-MM-dd" date (a VIP expiry) is today or later. */
    public static boolean isDateTodayOrLater(String date) {
        if (AppUtils.isBlank(date)) {
            return false;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // Only the first 10 characters are parsed, so a value with a time after the date is
            // read as that day alone.
            Date day = format.parse(date.length() > 10 ? date.substring(0, 10) : date);
            // Today is formatted and parsed back to drop the time of day; otherwise today's date
            // would fall before now and count as expired.
            return !day.before(format.parse(format.format(new Date())));
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isSameDay(long first, long second) {
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(first);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(second);
        // Compares year and day of year in the device's time zone, so two instants a minute apart
        // across local midnight count as different days.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** The user agent with every non-ASCII character escaped, as a header must be ASCII. */
    public static String getEncodedUserAgent() {
        String agent = "lanroza/" + AppConfig2.appVersion + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
        StringBuilder sb = new StringBuilder();
        for (char c : agent.toCharArray()) {
            // Characters below 0x20 and from 0x7f up are written as a backslash-u escape with four
            // hex digits, so 'é' becomes the escape for 00e9.
            if (c <= '\u001f' || c >= '\u007f') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String getAppDataPath(Context context) {
        File dir = context.getExternalFilesDir(null);
        return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
    }

    /** True when the device has no menu or back key, that is, a navigation bar takes screen space. */
    public static boolean hasNoMenuKey(Context context) {
        // Both must hold: a permanent menu key or a hardware back key makes this false.
        return !ViewConfiguration.get(context).hasPermanentMenuKey() && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    }

    /** Tells the server this device runs the app; the reply is not needed. */
    public static void reportDeviceRegister() {
        if (AppUtils.isBlank(AppConfig2.userId)) {
            return;
        }
        FormBody body = new FormBody.Builder()
                .add("user_id", AppConfig2.userId)
                .add("access_token", AppConfig2.accessToken)
                .add("device", Build.MODEL == null ? "" : Build.MODEL)
                .add("os", "android " + Build.VERSION.RELEASE)
                .build();
        Request request = RequestFactory.buildRequest(new Request.Builder(), body, "device_register");
        OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new RequestCallback<>(new ResultListener<Object>() {
            @Override
            public void onReqSuccess(Object result) {
            }

            @Override
            public void onReqFailed(Object params) {
            }
        }));
    }

    public static void showErrorDialog(Context context) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.network_error)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** "width,height" of an image file. */
    public static String getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the image header is read, so no pixels are loaded; a file that cannot be decoded
        // leaves both sizes at -1, giving "-1,-1".
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth + "," + options.outHeight;
    }

    public static String formatSizeMb(long bytes) {
        // Bytes become mebibytes with one decimal, so 1572864 gives "1.5M"; the decimal sign
        // follows the device locale.
        return String.format(Locale.getDefault(), "%.1fM", bytes / 1024f / 1024f);
    }

    public static boolean deleteFile(File file) {
        return file != null && file.exists() && file.delete();
    }

    /**
     * Merges the JSON objects a reply map holds into the map itself: each value that is a JSON
     * object (a Map, as Gson parses one) is taken out and its entries are put in its place, at any
     * depth, so {"total":3,"theme":{"theme_id":"2"}} becomes {"total":3,"theme_id":"2"}. Returns
     * the same map.
     */
    public static Map<String, Object> mergeJsonMaps(Map<String, Object> map) {
        if (map == null) {
            return null;
        }
        // Nested entries are collected separately and added after the loop, because putting into
        // map while iterating over it would invalidate the iterator.
        Map<String, Object> nested = new LinkedHashMap<>();
        Iterator<Map.Entry<String, Object>> entries = map.entrySet().iterator();
        while (entries.hasNext()) {
            Object value = entries.next().getValue();
            if (value instanceof Map) {
                // Recursion flattens deeper levels first, so no Map values remain in the result.
                nested.putAll(mergeJsonMaps((Map<String, Object>) value));
                entries.remove();
            }
        }
        // Nested keys win: an outer "id" is replaced by a nested "id", and among nested maps the
        // one met later wins.
        map.putAll(nested);
        return map;
    }

    /** Deletes a folder with everything in it. */
    public static void deleteFileTree(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // Children are deleted first because a folder can only be deleted once it is empty; a
        // plain file gives null here and is deleted directly.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFileTree(child);
            }
        }
        file.delete();
    }

    public static Bitmap captureViewToBitmap(View view, Context context) {
        // Width and height are raised to at least 1 because createBitmap rejects zero; a view not
        // yet laid out gives a 1×1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
