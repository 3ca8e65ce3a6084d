/*
 * Static helpers for an Android client: image-loader options, bitmap rounding, saving and
 * encoding, toasts, screen size and density conversions, time and duration formatting and parsing,
 * version comparison, JID conversion, logging and byte-range checks. The class has no fields, so
 * the methods share no state and can be called in any order. The time helpers use different units:
 * formatTimeAgo, formatTimeOnly and formatDateFromSeconds take seconds as text, while
 * formatTimestamp, formatEpochString and parseDurationMillis work in milliseconds. Several helpers
 * catch their own exceptions and answer null, 0 or false instead of throwing, so callers must
 * check for those values.
 */
package cn.zalnera;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import com.ralvelin.lanroza.R;

import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class AppUtils {


    /**
     * Placeholders cover loading, an empty URI and failure; images are cached on disk only,
     * decoded as RGB_565 at two bytes per pixel, and drawn with corners of radius corner pixels.
     * Of the two imageScaleType calls, the builder keeps the later one, IN_SAMPLE_POWER_OF_2.
     */
    public static DisplayImageOptions buildDisplayOptions(int corner) {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.placeholder)
                .showImageForEmptyUri(R.drawable.placeholder)
                .showImageOnFail(R.drawable.placeholder)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .displayer(new RoundedBitmapDisplayer(corner))
                .resetViewBeforeLoading(true)
                .build();
    }

    /**
     * The list is presized to the input and keeps its iteration order; a null collection throws
     * NullPointerException at size().
     */
    public static List<String> toStringList(Collection<? extends Jid> values) {
        List<String> result = new ArrayList<>(values.size());
        for (Jid value : values) {
            result.add(value.toString());
        }
        return result;
    }


    /**
     * trim drops characters up to U+0020 at both ends, so "  \t" counts as blank just like null or
     * "".
     */
    public static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    /**
     * getText keeps any styling in the string resource; this overload always uses the short
     * duration.
     */
    public static void showToast(Context context, int resId) {
        showToast(context, context.getResources().getText(resId), Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, CharSequence text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    /**
     * Finds the process named after the package. Only IMPORTANCE_BACKGROUND counts as not
     * foreground, so any other importance returns true. If no process matches, the answer is
     * false.
     */
    public static boolean isAppInForeground(Context aContext) {
        //获得当前正在运行的所有的Application进程
        ActivityManager activityManager = (ActivityManager) aContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        //遍历进程集合并比较进程名与包名
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            //找到本应用的进程后, 判断其 importance 是否为后台级别
            if (process.processName.equals(aContext.getPackageName())) {

                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                    Log.i("", process.processName);
                    return false;
                } else {
                    Log.i("", process.processName);
                    return true;
                }
            }
        }
        return false;
    }


    // 保存图片到外部存储根目录并通知媒体库扫描
    public static void saveImageToGallery(Bitmap bmp, String filname, Context context) throws IOException {
        // Writes into the root of external storage as JPEG at quality 80, replacing any file of
        // the same name. The scan broadcast afterwards lets the media store list the new file.
        File path = new File(Environment.getExternalStorageDirectory() + "");
        if (!path.exists()) {
            path.mkdir();
        }
        File file = new File(path, filname);
        String message = "saveFile: " + file;

        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        bos.flush();
        bos.close();

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Does the same write and media scan as saveImageToGallery, then returns the file's path,
     * built as the storage root joined with filname.
     */
    public static String saveImageToGalleryPath(Bitmap bmp, String filname, Context context) throws IOException {
        String savedPath;
        File path = new File(Environment.getExternalStorageDirectory() + "");
        if (!path.exists()) {
            path.mkdir();
        }


        File file = new File(path, filname);
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        bos.flush();
        bos.close();

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
        savedPath = file.toString();
        return savedPath;
    }

    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        // getSize fills point in pixels for the default display; only the width is returned.
        wm.getDefaultDisplay().getSize(point);
        return point.x;
    }

    /**
     * 传入时间戳(秒), 展示距今的相对时间, 超过30天则展示日期;
     * b 为 true 时在相对时间后追加后缀
     */
    public static String formatTimeAgo(String times, boolean b) {
        StringBuilder stringBuilder = new StringBuilder();
        double time = Double.parseDouble(times);
        double nowTime = System.currentTimeMillis() / 1000.0;
        // between is in seconds. It is negative for a future stamp, which then falls into the
        // first branch and reads as one minute.
        double between = (nowTime - time);

        String timeValue = "";
        SimpleDateFormat format = null;
        int hours;
        // The thresholds are 60, 3600, 86400 and 2592000 seconds. %.0f rounds half up, so 150
        // seconds gives 2.5 and prints "3分钟", and 7200 seconds prints "2小时".
        if (between < 60) {
            timeValue = "1分钟";
            stringBuilder.append(timeValue);
            // hours is a flag, not a count: 1 marks a relative text and 0 a calendar date.
            hours = 1;

        } else if (between < 60 * 60) {
            timeValue = String.format(Locale.getDefault(), "%.0f分钟", between / 60);
            stringBuilder.append(timeValue);
            hours = 1;
        } else if (between < 24 * 60 * 60) {
            timeValue = String.format(Locale.getDefault(), "%.0f小时", between / (60 * 60));
            stringBuilder.append(timeValue);
            hours = 1;
        } else if (between < 30 * 24 * 60 * 60) {
            timeValue = String.format(Locale.getDefault(), "%.0f天", between / (24 * 60 * 60));
            stringBuilder.append(timeValue);
            hours = 1;
        } else {
            // Past 30 days, the stamp is turned back into milliseconds and shown as a date in the
            // default time zone.
            long stampTime = (long) (time * 1000.0);
            format = new SimpleDateFormat("yyyy-MM-dd");
            stringBuilder.append(format.format(new Date(stampTime)));
            hours = 0;
        }
        // With b true, the suffix is added only to relative texts, so "2小时" becomes "2小时前" while
        // dates stay unchanged.
        if (b && hours == 1) stringBuilder.append("前");

        return stringBuilder.toString();
    }

    /**
     * 传入一个元时间(秒), 转格式化的时间(分、秒)
     */
    public static String formatMinutesSeconds(int allSeconds) {

        String result = "";
        // Integer division splits the total: 125 gives minute 2 and second 5, and 120 gives only a
        // minute part. Zero or negative input leaves both parts out and returns "".
        int minute = allSeconds / 60;
        int second = allSeconds % 60;
        if (minute > 0) {
            result = RequestFactory.concatWithInt("", minute, "分");
        }
        if (second > 0) {
            result = RequestFactory.concatWithInt(result, second, "秒");
        }

        return result;
    }

    /**
     * 传入一个元时间(毫秒), 转格式化的时间, 满一小时与不满一小时使用不同格式
     */
    public static String formatTimestamp(Long minutes) {
        try {
            // One hour is 3,600,000 ms. So 3,725,000 ms uses HH:mm:ss and prints 01:02:05, while
            // 65,000 ms prints 01:05. HH is the hour of the day, so 25 hours prints 01:00:00.
            String timeFormat = minutes / 1000 / 3600 > 0 ? "HH:mm:ss" : "mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(timeFormat, Locale.getDefault());
            // a length, not a time of day: read in UTC, so no zone offset is added
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf.format(minutes);
        } catch (Exception e) {
            e.printStackTrace();
            // Reached on any failure, including a null argument, which fails while unboxing in the
            // format choice above.
            return null;
        }
    }

    /**
     * 传入一个元时间(秒), 转格式化的时间
     */
    public static String formatTimeOnly(String sec) {
        try {
            // The text must be whole seconds; a decimal or non-numeric value throws
            // NumberFormatException and the method returns null. The seconds are multiplied into
            // milliseconds and formatted in the default time zone.
            long time = Long.valueOf(sec);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            return sdf.format(time * 1000);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 传入一个元时间(秒), 转格式化的时间
     * 2018-11-09
     */
    public static String formatDateFromSeconds(String sec) {
        try {
            // Performs the same conversion as formatTimeOnly: seconds times 1000, formatted as a
            // date in the default zone, with null on bad input.
            long time = Long.valueOf(sec);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            return sdf.format(time * 1000);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 传入以 "-" 分隔的日期, 拼接为格式化的日期
     */
    public static String formatDashedDate(String time) {
        String timeAll = "";
        // Needs exactly three parts, so "a-b" or "" gives "". Parts are used as written, so
        // leading zeros stay. Year and month get 年 and 月 here, and the day part with 日 goes to
        // RequestFactory.appendAndBuild.
        String[] split = time.split("-");
        if (split.length == 3)
            timeAll = RequestFactory.appendAndBuild(new StringBuilder().append(split[0]).append("年").append(split[1]).append("月"), split[2], "日");
        return timeAll;
    }

    public static String formatEpochString(String epochString) {
        StringBuilder stringBuilder = new StringBuilder();
        // Parsing as a double accepts forms like "1.7E12". longValue drops any fraction, and the
        // result is read as milliseconds.
        Double epoch = Double.parseDouble(epochString);
        Long epochLong = epoch.longValue();
        SimpleDateFormat format;
        // A stamp on the same calendar day as now shows only HH:mm; any other day adds the date.
        // Both formats use the default locale and time zone.
        if (CommonUtils.isSameDay(System.currentTimeMillis(), epochLong)) {
            format = new SimpleDateFormat("HH:mm");
            stringBuilder.append(format.format(new Date(epochLong)));
        } else {
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            stringBuilder.append(format.format(new Date(epochLong)));
        }
        return stringBuilder.toString();
    }

    /**
     * Uses the caller's pattern and time zone. SimpleDateFormat is not thread-safe, so a shared
     * format needs one caller at a time.
     */
    public static String formatNow(SimpleDateFormat format) {
        long millis = System.currentTimeMillis();
        return format.format(new Date(millis));
    }

    public static long parseDateMillis(String text, String pattern) {
        // Stays 0 when the pattern is invalid or the text does not parse. parse reads from the
        // start and may leave trailing text unread, and lenient mode rolls over values such as
        // month 13.
        long result = 0;

        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            Date date = format.parse(text);
            result = date.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static Long parseDurationMillis(String time) {
        // Expects H:M:S with optional fractional seconds: "01:02:03.5" gives (3600 + 120) * 1000 +
        // 3500 = 3,723,500. Fewer than three parts throws ArrayIndexOutOfBoundsException and
        // non-numeric parts throw NumberFormatException; nothing is caught.
        String[] split = time.split(":");
        Long hour = Long.valueOf(split[0]) * 3600;
        Long minute = Long.valueOf(split[1]) * 60;

        Long second = (long) (Double.parseDouble(split[2]) * 1000);
        return (hour + minute) * 1000 + second;

    }

    public static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive values to the nearest integer: at density
        // 2.75, 10 dp is 27.5 and becomes 28.
        return (int) (dp * scale + 0.5f);
    }

    public static int pxToDp(Context context, float px) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Uses the same rounding in the other direction: 28 px at density 2.75 is about 10.18 and
        // becomes 10.
        return (int) (px / scale + 0.5f);
    }

    public static int spToPx(Context context, float sp) {
        // scaledDensity includes the user's font size setting, so the same sp gives more pixels
        // when larger text is chosen.
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * scale + 0.5f);
    }


    public static boolean saveJpeg(String filePath, Bitmap bitmap) {
        File file = new File(filePath);

        // The parent folder is cut from the absolute path at the last separator: "/x/y/b.jpg"
        // gives "/x/y", while a file at the root gives "" and no folder is made.
        String folderPath = file.getAbsolutePath();
        if (!isBlank(folderPath)) {
            int index = folderPath.lastIndexOf(File.separator);
            if (index == -1) {
                folderPath = "";
            } else {
                folderPath = folderPath.substring(0, index);
            }
        }

        if (!isBlank(folderPath)) {
            File folderFile = new File(folderPath);
            if (!folderFile.exists() || !folderFile.isDirectory()) {
                // mkdirs creates any missing parents. Its result is ignored; a folder that is
                // still missing makes the open below fail, and the method returns false.
                folderFile.mkdirs();
            }
        }


        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(file));
            // Writes at quality 100. The method returns true only after the stream is flushed and
            // closed without an IOException.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean matchesAnyPattern(String src) {
        // matches() must cover the whole string: a 1, a digit from 3 to 9 and nine more digits, or
        // the same eleven digits after +86. Both patterns are compiled anew on each call.
        Pattern senderX = Pattern.compile("1[3-9]\\d{9}");
        Pattern senderY = Pattern.compile("\\+861[3-9]\\d{9}");
        return senderX.matcher(src).matches() || senderY.matcher(src).matches();
    }

    public static boolean isNegative(int sta) {
        return sta < 0;
    }

    public static boolean isPositive(int sta) {
        return sta > 0;
    }

    public static boolean isVersionOlder(String current, String latest) {
        if (current == null || latest == null) {
            return false;
        }
        //异常捕获
        try {
            String[] splitCurrent = current.split("\\.");
            String[] splitLatest = latest.split("\\.");

            //当前版本与最新版本的大小的校验
            int partCount = splitCurrent.length > splitLatest.length ? splitCurrent.length : splitLatest.length;
            for (int i = 0; i < partCount; i++) {

                if (i < splitCurrent.length && i < splitLatest.length) {
                    int cur = Integer.parseInt(splitCurrent[i]);
                    int lat = Integer.parseInt(splitLatest[i]);
                    if (cur < lat) {
                        return true;
                    } else if (cur > lat) {
                        return false;
                    }
                } else {
                    int cur = i < splitCurrent.length ? Integer.parseInt(splitCurrent[i]) : 0;
                    int lat = i < splitLatest.length ? Integer.parseInt(splitLatest[i]) : 0;
                    if (cur < lat) {
                        return true;
                    } else if (cur > lat) {
                        return false;
                    }
                }

            }
        } catch (Exception e) {
            // A non-numeric part throws NumberFormatException, which lands here and makes the
            // answer false; equal versions also leave the loop and return false.
            e.printStackTrace();
        }
        //返回false
        return false;
    }

    /**
     * Only logs a warning naming both attributes; nothing else changes.
     */
    public static void warnDeprecatedAttr(String oldAttr, String newName) {
        Log.w("PullToRefresh", "You're using the deprecated " + oldAttr + " attr, please switch over to " + newName);
    }

    /**
     * 返回一个圆角bitmap
     */
    public static Bitmap toRoundedBitmap(Bitmap src, int corner) {
        // ARGB_8888 is needed so the cut-off corners can be transparent.
        Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
        RectF rectF = new RectF(rect);
        float roundRect = corner;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);   //透明色填充
        // Only the opaque alpha of this color matters, because the shape serves as a mask.
        int color = 0xff424242;
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundRect, roundRect, paint);   //画圆角或圆

        // SRC_IN keeps source pixels only where the mask already has alpha. The bitmap therefore
        // takes the rounded shape, the area outside stays clear, and src itself is left as it is.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, rect, rect, paint);
        return output;
    }

    public static void convertAll(Collection<? extends CharSequence> values, Collection<? super Jid> results, List<XmppStringprepException> errors) {
        // Values are converted in order, and results gets only the successes. With an errors list,
        // failures are collected and the loop goes on. With null, the first failure is wrapped in
        // an AssertionError and stops the loop, leaving earlier successes in results.
        for (CharSequence value : values) {
            try {
                results.add(JidCreate.from(value));
            } catch (XmppStringprepException e) {
                if (errors != null) {
                    errors.add(e);
                } else {
                    throw new AssertionError(e);
                }
            }
        }
    }


    /**
     * a == b covers the case where both are null, and a null a with a non-null b is false.
     * Otherwise the answer is a.equals(b), so the class's own equals decides.
     */
    public static boolean equalsNullSafe(Object a, Object b) {
        if (a == b) {
            return true;
        } else if (a == null) {
            return b == null;
        } else {
            return a.equals(b);
        }

    }

    // 将基本类型的 Class 转换为对应的包装类型
    public static final <T> Class<T> toWrapperClass(Class<T> kClass) {
        // The raw Class lets each wrapper be returned as Class<T>. Non-primitive classes come back
        // unchanged, and int.class gives Integer.class.
        Class primitiveClass = kClass;
        if (!primitiveClass.isPrimitive()) {
            return (Class) primitiveClass;
        } else {
            switch (((Class) primitiveClass).getName()) {
                case "boolean":
                    return (Class) Boolean.class;
                case "char":
                    return (Class) Character.class;
                case "byte":
                    return (Class) Byte.class;
                case "short":
                    return (Class) Short.class;
                case "int":
                    return (Class) Integer.class;
                case "float":
                    return (Class) Float.class;
                case "long":
                    return (Class) Long.class;
                case "double":
                    return (Class) Double.class;
                case "void":
                    return (Class) Void.class;
                default:
                    return (Class) primitiveClass;
            }
        }
    }


    public static byte[] bitmapToPngBytes(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 is ignored. Recycling comes after compress
        // because compress reads the pixels; once needRecycle is true, the caller must not draw or
        // read the bitmap.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle)
            bitmap.recycle();

        byte[] result = output.toByteArray();
        try {
            // Closing a ByteArrayOutputStream has no effect, and the bytes were already copied
            // out.
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // 在不声明受检异常的情况下重新抛出异常
    private static <T extends java.lang.Throwable> java.lang.RuntimeException rethrowUnchecked(java.lang.Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so a checked
        // Throwable leaves unchanged without a throws clause. The return type lets callers write
        // throw rethrowUnchecked(...) so the compiler sees that the path ends.
        throw ((T) thrown);
    }

    /**
     * 关闭资源; 若已有异常 cause, 则把关闭时产生的异常作为 suppressed 附加到 cause 上
     */
    public static final void closeSuppressed(Closeable closeable, Throwable cause) {
        // With no cause, a close failure is rethrown unchanged through the outer catch. With a
        // cause, the failure is added to cause as suppressed and not thrown. A null closeable does
        // nothing.
        try {
            if (closeable != null) {
                if (cause == null) {
                    closeable.close();
                } else {
                    try {
                        closeable.close();
                    } catch (Throwable closeException) {
                        cause.addSuppressed(closeException);
                    }
                }
            }
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    public static final String decodeUtf8(byte[] bytes) {
        // Malformed UTF-8 sequences become the replacement character U+FFFD rather than throwing.
        return new String(bytes, StandardCharsets.UTF_8);
    }

    // 按行输出日志, 每段最长 4000 个字符
    public static final void logChunked(int priority, String message, Throwable throwable) {
        // 5 is Log.WARN and is kept; every other priority is logged at 3, Log.DEBUG.
        if (priority == 5) {
            priority = 5;
        } else {
            priority = 3;
        }

        if (throwable != null) {
            // The stack trace text is appended, so it is split and logged together with the
            // message.
            message = RequestFactory.builderOf(message, "").append(Log.getStackTraceString(throwable)).toString();
        }

        int i = 0;

        // Each pass handles one line up to the next '\n', so a 9,000-character line goes out as
        // 4,000, 4,000 and 1,000 characters. After the inner loop, i sits on the '\n' and ++i
        // steps past it; an empty line between two '\n' is logged as an empty chunk.
        for(int len = message.length(); i < len; ++i) {
            int newline = message.indexOf('\n', i);
            if (newline == -1) {
                newline = len;
            }

            int end;
            do {
                end = Math.min(newline, i + 4000);
                String chunk = message.substring(i, end);
                Log.println(priority, "OkHttp", chunk);
                i = end;
            } while(end < newline);
        }

    }

    public static final void checkOffsetAndCount(long size, long offset, long byteCount) {
        // The OR of the two values is negative when either one is. The test size - offset <
        // byteCount avoids overflowing offset + byteCount: size 10, offset 8 and byteCount 3 give
        // 2 < 3 and throw.
        if ((offset | byteCount) < (long)0 || offset > size || size - offset < byteCount) {
            throw new ArrayIndexOutOfBoundsException("size=" + size + " offset=" + offset + " byteCount=" + byteCount);
        }
    }

    public static final void copyBytes(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
        // Overlapping ranges in one array copy as if through a temporary buffer, and bad indexes
        // throw IndexOutOfBoundsException.
        System.arraycopy(src, srcPos, dest, destPos, length);
    }

    public static final boolean rangeEquals(byte[] source, int segmentPos, byte[] bytes, int bytesOffset, int bytesLimit) {
        // bytesLimit is used as a count: source[segmentPos + i] and bytes[bytesOffset + i] are
        // compared for each i below it. A count of zero or less returns true, the first mismatch
        // returns false, and an index past either array throws.
        int i = 0;

        boolean result;
        while(true) {
            if (i >= bytesLimit) {
                result = true;
                break;
            }

            if (source[i + segmentPos] != bytes[i + bytesOffset]) {
                result = false;
                break;
            }

            ++i;
        }

        return result;
    }


}
