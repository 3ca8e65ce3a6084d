/*
 * Provides static helpers for four jobs: building and RSA-signing request parameter strings,
 * tinting and overlaying the status bar and choosing light or dark status bar icons, sharing a web
 * page through the WeChat SDK or starting share tasks on new threads, and a two-phase card flip
 * animation. The helpers keep no state of their own. The status bar overlay keeps its state on
 * views instead: the overlay view's id and a tag on the offset view, so calling it again reuses
 * both rather than adding more. signParams depends on Base64Util twice, to decode the private key
 * and to encode the signature.
 */
package com.lanroza.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvelin.lanroza.R;
import com.lanroza.activity.WytApplication;
import com.ralvelin.lanroza.model.User;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import cn.zalnera.AppUtils;
import cn.zalnera.RequestFactory;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class AppHelper {

    /**
     * Produces the signature parameter for a request: it joins all pairs in sorted key order with
     * '&', signs that text with SHA256withRSA, Base64-encodes the signature, URL-encodes it, and
     * passes "sign=" and the result to RequestFactory.concat.
     */
    public static String signParams(Map<String, String> params, String privateKey) {
        int i = 0;
        ArrayList keys = new ArrayList(params.keySet());
        // Sorting makes the signed text the same whatever order the map iterates in;
        // buildQueryString does not sort.
        Collections.sort(keys);
        StringBuilder builder = new StringBuilder();
        // The loop stops before the last key so that only the pairs before it get a trailing '&';
        // with three keys, two pairs are appended with '&' and the third is appended alone below.
        while (i < keys.size() - 1) {
            String key = (String) keys.get(i);
            // Values are not URL-encoded here, so the signed text holds the raw values.
            String pair = buildPair(key, (String) params.get(key), false);
            builder.append(pair).append("&");
            i++;
        }
        String lastKey = (String) keys.get(keys.size() - 1);
        String content = builder.append(buildPair(lastKey, (String) params.get(lastKey), false)).toString();
        String signature;
        try {
            // the private key is given as Base64 encoded PKCS#8
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64Util.decode(privateKey));
            // The decoded bytes must be a PKCS#8 RSA private key, or generatePrivate throws and
            // the catch below runs.
            PrivateKey rsaKey = KeyFactory.getInstance("RSA").generatePrivate(spec);
            Signature signer = Signature.getInstance("SHA256WithRSA");
            signer.initSign(rsaKey);
            signer.update(content.getBytes("UTF-8"));
            signature = Base64Util.encode(signer.sign());
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception during key parsing or signing is printed and leaves signature null.
            signature = null;
        }
        String encoded;
        try {
            // Base64 output can contain '+', '/' and '=', which carry meaning in a query string,
            // so they are percent-encoded before being sent.
            encoded = URLEncoder.encode(signature, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            encoded = "";
        }
        return RequestFactory.concat("sign=", encoded);
    }

    /**
     * Makes the status bar transparent with content laid out beneath it, then places a black
     * overlay view with the given alpha over the bar area. If offsetView is given, its top margin
     * is pushed down by the bar height so it is not drawn under the bar.
     */
    public static void setStatusBarOverlay(Activity activity, @IntRange(from = 0, to = 255) int alpha, View offsetView) {
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        // LAYOUT_STABLE with LAYOUT_FULLSCREEN lets the content extend behind the status bar;
        // without these flags the overlay would not sit under the bar.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);
        // An overlay added by an earlier call is found by its id and reused, so repeated calls
        // change one view instead of stacking new ones.
        View statusBarView = contentView.findViewById(R.id.AppHelper);
        if (statusBarView != null) {
            if (statusBarView.getVisibility() == View.GONE) {
                statusBarView.setVisibility(View.VISIBLE);
            }
            // The overlay is black with the given alpha; alpha 0 makes it invisible and 255 makes
            // it solid black.
            statusBarView.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
        } else {
            statusBarView = new View(activity);
            // -1 is MATCH_PARENT, so the overlay spans the full width and is exactly one status
            // bar tall.
            statusBarView.setLayoutParams(new LinearLayout.LayoutParams(-1, getStatusBarHeight(activity)));
            statusBarView.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
            // The id is what lets the lookup above find this view on the next call.
            statusBarView.setId(R.id.AppHelper);
            contentView.addView(statusBarView);
        }
        if (offsetView != null) {
            // tag -123 marks a view whose top margin already includes the status bar height
            Object offsetTag = offsetView.getTag(-123);
            // Once the tag is true the margin has already been increased, so the method returns
            // instead of adding the bar height a second time.
            if (offsetTag != null && (Boolean) offsetTag) {
                return;
            }
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) (offsetView.getLayoutParams());
            params.setMargins(params.leftMargin, params.topMargin + getStatusBarHeight(activity),
                    params.rightMargin, params.bottomMargin);
            // This marks the view so that later calls skip the margin change.
            offsetView.setTag(-123, true);
        }
    }

    /**
     * Requests light status bar icons: both vendor hooks get dark=false, and on API 23+ the
     * visibility is replaced with LAYOUT_FULLSCREEN alone, which drops LIGHT_STATUS_BAR.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void setStatusBarLightMode(Activity activity) {
        setMiuiStatusBarDarkMode(activity, false);
        setFlymeStatusBarDarkIcon(activity, false);
        if (Build.VERSION.SDK_INT >= 23) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * Paints the status bar with an opaque color. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be added
     * and FLAG_TRANSLUCENT_STATUS cleared for setStatusBarColor to take effect.
     */
    public static void setStatusBarColor2(Activity activity, @ColorInt int color, @IntRange(from = 0, to = 255) int alpha) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        activity.getWindow().setStatusBarColor(blendColor(color, alpha));
    }

    // darkens the color by alpha/255 and makes it fully opaque
    private static int blendColor(@ColorInt int color, int alpha) {
        // With alpha 0 the color is returned untouched, keeping its own alpha byte, rather than
        // being forced opaque.
        if (alpha == 0)
            return color;
        // Example: color 0xC86432 (r=200, g=100, b=50) with alpha 51 gives factor 0.8, so the
        // channels become 160, 80 and 40 and the result is 0xFFA05028; adding 0.5 before the cast
        // rounds instead of truncating.
        float factor = 1.0F - alpha / 255.0F;
        int red = (int) ((color >> 16 & 0xff) * factor + 0.5);
        int green = (int) ((color >> 8 & 0xff) * factor + 0.5);
        int blue = (int) ((color & 0xff) * factor + 0.5);
        return 0xff << 24 | red << 16 | green << 8 | blue;
    }

    /**
     * Requests dark status bar icons: both vendor hooks get dark=true, and on API 23+
     * LIGHT_STATUS_BAR is set alongside LAYOUT_FULLSCREEN.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void setStatusBarDarkMode(Activity activity) {
        setMiuiStatusBarDarkMode(activity, true);
        setFlymeStatusBarDarkIcon(activity, true);
        if (Build.VERSION.SDK_INT >= 23) {
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * Sets or clears a vendor-specific window flag by reflection. On builds without the class,
     * field or method, the exception is swallowed and the call does nothing.
     */
    private static void setMiuiStatusBarDarkMode(@NonNull Activity activity, boolean dark) {
        Window window = activity.getWindow();
        Class windowClass = window.getClass();
        try {
            Class layoutParamsClass = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            // The field is static, so the object passed to getInt is ignored.
            int darkModeFlag = layoutParamsClass.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(layoutParamsClass);
            Method setExtraFlags = windowClass.getMethod("setExtraFlags", int.class, int.class);
            setExtraFlags.invoke(window, dark ? darkModeFlag : 0, darkModeFlag);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads a private flags field of the window attributes by reflection, sets or clears one bit
     * in it, and applies the attributes again. Any failure, such as a missing field, is swallowed.
     */
    private static void setFlymeStatusBarDarkIcon(@NonNull Activity activity, boolean dark) {
        try {
            Window win = activity.getWindow();
            WindowManager.LayoutParams attributes = win.getAttributes();
            Class clsWindowLayoutParams = WindowManager.LayoutParams.class;
            Field darkFlag = clsWindowLayoutParams.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field flagsField = clsWindowLayoutParams.getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            flagsField.setAccessible(true);
            // The bit comes from a static field, so null is passed as the instance.
            int bit = darkFlag.getInt(null);
            int value = flagsField.getInt(attributes);
            // Only the one bit changes; the other bits in the field keep their values.
            if (dark) {
                value |= bit;
            } else {
                value &= ~bit;
            }
            flagsField.setInt(attributes, value);
            // The change takes effect only once the modified attributes are set back on the
            // window.
            win.setAttributes(attributes);
        } catch (Exception ignored) {
        }
    }

    private static int getStatusBarHeight(Context context) {
        // The height is read from the platform's own "status_bar_height" dimension resource, in
        // pixels.
        int height = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return context.getResources().getDimensionPixelSize(height);
    }

    /**
     * Builds one "key=value" piece from the builder that RequestFactory.builderOfPair returns.
     * Only the value is URL-encoded, and only when encode is true; if encoding fails, the raw
     * value is appended.
     */
    private static String buildPair(String key, String value, boolean encode) {
        StringBuilder builder = RequestFactory.builderOfPair(key, "=");
        if (encode)
            try {
                value = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException ignored) {
            }
        builder.append(value);
        return builder.toString();
    }

    /**
     * Joins all pairs with '&' in the map's own iteration order, with each value URL-encoded and
     * keys left as they are; unlike signParams, the keys are not sorted.
     */
    public static String buildQueryString(Map<String, String> params) {
        int i = 0;
        ArrayList keys = new ArrayList(params.keySet());
        StringBuilder builder = new StringBuilder();
        while (i < keys.size() - 1) {
            String key = (String) keys.get(i);
            String pair = buildPair(key, (String) params.get(key), true);
            builder.append(pair).append("&");
            i++;
        }
        String lastKey = (String) keys.get(keys.size() - 1);
        builder.append(buildPair(lastKey, (String) params.get(lastKey), true));
        return builder.toString();
    }

    public static void runInBackground(int index, Context context) {
        // Each of these three methods starts a new thread for its task and returns at once,
        // without waiting for the task or collecting its result.
        new Thread(new ShareImageTask(context, index)).start();
    }

    public static void runInBackgroundWithBitmap(int imageId, Context context, Bitmap bitmap) {
        new Thread(new ShareBitmapTask(bitmap, context, imageId)).start();
    }

    public static void runInBackgroundWithIndex(Context context, int pageIndex) {
        new Thread(new ShareWebpageTask(context, pageIndex)).start();
    }

    /**
     * 分享微信朋友圈内容
     * @param type 0:分享微信，其它则为朋友圈
     * @param url
     */
    public static boolean shareWebpage(Context context, int type, String transactionType, String url, String title) {
        WXWebpageObject wxWebpageObject = new WXWebpageObject();
        wxWebpageObject.webpageUrl = url;
        WXMediaMessage wxMediaMessage = new WXMediaMessage(wxWebpageObject);
        wxMediaMessage.title = title;
        // Concatenating with "" turns a null nickname into the text "null" instead of leaving the
        // field null.
        wxMediaMessage.description = User.getCurrentUser().getNickname() + "";

        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.mlogo);
        // The thumbnail is scaled to 100x100, and the full-size decoded logo is recycled once the
        // scaled copy exists.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 100, 100, true);
        bmp.recycle();
        wxMediaMessage.thumbData = AppUtils.bitmapToPngBytes(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransactionId(transactionType);
        req.message = wxMediaMessage;
        // type 0 sends to a chat session; any other value posts to the timeline.
        req.scene = type == 0 ? SendMessageToWX.Req.WXSceneSession
                : SendMessageToWX.Req.WXSceneTimeline;
        // Returns what sendReq on the shared WytApplication.wxApi returns.
        return WytApplication.wxApi.sendReq(req);
    }

    /**
     * The transaction id is the current time in milliseconds, prefixed by type through
     * RequestFactory.builderOf when type is not null.
     */
    static String buildTransactionId(String type) {
        return type == null ? String.valueOf(System.currentTimeMillis())
                : (RequestFactory.builderOf(type)).append(System.currentTimeMillis()).toString();
    }


    /**
     * 卡牌变换动画
     * @param toCardContainer
     * @param fromCardContainer
     * @param cardContainerTopDisplay
     * @param animationDuration
     * @param cardsSide
     */
    public static void flipViews(final View toCardContainer, final View fromCardContainer,
                                 final TextView cardContainerTopDisplay, final long animationDuration, int cardsSide) {
        ObjectAnimator flipping2;
        ObjectAnimator flipping1;
        final ObjectAnimator smallerAnim;
        Animator.AnimatorListener animatorListener;

        // Two phases: the visible card and the top display rotate on X until edge-on, then
        // fromCardContainer rotates in from edge-on to flat. cardsSide 1 turns toward +90 and
        // brings the new card in from -90; any other value mirrors the signs.
        if (cardsSide == 1) {
            flipping1 = ObjectAnimator.ofFloat(toCardContainer, "rotationX", 0, 90);
            flipping2 = ObjectAnimator.ofFloat(cardContainerTopDisplay, "rotationX", 0, 90);
            smallerAnim = ObjectAnimator.ofFloat(fromCardContainer, "rotationX", -90, 0);
            animatorListener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    cardContainerTopDisplay.setVisibility(View.GONE);
                    toCardContainer.setVisibility(View.GONE);
                    // The second phase starts only when the first ends; at that moment the
                    // outgoing views are hidden, so a full flip takes twice animationDuration.
                    smallerAnim.setDuration(animationDuration).start();
                    fromCardContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }

                @Override
                public void onAnimationStart(Animator animator) {

                    // The top display is made visible when the first phase starts, so it can
                    // rotate out together with the card.
                    cardContainerTopDisplay.setVisibility(View.VISIBLE);
                }
            };
        } else {
            flipping1 = ObjectAnimator.ofFloat(toCardContainer, "rotationX", 0, -90);
            flipping2 = ObjectAnimator.ofFloat(cardContainerTopDisplay, "rotationX", 0, -90);
            smallerAnim = ObjectAnimator.ofFloat(fromCardContainer, "rotationX", 90, 0);

            animatorListener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    cardContainerTopDisplay.setVisibility(View.GONE);
                    toCardContainer.setVisibility(View.GONE);
                    smallerAnim.setDuration(animationDuration).start();
                    fromCardContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }

                @Override
                public void onAnimationStart(Animator animator) {

                    cardContainerTopDisplay.setVisibility(View.VISIBLE);
                }
            };
        }
        // Only flipping1 has the listener; flipping2 runs at the same time with the same duration,
        // so the two finish together.
        flipping1.addListener(animatorListener);
        flipping1.setDuration(animationDuration).start();
        flipping2.setDuration(animationDuration).start();


    }

}
