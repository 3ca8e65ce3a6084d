/*
 * Starts the app. onCreate restores the stored session into User and AppConfig2 and requests the
 * app config; for a signed-in user it also syncs notifications, the word book and courses into the
 * per-user database. It then plays the timed splash, or with extra "f" set to 1 hides it. showNext
 * sends the user to the agreement popup until it is accepted, then to HomeActivity when signed in,
 * otherwise to the login choices. The callbacks parse JSONResult replies with Gson, write rows
 * through DatabaseHelper using the shared rowValues map, and broadcast locally. updateProfile
 * completes a WeChat login by saving the session and relaunching this activity.
 */
package com.lanroza.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.AppConfig;
import com.ralvelin.lanroza.model.ContactManager;
import com.ralvelin.lanroza.model.CourseDetails;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.NotiData;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.ralvelin.lanroza.model.User;
import com.ralvelin.lanroza.model.WordBook;
import com.lanroza.utils.DatabaseHelper;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;
import cn.zalnera.RequestFactory;
import cn.zalnera.SpannableBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 启动页。The splash (icon, title, subtitle), the user agreement until it is agreed, the session
 * kept in the "user_info" preferences, the app config; then the home tabs for a signed-in user
 * and the login choices (phone, WeChat) for anyone else. Extra "f" = 1 (after a login, a logout
 * or a closed account) comes back without the splash.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static reference to the most recently created instance; each onCreate overwrites it.
     */
    public static MainActivity instance;

    // The splash and welcome parts, shown in turn by Show*AnimationRunnable and ShowTabRunnable.
    View splashLayout;
    View welcomeLayout;
    View iconView;
    View titleView;
    View subtitleView;
    Animation logoAnimation;

    private View mainLayout;
    private PopupWindow agreementPopup;
    private Handler handler = new Handler();
    private User user;
    /**
     * One helper per table, all opened on the per-user file named by AppConfig2.dbName.
     */
    private DatabaseHelper notificationStore;
    private DatabaseHelper messageStore;
    private DatabaseHelper wordStore;
    private DatabaseHelper courseStore;
    /**
     * Scratch row shared by all callbacks; each row starts from a new map, so values from an
     * earlier row never carry over.
     */
    private Map<String, Object> rowValues;

    // The splash lasts this long (ms) before the agreement or the next screen.
    private static final int SPLASH_TIME = 2000;
    // Set in the AppConfig2.prefsPrefix preferences once the agreement was agreed to.
    private static final String AGREEMENT_KEY = "agreement_agreed";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        instance = this;

        mainLayout = findViewById(R.id.mainLayout);
        splashLayout = findViewById(R.id.start_logo);
        welcomeLayout = findViewById(R.id.mainRL);
        iconView = findViewById(R.id.main_logo);
        titleView = findViewById(R.id.main_tit1);
        subtitleView = findViewById(R.id.main_tit2);
        findViewById(R.id.login_mobile).setOnClickListener(this);
        findViewById(R.id.login_wechat).setOnClickListener(this);

        // Must run first: it sets AppConfig2.userId, accessToken and dbName, which userForm and
        // the three loaders read.
        restoreSession();

        loadAppConfig();
        // The loaders open the database that restoreSession named, so they run only when someone
        // is signed in.
        if (user.logined()) {
            loadNotifications();
            loadWords();
            loadCourses();
        }

        // On this path none of the delayed splash steps is posted, and showNext runs once, after
        // layout.
        if (getIntent().getIntExtra("f", 0) == 1) {
            splashLayout.setVisibility(View.GONE);
            // Posted on the view, so a popup has the window it needs.
            mainLayout.post(new Runnable() {
                @Override
                public void run() {
                    showNext();
                }
            });
        } else {
            // The splash runs in steps: icon at 200 ms, the next animation at 700 ms, subtitle at
            // 1100 ms, then showNext at 2000 ms; onDestroy removes any step still pending.
            handler.postDelayed(new ShowIconAnimationRunnable(this), 200);
            handler.postDelayed(new ShowAnimationRunnable(this), 700);
            handler.postDelayed(new ShowSubtitleAnimationRunnable(this), 1100);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showNext();
                }
            }, SPLASH_TIME);
        }
    }

    /**
     * After the splash: the agreement while it is not agreed to, then the home tabs for a signed-in
     * user and the login choices for anyone else.
     */
    void showNext() {
        // The default is false, so until the agree button stores the key every start routes to the
        // agreement.
        if (!getSharedPreferences(AppConfig2.prefsPrefix, MODE_PRIVATE).getBoolean(AGREEMENT_KEY, false)) {
            handler.post(new MainRefreshRunnable(this));
        } else if (User.getCurrentUser().logined()) {
            // The home screen opens and this activity finishes, so back does not return to the
            // splash.
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
            finish();
        } else {
            handler.post(new ShowTabRunnable(this));
        }
    }

    /**
     * The user agreement in a dimmed popup; both links open the agreement (DocumentActivity).
     */
    void showAgreementDialog() {
        // Stops a second popup from opening if showNext runs again while the first is showing.
        if (agreementPopup != null && agreementPopup.isShowing()) {
            return;
        }
        View contentView = getLayoutInflater().inflate(R.layout.popup_main_agreement, null, false);
        TextView agreementText = (TextView) contentView.findViewById(R.id.agree_content);
        SpannableBuilder builder = new SpannableBuilder();
        builder.appendText(getString(R.string.main_agreement_text1));
        builder.append(getString(R.string.agreement_important_terms), new MainUserAgreementSpan(this, this, R.color.link));
        builder.appendText(getString(R.string.main_agreement_and));
        builder.append(getString(R.string.main_agreement_terms), new MainUserAgreementLinkSpan(this, this, R.color.link));
        builder.appendText(getString(R.string.main_agreement_text2));
        agreementText.setText(builder);
        // Without LinkMovementMethod the two clickable spans would get no taps.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        contentView.findViewById(R.id.agree_sure).setOnClickListener(this);

        // Width is the screen width less 60 dp, e.g. 1080 px at 3x density gives 1080 − 180 = 900
        // px; the popup is focusable, and outside taps do not dismiss it.
        agreementPopup = new PopupWindow(contentView, getResources().getDisplayMetrics().widthPixels - AppUtils.dpToPx(this, 60),
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        agreementPopup.setOutsideTouchable(false);
        agreementPopup.setOnDismissListener(new MainPopupDismissListener(this));
        // Dims the activity window to half opacity while the popup shows.
        CommonUtils.setWindowAlpha(0.5f, getWindow());
        agreementPopup.showAtLocation(mainLayout, Gravity.CENTER, 0, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.agree_sure:
                // apply() updates the in-memory value immediately, so the showNext call below
                // already sees the agreement as accepted and moves on instead of reopening it.
                getSharedPreferences(AppConfig2.prefsPrefix, MODE_PRIVATE).edit().putBoolean(AGREEMENT_KEY, true).apply();
                CommonUtils.dismissPopup(agreementPopup);
                showNext();
                break;
            case R.id.login_mobile:
                startActivity(new Intent(this, LoginActivity.class));
                break;
            case R.id.login_wechat:
                // WXEntryActivity gets the answer and ends the login through updateProfile.
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "login";
                WytApplication.wxApi.sendReq(req);
                break;
        }
    }

    /**
     * Takes the session LoginActivity (or updateProfile) stored in the "user_info" preferences
     * back into User and AppConfig2, and asks the server for fresh values.
     */
    private void restoreSession() {
        user = User.getCurrentUser();
        SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
        String userId = sp.getString("user_id", "");
        // With no stored id, User and the token fields are left as they were and no user database
        // is opened.
        if (AppUtils.isBlank(userId)) {
            // Nobody signed in: no database of an earlier user stays in use.
            AppConfig2.dbName = "";
            return;
        }
        user.setUser_id(userId);
        user.setAccess_token(sp.getString("access_token", ""));
        user.setLevel(sp.getInt("level", 0));
        user.setNickname(sp.getString("nickname", ""));
        user.setFullname(sp.getString("fullname", ""));
        user.setGender(sp.getString("gender", ""));
        user.setAvatar(sp.getString("avatar", ""));
        user.setScore(sp.getString("score", ""));
        user.setMsg_count(sp.getInt("msg_count", 0));
        user.setNoti_count(sp.getInt("noti_count", 0));
        user.setGm(sp.getInt("gm", 0));
        user.setExpires_in(sp.getString("expires_in", ""));
        user.setIs_vip(sp.getInt("is_vip", 0));
        user.setGems(sp.getInt("gems", 0));

        AppConfig2.userId = userId;
        AppConfig2.accessToken = user.getAccess_token();
        AppConfig2.userLevel = user.getLevel();
        // Each user gets a database file, e.g. id 42 gives user_42.db; createTables prepares it
        // before the loaders use it.
        AppConfig2.dbName = "user_" + userId + ".db";
        new DatabaseHelper(this, AppConfig2.dbName, null, 1).createTables();

        user.restartSession(this);
    }

    // The same keys and types LoginActivity writes.
    private void saveSession(User user) {
        SharedPreferences.Editor editor = getSharedPreferences("user_info", MODE_PRIVATE).edit();
        // Each key must keep the type restoreSession reads, because reading an int key that holds
        // a string throws ClassCastException.
        editor.putString("user_id", user.getUser_id());
        editor.putString("access_token", user.getAccess_token());
        editor.putInt("level", user.getLevel());
        editor.putString("nickname", user.getNickname());
        editor.putString("fullname", user.getFullname());
        editor.putString("gender", user.getGender());
        editor.putString("avatar", user.getAvatar());
        editor.putString("score", user.getScore());
        editor.putInt("msg_count", user.getMsg_count());
        editor.putInt("noti_count", user.getNoti_count());
        editor.putInt("gm", user.getGm());
        editor.putString("expires_in", user.getExpires_in());
        editor.putInt("is_vip", user.getIs_vip());
        editor.putInt("gems", user.getGems());
        editor.apply();
    }

    /**
     * Ends a WeChat login (WXEntryActivity has filled User from "user_login") as LoginActivity ends
     * a phone login: the session is stored, USER_LOGIN sent, and this screen comes back with
     * "f" = 1, which opens the user's database. A new profile gets the WeChat nickname and avatar.
     */
    public void updateProfile(String nickname, String headimgurl) {
        User currentUser = User.getCurrentUser();
        // Only a non-blank nickname changes the profile; without one, the session is still saved
        // and the screen relaunched.
        if (!AppUtils.isBlank(nickname)) {
            currentUser.setNickname(nickname);
            if (!AppUtils.isBlank(headimgurl)) {
                currentUser.setAvatar(headimgurl);
            }
            MultipartBody.Builder formBuilder = new MultipartBody.Builder();
            formBuilder.setType(MultipartBody.FORM);
            formBuilder.addFormDataPart("user_id", currentUser.getUser_id());
            formBuilder.addFormDataPart("access_token", currentUser.getAccess_token());
            formBuilder.addFormDataPart("nickname", nickname);
            // The WeChat avatar's address, kept by the server as the user's avatar.
            formBuilder.addFormDataPart("avatar", headimgurl == null ? "" : headimgurl);
            // The edit request runs asynchronously and the code does not wait for it; its reply
            // only restarts the session.
            post("user_profile_edit", formBuilder.build(), new MapResultCallback());
        }

        // Saved before the relaunch because the new instance's restoreSession reads these
        // preferences.
        saveSession(currentUser);

        Intent loginIntent = new Intent();
        loginIntent.setAction("com.ralvelin.lanroza.USER_LOGIN");
        LocalBroadcastManager.getInstance(this).sendBroadcast(loginIntent);

        // The relaunched instance runs onCreate with "f" set to 1, which hides the splash and,
        // with the saved id, opens the user's database.
        finish();
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("f", 1);
        startActivity(intent);
    }

    /**
     * Builds the request for the named endpoint through RequestFactory and queues it; the listener
     * gets the body string or a failure.
     */
    private void post(String endpoint, RequestBody body, ResultListener listener) {
        Request request = RequestFactory.buildRequest(new Request.Builder(), body, endpoint);
        OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new RequestCallback(listener));
    }

    /**
     * Every request carries user_id and access_token from AppConfig2, which restoreSession fills.
     */
    private FormBody.Builder userForm() {
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("user_id", AppConfig2.userId);
        formBuilder.add("access_token", AppConfig2.accessToken);
        return formBuilder;
    }

    // The app settings (AppConfig), asked for on every start.
    private void loadAppConfig() {
        post("app_config", userForm().build(), new AppConfigCallback());
    }

    // The notifications newer than the newest one kept (by nid).
    private void loadNotifications() {
        notificationStore = new DatabaseHelper(getApplicationContext(), AppConfig2.dbName, null, 1, AppConfig2.getNotificationTableDef());
        messageStore = new DatabaseHelper(getApplicationContext(), AppConfig2.dbName, null, 1, AppConfig2.getMessageTableName());
        List<Map<String, Object>> rows = notificationStore.selectByFields(new HashMap<String, Object>(), null, null, "nid");
        // The nid of the first row from the nid-ordered query is sent; an empty table or a null
        // nid sends "0".
        String nid = rows.isEmpty() || rows.get(0).get("nid") == null ? "0" : rows.get(0).get("nid").toString();
        FormBody.Builder formBuilder = userForm();
        formBuilder.add("nid", nid);
        post("notification_list", formBuilder.build(), new NotiLoadCallback());
    }

    // The word book changes since the newest kept one, as WordBookFragment asks for them.
    private void loadWords() {
        wordStore = new DatabaseHelper(getApplicationContext(), AppConfig2.dbName, null, 1, AppConfig2.getWordTableDef());
        List<Map<String, Object>> rows = wordStore.selectByFields(new HashMap<String, Object>(), null, null, "update_time");
        // The update_time of the first row ordered by update_time is sent as time; an empty table
        // or a null value sends "0".
        String time = rows.isEmpty() || rows.get(0).get("update_time") == null ? "0" : rows.get(0).get("update_time").toString();
        FormBody.Builder formBuilder = userForm();
        formBuilder.add("t", "w");
        formBuilder.add("time", time);
        post("data_download", formBuilder.build(), new WordBookCallback());
    }

    // The user's courses, for the Course table CourseFragment shows.
    private void loadCourses() {
        courseStore = new DatabaseHelper(getApplicationContext(), AppConfig2.dbName, null, 1, AppConfig2.getTableSchema());
        post("user_course_list", userForm().build(), new CourseDetailsCallback());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending splash steps and showNext so they do not run after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        CommonUtils.dismissPopup(agreementPopup);
    }

    class AppConfigCallback implements ResultListener {
        @Override
        public void onReqSuccess(Object result) {
            String res = (String) result;
            if (!AppUtils.isBlank(res)) {
                try {
                    JSONResult<AppConfig> jsonResult = new Gson().fromJson(res, new AppConfigTypeToken(this).getType());
                    // Any other reply keeps the earlier AppConfig, and a failed request is
                    // ignored.
                    if (jsonResult != null && jsonResult.code == 0 && jsonResult.data != null) {
                        AppConfig.setAppConfig(jsonResult.data);
                    }
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onReqFailed(Object result) {
        }
    }

    /**
     * Keeps the new notifications in the Notification table (their nid), unread, and as messages
     * of the system thread "1" (Message table, media with the course it names), the list
     * NotificationActivity shows; then tells HomeActivity (NOTIFICATION_REFRESH).
     */
    class NotiLoadCallback implements ResultListener {
        @Override
        public void onReqSuccess(Object result) {
            String res = (String) result;
            if (AppUtils.isBlank(res)) {
                return;
            }
            try {
                JSONResult<List<NotiData>> jsonResult = new Gson().fromJson(res, new NotiListTypeToken(this).getType());
                if (jsonResult == null || jsonResult.code != 0 || jsonResult.data == null) {
                    return;
                }
                int added = 0;
                for (NotiData noti : jsonResult.data) {
                    rowValues = new HashMap<>();
                    rowValues.put("nid", noti.nid);
                    // Notifications already stored under their nid are skipped, so a repeated list
                    // adds no duplicate rows or messages.
                    if (!notificationStore.selectTwoFields(rowValues, "nid", null).isEmpty()) {
                        continue;
                    }
                    rowValues.put("content", noti.content);
                    rowValues.put("obj_id", noti.obj_id);
                    rowValues.put("obj_type", noti.obj_type);
                    rowValues.put("obj_title", noti.obj_title);
                    rowValues.put("obj_desc", noti.obj_desc);
                    rowValues.put("isread", 0);
                    rowValues.put("timeline", noti.timeline);
                    notificationStore.insertRow(rowValues);
                    added++;

                    // timeline arrives in seconds and is stored in ms for the message, e.g.
                    // "1500000000" becomes 1500000000000; the notification row keeps the raw
                    // value.
                    long time = Long.parseLong(noti.timeline) * 1000;
                    rowValues = new HashMap<>();
                    rowValues.put("from_uid", AppConfig2.SERVER_UID);
                    rowValues.put("to_uid", AppConfig2.userId);
                    // Each message's thread is the notification's nid.
                    rowValues.put("thread", noti.nid);
                    rowValues.put("body", noti.content);
                    // Media is empty when there is no title; otherwise title and description are
                    // HTML-escaped, and courseid is added only for obj_type "1". E.g. title A&B,
                    // no desc, type 1, id 7 gives
                    // <media><title>A&amp;B</title><desc></desc><courseid>7</courseid></media>.
                    rowValues.put("media", AppUtils.isBlank(noti.obj_title) ? "" : "<media><title>" + TextUtils.htmlEncode(noti.obj_title)
                            + "</title><desc>" + TextUtils.htmlEncode(noti.obj_desc == null ? "" : noti.obj_desc) + "</desc>"
                            + ("1".equals(noti.obj_type) ? "<courseid>" + noti.obj_id + "</courseid>" : "") + "</media>");
                    rowValues.put("timeline", time);
                    messageStore.insertRow(rowValues);
                    // Passes the same content and ms time to ContactManager for the server contact
                    // as a received message.
                    ContactManager.getInstance().editContact(MainActivity.this, AppConfig2.SERVER_UID, noti.content, time, "receive");
                }
                // The refresh broadcast goes out only when at least one notification was newly
                // stored.
                if (added > 0) {
                    Intent intent = new Intent("com.ralvelin.lanroza.NOTIFICATION_REFRESH");
                    LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReqFailed(Object result) {
        }
    }

    // Server words replace the local row of the same text, marked uploaded (as in WordBookFragment).
    class WordBookCallback implements ResultListener {
        @Override
        public void onReqSuccess(Object result) {
            String res = (String) result;
            if (AppUtils.isBlank(res)) {
                return;
            }
            try {
                JSONResult<List<WordBook>> jsonResult = new Gson().fromJson(res, new WordBookListTypeToken(this).getType());
                if (jsonResult == null || jsonResult.code != 0 || jsonResult.data == null) {
                    return;
                }
                for (WordBook wordBook : jsonResult.data) {
                    rowValues = new HashMap<>();
                    // The map holds only text during the delete, so text alone selects the row
                    // replaced; the insert then adds the full row, leaving one row per word.
                    rowValues.put("text", wordBook.text);
                    wordStore.deleteRow(rowValues, "text");
                    rowValues.put("lang", wordBook.lang);
                    rowValues.put("type", wordBook.type);
                    rowValues.put("another", wordBook.another);
                    // upload 1 marks the word as already on the server.
                    rowValues.put("upload", 1);
                    rowValues.put("update_time", wordBook.update_time);
                    wordStore.insertRow(rowValues);
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReqFailed(Object result) {
        }
    }

    /**
     * Adds the user's courses to the Course table, or refreshes the server's fields of a kept one
     * (its sort, start and progress stay), then tells CourseFragment (ADD_COURSE).
     */
    class CourseDetailsCallback implements ResultListener {
        @Override
        public void onReqSuccess(Object result) {
            String res = (String) result;
            if (AppUtils.isBlank(res)) {
                return;
            }
            try {
                JSONResult<List<CourseDetails>> jsonResult = new Gson().fromJson(res, new MainCourseDetailsTypeToken(this).getType());
                if (jsonResult == null || jsonResult.code != 0 || jsonResult.data == null) {
                    return;
                }
                for (CourseDetails course : jsonResult.data) {
                    rowValues = new HashMap<>();
                    rowValues.put("course_id", course.course_id);
                    // Looked up while the map holds only course_id; the remaining fields are added
                    // after the check.
                    boolean kept = !courseStore.selectTwoFields(rowValues, "course_id", null).isEmpty();
                    rowValues.put("category_id", course.category_id);
                    rowValues.put("lang", course.lang);
                    rowValues.put("level", course.level);
                    rowValues.put("name", course.name);
                    rowValues.put("name_alias", course.name_alias);
                    rowValues.put("cover", course.cover);
                    rowValues.put("cname", course.cname);
                    rowValues.put("nickname", course.nickname);
                    rowValues.put("remark", course.remark);
                    rowValues.put("total", course.total);
                    rowValues.put("paid", course.paid);
                    rowValues.put("is_vip", course.is_vip);
                    rowValues.put("editor", course.editor);
                    if (kept) {
                        // A stored row gets only the server fields above; its sort, start_time,
                        // upload, last_play and vmode stay as they are.
                        courseStore.updateRow(rowValues, "course_id");
                    } else {
                        rowValues.put("sort", course.sort);
                        // A blank start_time becomes the current time in ms.
                        rowValues.put("start_time", AppUtils.isBlank(course.start_time) ? String.valueOf(System.currentTimeMillis()) : course.start_time);
                        rowValues.put("upload", course.upload);
                        rowValues.put("last_play", course.last_play);
                        rowValues.put("vmode", course.vmode);
                        courseStore.insertRow(rowValues);
                    }
                }
                // Sent after any code-0 reply with data, even an empty list.
                Intent intent = new Intent("com.ralvelin.lanroza.ADD_COURSE");
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReqFailed(Object result) {
        }
    }

    // The reply of the WeChat profile edit: the session is read again once it is stored.
    class MapResultCallback implements ResultListener {
        @Override
        public void onReqSuccess(Object result) {
            String res = (String) result;
            if (AppUtils.isBlank(res)) {
                return;
            }
            try {
                JSONResult<Map<String, Object>> jsonResult = new Gson().fromJson(res, new MapTypeToken(this).getType());
                // Only code 0 restarts the session; the profile saved in the preferences is not
                // changed here.
                if (jsonResult != null && jsonResult.code == 0) {
                    User.getCurrentUser().restartSession(getApplicationContext());
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReqFailed(Object result) {
        }
    }
}
