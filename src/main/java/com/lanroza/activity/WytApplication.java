package com.lanroza.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import cn.zalnera.TextHelper;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;
import com.baidu.android.pushservice.PushManager;
import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.ContactManager;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.ralvelin.lanroza.model.User;
import com.lanroza.utils.AppHelper;
import com.lanroza.utils.PreloadedDatabase;
import com.lanroza.utils.RequestCallback;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection;
import com.liulishuo.filedownloader.services.DownloadMgrInitialParams;
import com.lanroza.utils.ResultListener;
import com.ralvelin.lanroza.xmpp.XmppConnection;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import billing.WeChatBilling;

import java.net.Proxy;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.jivesoftware.smack.packet.Presence;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.FormBody;

public class WytApplication extends Application {

    public static final String TAG = WytApplication.class.getSimpleName();

    public static PreloadedDatabase appHelper;

    public static IWXAPI wxApi;

    public static int screenWidth;
    public static int screenHeight;

    private boolean needsSessionRestart;

    /**
     * Whenever resources are read with a non-default font scale, the whole configuration is reset
     * to defaults. This keeps text at its designed size regardless of the system font setting.
     * setToDefaults resets every field, not only fontScale.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        if (res.getConfiguration().fontScale != 1) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.fontScale != 1) {
            // This is called only for its side effect of resetting the font scale before the
            // change is passed on.
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appHelper = new PreloadedDatabase(this);
        appHelper.openDatabase();
        appHelper.closeDatabase();

        // init baidu push api
        PushManager.startWork(this, 0, AppConfig2.pushApiKey);

        // audioPath ends with a slash, so file names can be appended directly.
        AppConfig2.audioPath = CommonUtils.getAppDataPath(this) + "/audio/";
        AppConfig2.photoDir = CommonUtils.getAppDataPath(this) + "/photo/";

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // wx; without a WeChat app, pay requests go to the billing stand-in
        wxApi = WeChatBilling.wrap(this, WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true));
        wxApi.registerApp("YOUR_WECHAT_APP_ID");

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Point p = new Point();
        wm.getDefaultDisplay().getSize(p);
        // The screen size in pixels is stored once at startup and is not updated anywhere in this
        // class.
        screenWidth = p.x;
        screenHeight = p.y;
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        final int densityDpi = dm.densityDpi;

        // file downloader: 15 s timeouts, no proxy
        DownloadMgrInitialParams.InitCustomMaker filedownloader = FileDownloader.setupOnApplicationOnCreate(this);
        FileDownloadUrlConnection.Configuration connectionConfig = new FileDownloadUrlConnection.Configuration();
        connectionConfig.connectTimeout(15000);
        connectionConfig.readTimeout(15000);
        connectionConfig.proxy(Proxy.NO_PROXY);
        filedownloader.connectionCreator(new FileDownloadUrlConnection.Creator(connectionConfig));

        // RGB_565 uses 2 bytes per pixel instead of 4, so a 1000×1000 image takes about 2 MB
        // rather than 4 MB. Images are cached on disk but not in memory by default.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.placeholder) // 设置图片下载期间显示的图片
                .showImageForEmptyUri(R.drawable.placeholder) // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.placeholder) // 设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(false) // 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true) // 设置图片在下载前是否重置，复位
                .build();
        Context context = getApplicationContext();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .threadPoolSize(5)
                .build();
        ImageLoader.getInstance().init(config);


        // App-wide lifecycle hooks track when activities stop and resume, to handle session
        // restart, presence and badge updates.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                AppHelper.setStatusBarDarkMode(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // The flag is set when an activity stops while AppUtils.isAppInForeground returns
                // false. It is cleared before the work runs, so the next resumed activity handles
                // it exactly once.
                if (needsSessionRestart) {
                    needsSessionRestart = false;
                    if (User.getCurrentUser().logined()) {
                        User.getCurrentUser().restartSession(WytApplication.this);
                    }
                    XmppConnection.getInstance().setPresence(Presence.Type.available);

                    Long ts = System.currentTimeMillis();
                    // Rate limit: at most one request per 300000 ms (5 minutes), never from
                    // HomeActivity, and only when a user id exists. The timestamp is stored before
                    // the request, so a failed call still waits the full interval.
                    if (!activity.getClass().getSimpleName().equals("HomeActivity") && !AppUtils.isBlank(AppConfig2.userId) && ts >= AppConfig2.lastCardLikeTime + 300000) {
                        AppConfig2.lastCardLikeTime = ts;

                        FormBody.Builder formBuilder = new FormBody.Builder();
                        formBuilder.add("user_id", AppConfig2.userId);
                        formBuilder.add("access_token", AppConfig2.accessToken);
                        FormBody formBody = formBuilder.build();
                        Request.Builder requestBuilder = new Request.Builder();
                        requestBuilder.url(TextHelper.wrap("card_like_process"));
                        requestBuilder.post(formBody);
                        Request request = requestBuilder.build();

                        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                        // The response and any error are read but not acted on.
                        ResultListener resultListener = new ResultListener() {
                            @Override
                            public void onReqSuccess(Object result) {
                                String reply = (String) result;
                            }

                            @Override
                            public void onReqFailed(Object errorString) {
                                String error = (String) errorString;
                            }
                        };
                        RequestCallback callback = new RequestCallback(resultListener);
                        call.enqueue(callback);
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // The badge shows the unread count for a logged-in user and 0 otherwise. Presence
                // then goes unavailable and a local SYNC_WORDS broadcast is sent.
                if (!AppUtils.isAppInForeground(WytApplication.this)) {
                    needsSessionRestart = true;

                    if (User.getCurrentUser() != null && User.getCurrentUser().logined()) {
                        AppConfig2.unreadCount = ContactManager.getInstance().getUnread_cnt(activity);
                        ShortcutBadger.applyCount(getApplicationContext(), AppConfig2.unreadCount);
                    } else {
                        AppConfig2.unreadCount = 0;
                        ShortcutBadger.applyCount(getApplicationContext(), 0);
                    }

                    XmppConnection.getInstance().setPresence(Presence.Type.unavailable);
                    Intent intent = new Intent();
                    intent.setAction("com.ralvelin.lanroza.SYNC_WORDS");
                    LocalBroadcastManager.getInstance(WytApplication.this).sendBroadcast(intent);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

        });
    }
}
