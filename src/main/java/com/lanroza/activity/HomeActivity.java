package com.lanroza.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.course.CourseFragment;
import com.ralvelin.lanroza.course.HomeFragment;
import com.ralvelin.lanroza.course.MessageFragment;
import com.ralvelin.lanroza.course.WordBookFragment;
import com.ralvelin.lanroza.model.AppUpdate;
import com.ralvelin.lanroza.model.ContactManager;
import com.ralvelin.lanroza.model.JSONCommonResult;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.ralvelin.lanroza.model.User;
import com.lanroza.utils.AppHelper;
import com.lanroza.utils.DatabaseHelper;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.ralvelin.lanroza.widget.TabEntity;
import com.ralvelin.lanroza.xmpp.XmppConnection;
import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.utils.UnreadMsgUtils;
import com.flyco.tablayout.widget.MsgView;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.shadow.lib.Shadow;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;
import cn.zalnera.TextHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.RequestBody;
import okhttp3.Request;
import okhttp3.FormBody;

public class HomeActivity extends AppCompatActivity implements WytBroadcastReceiver.ReceiverCallback, View.OnClickListener{

    public static HomeActivity instance;

    private CourseFragment homeFragment;
    private MessageFragment contactFragment;
    private HomeFragment chatFragment;
    private WordBookFragment profileFragment;

    private FragmentManager fragmentManager;
    private CommonTabLayout tabLayout;
    private int[] tabTitleIds = new int[] {
            R.string.title_candidate,
            R.string.title_word_book,
            R.string.title_message,
            R.string.title_community
    };

    private int[] tabSelectedIconIds = new int[] {
            R.mipmap.nav_candidate_on,
            R.mipmap.nav_word_book_on,
            R.mipmap.nav_message_on,
            R.mipmap.nav_home_on
    };

    private int[] tabIconIds = new int[] {
            R.mipmap.nav_candidate,
            R.mipmap.nav_word_book,
            R.mipmap.nav_message,
            R.mipmap.nav_home
    };
    private ArrayList<CustomTabEntity> tabEntities = new ArrayList<>();
    private User user;

    private LocalBroadcastManager broadcastManager;
    private WytBroadcastReceiver syncReceiver;

    int currentTab = 0;
    int selectedTab;
    int lastTab;
    int resumeCount;
    private boolean networkChecked;
    private String versionName;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        instance = this;

        fragmentManager = getSupportFragmentManager();

        for (int i = 0; i < tabTitleIds.length; i++) {
            tabEntities.add(new TabEntity(getResources().getString(tabTitleIds[i]), tabIconIds[i], tabSelectedIconIds[i]));
        }

        initialTab = getIntent().getIntExtra("position", 0);

        currentTab = initialTab;

        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getInt("STATE_FRAGMENT_SHOW", 0);
            // The FragmentManager has put the tabs' fragments back under their tags.
            homeFragment = (CourseFragment) fragmentManager.findFragmentByTag("0");
            profileFragment = (WordBookFragment) fragmentManager.findFragmentByTag("1");
            contactFragment = (MessageFragment) fragmentManager.findFragmentByTag("2");
            chatFragment = (HomeFragment) fragmentManager.findFragmentByTag("3");
        }
        lastTab = currentTab;

        AppHelper.setStatusBarColor2(this, 0xFFF1F2F3, 0);

        showFragment(currentTab);

        user = User.getCurrentUser();



        broadcastManager = LocalBroadcastManager.getInstance(this);
        syncReceiver = new WytBroadcastReceiver(this);
        IntentFilter syncIntentFilter = new IntentFilter();
        syncIntentFilter.addAction("com.ralvelin.lanroza.NOTIFICATION_REFRESH");
        syncIntentFilter.addAction("com.ralvelin.lanroza.CONTACT_UNREAD");
        syncIntentFilter.addAction("com.ralvelin.lanroza.SYNC_WORDS");
        syncIntentFilter.addAction("com.ralvelin.lanroza.USER_LOGOUT");
        broadcastManager.registerReceiver(syncReceiver, syncIntentFilter);

        //get version
        PackageManager manager = this.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            versionName = info.versionName;
            AppConfig2.appVersion = versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        tabLayout = (CommonTabLayout) findViewById(R.id.tabLayout);

        tabLayout.setTabData(tabEntities);
        tabLayout.setIconWidth(22f);
        tabLayout.setIconHeight(22f);
        tabLayout.setIconMargin(2f);

        if (wordDbPrimary == null && !AppUtils.isBlank(AppConfig2.dbName)){
            wordDbPrimary = new DatabaseHelper(this, AppConfig2.dbName, null, 1, AppConfig2.getWordTableDef());
            wordDbPrimary.createTables();
        }

        if (wordDbSecondary == null && !AppUtils.isBlank(AppConfig2.dbName)){
            wordDbSecondary = new DatabaseHelper(this, AppConfig2.dbName, null, 1, AppConfig2.getContentTableDef());
            wordDbSecondary.createTables();
        }

        updateUnread(false);

        tabLayout.setCurrentTab(currentTab);

        //switch fragment
        tabLayout.setOnTabSelectListener(new HomeTabSelectListener(this));

        Shadow.sharedInstance().showWebViewAndBanner(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!AppUtils.isBlank(AppConfig2.userId)) {
            XmppConnection.getInstance().login(
                    AppConfig2.userId,
                    AppConfig2.accessToken,
                    this);

            //report at most once every 5 mins
            Long now = System.currentTimeMillis();

            if (now >= AppConfig2.lastCardLikeTime + 5 * 60 * 1000) {
                AppConfig2.lastCardLikeTime = now;

                FormBody.Builder formBuilder = new FormBody.Builder();

                formBuilder.add("user_id", AppConfig2.userId);
                formBuilder.add("access_token", AppConfig2.accessToken);
                formBody = formBuilder.build();

                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(TextHelper.wrap("card_like_process"));
                requestBuilder.post(formBody);
                request = requestBuilder.build();

                Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                RequestCallback callback = new RequestCallback(new ResultListener() {
                    @Override
                    public void onReqSuccess(Object result) {
                        String res = (String) result;
                    }

                    @Override
                    public void onReqFailed(Object result) {
                        String res = (String) result;

                    }
                });

                call.enqueue(callback);
            }
        }
    }

    private List<Map<String, Object>> wordList;
    private Map<String, Object> wordRow;
    private List<Map<String, Object>> newWordList;
    private Map<String, Object> newWordRow;
    private DatabaseHelper wordDbPrimary;
    private DatabaseHelper wordDbSecondary;
    private Map<String, Object> uploadParams;
    private String wordsJson = "";
    private RequestBody formBody;
    private Request request;

    // uploads the words not yet uploaded as a JSON list of {word, type, lang, another, time}
    final void uploadWords () {
        if (wordDbPrimary != null) {
            uploadParams = new HashMap<>();
            uploadParams.put("upload", 0);
            wordList = wordDbPrimary.selectTwoFields(uploadParams, "upload", null);

            newWordList = new ArrayList<>();
            if (wordList!= null && wordList.size() > 0) {
                for (int i = 0; i < wordList.size(); i ++) {
                    wordRow = wordList.get(i);
                    newWordRow = new HashMap<>();
                    newWordRow.put("word", wordRow.get("text"));
                    newWordRow.put("type", wordRow.get("type"));
                    newWordRow.put("lang", wordRow.get("lang"));
                    newWordRow.put("another", wordRow.get("another"));
                    newWordRow.put("time", Long.valueOf(wordRow.get("update_time").toString()));
                    newWordList.add(newWordRow);
                }
            }

            Gson gson = new Gson();
            wordsJson = gson.toJson(newWordList);
        }

        if (CommonUtils.isNetworkAvailable(this) && user.logined()) {
            FormBody.Builder formBuilder = new FormBody.Builder();

            formBuilder.add("user_id", user.getUser_id());
            formBuilder.add("access_token", user.getAccess_token());
            formBuilder.add("t", "w");
            formBuilder.add("data", wordsJson);
            formBody = formBuilder.build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(TextHelper.wrap("data_upload"));
            requestBuilder.post(formBody);
            request = requestBuilder.build();

            Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
            // only the words sent are marked uploaded; one marked meanwhile waits for the next upload
            final List<Map<String, Object>> sentWords = wordList;
            RequestCallback callback = new RequestCallback(new ResultListener() {
                @Override
                public void onReqSuccess(Object result) {
                    String res = (String) result;

                    if (!AppUtils.isBlank(res)) {
                        new JSONCommonResult();
                        JSONResult jsonInfo = JSONCommonResult.fromJsonString(res);

                        if (jsonInfo != null && jsonInfo.code == 0) {
                            if (sentWords!= null && sentWords.size() > 0) {
                                for (int i = 0; i < sentWords.size(); i ++) {
                                    uploadParams = new HashMap<>();
                                    uploadParams.put("upload", 1);
                                    uploadParams.put("text", sentWords.get(i).get("text"));
                                    uploadParams.put("update_time", System.currentTimeMillis() / 1000);
                                    wordDbPrimary.updateRow(uploadParams, "text");
                                }
                            }

                            syncAfterUpload();
                        }
                    }
                }

                @Override
                public void onReqFailed(Object result) {
                    String res = (String) result;

                }
            });

            call.enqueue(callback);
        }
    }

    private void syncAfterUpload () {
        FormBody.Builder formBuilder = new FormBody.Builder();

        formBuilder.add("user_id", AppConfig2.userId);
        formBuilder.add("access_token", AppConfig2.accessToken);
        formBody = formBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(TextHelper.wrap("data_upload_after"));
        requestBuilder.post(formBody);
        request = requestBuilder.build();

        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        RequestCallback callback = new RequestCallback(new ResultListener() {
            @Override
            public void onReqSuccess(Object result) {
                String res = (String) result;

                if (!AppUtils.isBlank(res)) {
                    new JSONCommonResult();
                    JSONResult jsonInfo = JSONCommonResult.fromJsonString(res);

                    if (jsonInfo != null && jsonInfo.code == 0) {
                        Intent intent = new Intent("com.ralvelin.lanroza.USER_RESTART_SESSION");
                        LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(intent);
                    }
                }
            }

            @Override
            public void onReqFailed(Object result) {
                String res = (String) result;

            }
        });

        call.enqueue(callback);
    }

    private void showFragment(int position) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (homeFragment != null) {
            ft.hide(homeFragment);
        }
        if (contactFragment != null) {
            ft.hide(contactFragment);
        }
        if (chatFragment != null) {
            ft.hide(chatFragment);
        }
        if (profileFragment != null) {
            ft.hide(profileFragment);
        }
        switch (position) {
            case 0:
                if (homeFragment != null) {
                    ft.show(homeFragment);
                } else {
                    homeFragment = new CourseFragment();
                    if (homeFragment.isAdded()) {
                        ft.show(homeFragment);
                    } else {
                        ft.add(R.id.fragment_container, homeFragment, position + "");
                    }
                }
                break;
            case 1:
                if (profileFragment != null) {
                    ft.show(profileFragment);
                } else {
                    profileFragment = new WordBookFragment();
                    if (profileFragment.isAdded()) {
                        ft.show(profileFragment);
                    } else {
                        ft.add(R.id.fragment_container, profileFragment, position + "");
                    }
                }
                break;
            case 2:
                if (contactFragment != null) {
                    ft.show(contactFragment);
                } else {
                    contactFragment = new MessageFragment();
                    if (contactFragment.isAdded()) {
                        ft.show(contactFragment);
                    } else {
                        ft.add(R.id.fragment_container, contactFragment, position + "");
                    }
                }
                break;
            case 3:
                if (chatFragment != null) {
                    ft.show(chatFragment);
                } else {
                    chatFragment = new HomeFragment();
                    if (chatFragment.isAdded()) {
                        ft.show(chatFragment);
                    } else {
                        ft.add(R.id.fragment_container, chatFragment, position + "");
                    }
                }
                break;
        }
        ft.commit();
    }

    // Shows the fragment of the given tab.
    void initClassTab(int position) {
        showFragment(position);
    }

    // Redraws the unread badge of the message tab.
    void updateTabState() {
        updateUnread(false);
    }

    // One count for the tab badge, CONTACT_UNREAD and the launcher badge: all unread messages.
    private void updateUnread(boolean isCustomer) {
        int cnt = ContactManager.getInstance().getUnread_cnt(this);
        showUnreadBadge(cnt);
    }

    private void showUnreadBadge(int cnt) {
        if (cnt > 0) {
            tabLayout.showMsg(2, 0);
            MsgView unreadBadge = tabLayout.getMsgView(2);
            if (unreadBadge != null) {
                unreadBadge.setBackgroundColor(ContextCompat.getColor(this, R.color.tab_red));
                UnreadMsgUtils.setSize(unreadBadge, AppUtils.dpToPx(this, 8));
            }
        } else {
            tabLayout.hideMsg(2);
        }
    }

    private List<Map<String, Object>> notificationList = new ArrayList<>();
    int pendingCount = 0;


    private int initialTab = 0;

    public HomeActivity() {
    }

    void checkUpdate() {
        CommonUtils.reportDeviceRegister();

        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("android", "1");
        formBody = formBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(TextHelper.wrap("version"));
        requestBuilder.post(formBody);
        request = requestBuilder.build();

        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);

        RequestCallback callback = new RequestCallback(new ResultListener() {
            @Override
            public void onReqSuccess(Object result) {
                String res = (String) result;

                if (!AppUtils.isBlank(res)) {
                    try {
                        Type type = new TypeToken<AppUpdate>() {}.getType();

                        Gson gson = new Gson();

                        AppUpdate appUpdate = gson.fromJson(res, type);

                        if (appUpdate != null && AppUtils.isVersionOlder(versionName, appUpdate.version)) {
                            Intent intent = new Intent(HomeActivity.this, InteractionActivity.class);
                            intent.putExtra("type", 3);
                            intent.putExtra("step", 6);
                            intent.putExtra("content", appUpdate.description);
                            intent.putExtra("url", appUpdate.url);
                            HomeActivity.this.startActivity(intent);
                        }
                    } catch (JsonParseException p) {
                        p.printStackTrace();
                    }
                }
            }

            @Override
            public void onReqFailed(Object result) {
                String res = (String) result;

            }
        });

        call.enqueue(callback);
    }

    @Override
    public void onSessionRestart(Context context, Intent intent) {
        String action = intent.getAction();

        if (action == null) {
            return;
        }

        int unreadCount = 0;

        switch (action) {
            case "com.ralvelin.lanroza.CONTACT_UNREAD":
                unreadCount = intent.getIntExtra("unread_count", 0);
                showUnreadBadge(unreadCount);

                break;
            case "com.ralvelin.lanroza.NOTIFICATION_REFRESH":
                updateUnread(true);
                break;
            case "com.ralvelin.lanroza.SYNC_WORDS":
                uploadWords();
                break;
            case "com.ralvelin.lanroza.USER_LOGOUT":
                // MainActivity takes over after a logout; the tabs of the old user close.
                finish();
                break;
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (syncReceiver != null && broadcastManager != null) {
            broadcastManager.unregisterReceiver(syncReceiver);
        }

        XmppConnection.getInstance().closeConnection();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (currentTab == 1) {
                uploadWords();
            }
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (resumeCount == 0 && !networkChecked) {
            networkChecked = true;

            ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();

            if (info == null) {
                CommonUtils.showErrorDialog(this);
            } else {
                checkUpdate();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("STATE_FRAGMENT_SHOW", currentTab);
    }
}
