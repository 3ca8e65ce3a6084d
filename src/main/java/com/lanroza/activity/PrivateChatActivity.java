/*
 * Runs a one-to-one chat screen between the signed-in user and one peer. Messages are stored in a
 * local table, sent over an XMPP connection and drawn by the inner ChatAdapter, which parses each
 * row's media XML to choose a text, image, audio, card, command or gem layout. On start the screen
 * loads the stored conversation, asks the server for contact and block state, and may send an
 * opening card built from the intent extras. Images and voice clips are uploaded first, and the
 * returned URLs go into the media XML. Every send path reuses the shared scratch fields threadId,
 * mediaXml and messageMap.
 */
package com.lanroza.activity;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.AudioEncoder;
import cn.zalnera.CommonUtils;
import cn.zalnera.TextHelper;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.CardAlbum;
import com.ralvelin.lanroza.model.ChatMedia;
import com.ralvelin.lanroza.model.ChatReply;
import com.ralvelin.lanroza.model.ContactManager;
import com.ralvelin.lanroza.model.CourseDetails;
import com.ralvelin.lanroza.model.JSONCommonResult;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.MsgExtension;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.ralvelin.lanroza.model.TeacherService;
import com.ralvelin.lanroza.model.User;
import com.ralvelin.lanroza.model.UserBrief;
import com.ralvelin.lanroza.model.UserTeacher;
import com.ralvelin.lanroza.model.UserVoiceCard;
import com.lanroza.utils.DatabaseHelper;
import com.lanroza.utils.LocalImageLoader;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.ralvelin.lanroza.views.voicerecorder.VoiceRecorderView;
import com.ralvelin.lanroza.xmpp.XmppConnection;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.makeramen.roundedimageview.RoundedImageView;
import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.callback.ConfigItems;
import com.mylhyl.circledialog.callback.ConfigSubTitle;
import com.mylhyl.circledialog.callback.ConfigTitle;
import com.mylhyl.circledialog.params.ButtonParams;
import com.mylhyl.circledialog.params.ItemsParams;
import com.mylhyl.circledialog.params.SubTitleParams;
import com.mylhyl.circledialog.params.TitleParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.PLOnCompletionListener;
import com.pili.pldroid.player.PLOnPreparedListener;

import cn.zalnera.RequestFactory;
import cn.zalnera.SpannableBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Request;
import okhttp3.FormBody;

/**
 * Implements the local-broadcast ReceiverCallback (onSessionRestart), the touch listener for the
 * hold-to-talk hint view and the voice recorder callback, so all of these events arrive on this
 * activity on the main thread.
 */
public class PrivateChatActivity extends AppCompatActivity implements View.OnClickListener, WytBroadcastReceiver.ReceiverCallback,
        View.OnTouchListener, VoiceRecorderView.EaseVoiceRecorderCallback {
    /**
     * Request codes passed to ActivityCompat.requestPermissions; onRequestPermissionsResult
     * switches on them to resume the action that asked for access.
     */
    private static final int REQUEST_PERMISSION_CAMERA = 1;
    private static final int REQUEST_PERMISSION_READ = 2;
    private static final int REQUEST_PERMISSION_RECORD_AUDIO = 3;

    private ImageButton closeButton;
    private Button hiddenButton;
    TextView titleView;
    TextView subtitleView;
    private RelativeLayout bottomLayout, bottomBar;
    private LinearLayout replyBar;
    private ListView listView;
    private LinearLayout footerView;
    private EditText inputEdit;
    private ImageView toggleImage, emojiButton;
    private VoiceRecorderView voiceRecorder;
    private TextView voiceHintView, vipTipView;

    private ChatAdapter chatAdapter;
    /**
     * Rows of the conversation, each a column-name-to-value map as stored in the message table.
     * loadMessages replaces the whole list and every send path appends to it. viewList must grow
     * by one entry per row, because getView calls viewList.set(position, ...) and would fail on a
     * missing index.
     */
    private List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
    /**
     * Scratch map reused by loadMessages, every send path and getView; each use starts by
     * assigning a new map or a row, so no value survives from one use to the next.
     */
    private Map<String, Object> messageMap;
    /**
     * mediaXml and threadId are scratch values too: each send builds its media fragment and picks
     * a thread id just before it stores and sends the message. selfAvatar stays empty unless the
     * logged-in user has an avatar.
     */
    private String selfAvatar = "", mediaXml = "", threadId = "";
    /**
     * Entry kind from the "from" extra, 1 by default. 3 brings a voice card, 4 and 5 an album, 6 a
     * gem gift and 1 a course sentence with an optional recording. refreshChatView picks the
     * opening card from it, checkTeacherService and the tip run only below 3, and GIVE_GEM_SUCCESS
     * sets it to 6.
     */
    int fromType;

    private File chatDir;
    private String chatDirPath;
    private Intent intent;
    private WytBroadcastReceiver receiver;
    /**
     * voicePath is the MP3 target for the current recording, rebuilt in onTouch; photoName is the
     * JPEG name chosen in onActivityResult for a camera capture.
     */
    private String peerUid = "", voicePath, photoName;
    String peerNickname = "", peerAvatar = "";
    /**
     * Request code passed with the capture intent and matched again in onActivityResult.
     */
    private int requestCodeCamera = 1;

    /**
     * inputMode 0 is text input and 1 is voice input, toggled by btn_switch_mode. replyFlag and
     * sendFlag mirror is_reply and is_send in prefs: sendFlag becomes 1 after the first successful
     * user_chat_reply_set, and replyFlag after the server reports both counts above zero. Neither
     * is ever reset to 0 here.
     */
    private int inputMode, replyFlag = 0, sendFlag = 0;
    private SharedPreferences prefs;
    /**
     * messageStore holds the chat rows; courseStore is opened lazily, only when a sentence card is
     * tapped.
     */
    private DatabaseHelper messageStore;
    private DatabaseHelper courseStore;

    /**
     * blocked is true while the chat is closed. blockedUid records who is on the blocked side: the
     * peer's uid after this user blocks them through blockUser, or this user's uid after a close
     * command arrives from the peer. refreshChatView uses it to choose the text of menu item 1.
     */
    boolean blocked = false;
    String blockedUid = "";
    private String recordAudioPath, duration, prefsKey = "";
    private CourseDetails course;
    private String sentenceContent;
    private UserVoiceCard voiceCard;
    private TeacherService teacherService;
    private ChatReply chatReply;
    private CardAlbum cardAlbum;
    boolean firstLoad = true;
    User currentUser;
    private ContactManager contactManager;
    /**
     * Shared player, created on the first audio tap and released in onDestroy; playVoice returns
     * early while it is null.
     */
    private PLMediaPlayer player;
    /**
     * Set by onTouch or by the RECORD_AUDIO permission result; recording proceeds only while it is
     * true.
     */
    private boolean permissionGranted = false;
    /**
     * Reply-menu labels: index 0 gives a gem, 1 toggles the block, 2 opens the tutor page.
     * refreshChatView rewrites index 1, and the menu click chooses its command by comparing index
     * 1 with the string resources, so those strings must stay distinct from each other.
     */
    private String[] menuItems;

    /**
     * Audio icon views parallel to messages, filled by getView and read by playVoice to reset
     * every other row's icon to its idle image. A null entry means that row has not been drawn
     * since the list was last rebuilt.
     */
    private List<ImageView> viewList = new ArrayList<ImageView>();
    private RequestBody requestForm;
    private Request request;
    private MultipartBody.Builder multipartBuilder;
    private File voiceFile;
    /**
     * Last thread id and its start time in epoch milliseconds. A send within 18000 ms after
     * lastThreadTime reuses lastThreadId; a later send, or a clock reading at or before
     * lastThreadTime, starts a new thread and moves both. Incoming messages overwrite both, so a
     * quick reply joins the peer's thread.
     */
    private String lastThreadId = "";
    private long lastThreadTime = 0L, nowTime = 0L;
    private LocalBroadcastManager broadcastManager;
    private MsgExtension msgExtension;
    private PopupWindow voicePopup;
    /**
     * Message built on the AudioConvertTask background thread and handed to messageHandler.
     */
    private Message msg;

    /**
     * Process-wide connection from XmppConnection.getInstance; every send path checks
     * isAuthenticated before storing or sending.
     */
    private XmppConnection xmppConnection;

    /**
     * Created with the no-argument constructor while the activity is being built, so it handles
     * messages on the main thread; background work posts here before touching views. what 1
     * rebuilds viewList and redraws, 2 sends a converted recording, 3 applies the teacher-service
     * result.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // viewList is rebuilt as one null per row so its size matches messages again
                    // before the adapter redraws and refills it.
                    viewList.clear();
                    for (int i = 0; i < messages.size(); i++) {
                        viewList.add(null);
                    }
                    PrivateChatActivity.this.chatAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    // The duration string comes from the bundle AudioConvertTask built; fileType 1
                    // marks a clip recorded in this screen, so sendVoice renames it into the chat
                    // folder after the upload succeeds.
                    String durationString = msg.getData().getString("time");
                    sendVoice(durationString, PrivateChatActivity.this.voicePath, 1);
                    // Hides the loading popup that onVoiceRecordComplete showed, right after
                    // sendVoice has enqueued the upload or skipped it.
                    CommonUtils.dismissPopup(voicePopup);
                    break;
                case 3: {
                    // The renewal tip shows only when the chat was opened with fromType below 3,
                    // the peer is a teacher (is_teacher above zero) and end_days is negative. For
                    // example end_days "-2" shows the tip, while "0" clears it and may show the
                    // input bar.
                    if (PrivateChatActivity.this.fromType < 3 && teacherService != null
                            && Integer.parseInt(teacherService.is_teacher) > 0
                            && teacherService.end_days != null && Integer.parseInt(teacherService.end_days) < 0) {
                        // The tip mixes the service end date in the help colour with a renew
                        // phrase in the main colour; tapping vipTipView reaches onClick's
                        // tv_vip_status case, which opens the renewal payment.
                        SpannableBuilder builder = new SpannableBuilder();
                        builder.appendSpan(RequestFactory.appendTwo(RequestFactory.newBuilder("在线辅导服务已过期（截止"), teacherService.end_date, "）"),
                                new ForegroundColorSpan(ContextCompat.getColor(PrivateChatActivity.this, R.color.text_help)));
                        builder.append("\n");
                        builder.appendSpan("点击立即续费", new ForegroundColorSpan(ContextCompat.getColor(PrivateChatActivity.this, R.color.main)));
                        builder.appendSpan("，私聊对话方可正常进行。", new ForegroundColorSpan(ContextCompat.getColor(PrivateChatActivity.this, R.color.text_help)));
                        vipTipView.setText(builder);
                        vipTipView.setOnClickListener(PrivateChatActivity.this);
                    } else {
                        vipTipView.setText("");
                        vipTipView.setOnClickListener(null);
                        // Peer uid 3 never gets the input bar. The early return keeps the bar
                        // visible for every other peer of a chat that is not closed (a close that
                        // came in before this reply keeps it hidden). When the expiry tip is
                        // shown, control falls through to the line that hides the bar, so an
                        // expired service also removes the input.
                        if (!blocked && (AppUtils.isBlank(peerUid) || Integer.parseInt(peerUid) != 3)) {
                            bottomLayout.setVisibility(View.VISIBLE);
                            return;
                        }
                    }
                    bottomLayout.setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Unregisters the local receiver so broadcasts stop reaching a destroyed screen, and
        // releases the shared player and sets it to null; a download finishing later finds it null
        // and does not play.
        super.onDestroy();
        if (receiver != null && broadcastManager != null) {
            broadcastManager.unregisterReceiver(receiver);
        }
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_chat);

        // The extras that carry the peer depend on the entry kind: for 3 they come from the voice
        // card, for 5 and 6 only the uid is passed, so the nickname and avatar stay empty strings
        // and the title is not set.
        fromType = getIntent().getIntExtra("from", 1);
        if (fromType == 3) {
            voiceCard = getIntent().getParcelableExtra("content");
            peerUid = voiceCard.uid;
            peerNickname = voiceCard.nickname;
            peerAvatar = voiceCard.avatar;
        } else if (fromType == 4) {
            cardAlbum = getIntent().getParcelableExtra("content");
            peerUid = getIntent().getStringExtra("user_id");
            peerNickname = getIntent().getStringExtra("nickname");
            peerAvatar = getIntent().getStringExtra("avatar");
        } else if (fromType == 5) {
            cardAlbum = getIntent().getParcelableExtra("content");
            peerUid = getIntent().getStringExtra("user_id");
        } else if (fromType == 6) {
            peerUid = getIntent().getStringExtra("user_id");
        } else {
            peerUid = getIntent().getStringExtra("user_id");
            peerNickname = getIntent().getStringExtra("nickname");
            peerAvatar = getIntent().getStringExtra("avatar");
        }
        // Only the course-sentence entry carries a finished recording, its duration, the course
        // and the sentence text; refreshChatView sends them after the opening card.
        if (fromType == 1) {
            recordAudioPath = getIntent().getStringExtra("record_audio");
            duration = getIntent().getStringExtra("duration");
            course = getIntent().getParcelableExtra("data");
            sentenceContent = getIntent().getStringExtra("sentence_content");
        }
        inputMode = 0;
        // The current user's avatar is used for this user's own rows only when logged in and not
        // blank.
        currentUser = User.getCurrentUser();
        if (currentUser.logined() && !AppUtils.isBlank(currentUser.getAvatar())) {
            selfAvatar = currentUser.getAvatar();
        }

        xmppConnection = XmppConnection.getInstance();
        // Logs the XMPP connection in with the current user's credentials; sends made before it is
        // authenticated are neither stored nor sent.
        xmppConnection.login(currentUser.getUser_id(), currentUser.getAccess_token(), this);
        contactManager = ContactManager.getInstance();
        // Per-conversation preferences named from this user's id and the peer's uid, so the reply
        // and send flags are kept separately for each pair of users.
        prefsKey = RequestFactory.appendTwo(new StringBuilder().append(AppConfig2.userId).append("_"), peerUid, "_");
        prefs = getSharedPreferences(prefsKey + "card_info_save", Context.MODE_PRIVATE);
        replyFlag = prefs.getInt("is_reply", 0);
        sendFlag = prefs.getInt("is_send", 0);

        // Menu strings for the reply-bar dialog, in the index order the menu click switches on.
        menuItems = new String[]{getString(R.string.provide_gem), getString(R.string.block_chat_opponent),
                getString(R.string.care_tutor)};
        // Registers for the four local actions handled in onSessionRestart; onDestroy unregisters
        // the same receiver from the same manager.
        receiver = new WytBroadcastReceiver(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralvelin.lanroza.RECIVER_MESSAGE");
        intentFilter.addAction("com.ralvelin.lanroza.USER_BUY_TEACHER");
        intentFilter.addAction("com.ralvelin.lanroza.CHAT_REPORT");
        intentFilter.addAction("com.ralvelin.lanroza.GIVE_GEM_SUCCESS");
        broadcastManager.registerReceiver(receiver, intentFilter);

        // Requests the peer's basic contact info; PrivateChatContactCallback handles the reply.
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("user_id", AppConfig2.userId);
        formBuilder.add("access_token", AppConfig2.accessToken);
        formBuilder.add("uids", peerUid);
        requestForm = formBuilder.build();
        request = RequestFactory.postRequest(new Request.Builder(), requestForm, "contacts_basic_info");
        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        RequestCallback callback = new RequestCallback<>(new PrivateChatContactCallback(this));
        call.enqueue(callback);

        closeButton = (ImageButton) findViewById(R.id.btn_nav_close);
        closeButton.setOnClickListener(this);
        hiddenButton = (Button) findViewById(R.id.btn_nav_right);
        hiddenButton.setVisibility(View.GONE);
        replyBar = (LinearLayout) findViewById(R.id.layout_private_reply);
        replyBar.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.nav_center_textview);
        if (!AppUtils.isBlank(peerNickname)) {
            titleView.setText(peerNickname);
            titleView.getPaint().setFakeBoldText(true);
        }

        listView = (ListView) findViewById(R.id.list_chat);
        footerView = (LinearLayout) getLayoutInflater().inflate(R.layout.listitem_chat_footer, listView, false);
        vipTipView = (TextView) footerView.findViewById(R.id.tv_vip_status);
        bottomLayout = (RelativeLayout) findViewById(R.id.bottom_chat);

        LinearLayout tipLayout = (LinearLayout) findViewById(R.id.layout_chat_content_tip);
        bottomBar = (RelativeLayout) findViewById(R.id.chat_bottom_bar);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
        // The input bar takes the screen width less 108 dp for the buttons beside it; for example
        // a 1080 px screen at density 3 gives 1080 - 324 = 756 px.
        layoutParams.width = WytApplication.screenWidth - AppUtils.dpToPx(this, 108f);
        bottomBar.setLayoutParams(layoutParams);

        // The message table must exist before loadMessages queries it below.
        if (messageStore == null) {
            messageStore = new DatabaseHelper(this, AppConfig2.dbName, null, 1, AppConfig2.getMessageTableName());
            messageStore.createTables();
        }

        inputEdit = (EditText) findViewById(R.id.input_chat);
        voiceRecorder = (VoiceRecorderView) findViewById(R.id.btn_press_to_speak);
        voiceHintView = (TextView) findViewById(R.id.tv_voice_hint);
        voiceHintView.getPaint().setFakeBoldText(true);
        // The hint view takes raw touches so onTouch can drive the recorder and change the hint
        // text as the finger moves.
        voiceHintView.setOnTouchListener(this);

        subtitleView = (TextView) findViewById(R.id.nav_subtitle_textview);
        // The subtitle view acts as the send button, handled by onClick's nav_subtitle_textview
        // case.
        subtitleView.setOnClickListener(this);
        inputEdit.addTextChangedListener(new PrivateChatTextWatcher(this));
        emojiButton = (ImageView) findViewById(R.id.emoji_button);
        emojiButton.setOnClickListener(this);
        toggleImage = (ImageView) findViewById(R.id.btn_switch_mode);
        toggleImage.setOnClickListener(this);

        // Marks the contact as read as soon as the screen opens.
        contactManager.editContact(this, peerUid, null, null, "read");
        // Rows are loaded before the adapter is created and the footer is added before setAdapter;
        // setSelection then jumps to the last row, or to -1 when the list is empty.
        loadMessages();
        chatAdapter = new ChatAdapter(this);
        listView.addFooterView(footerView);
        listView.setAdapter(chatAdapter);
        listView.setSelection(messages.size() - 1);

        // A banned account gets no input: block_end and today are both parsed as yyyy-MM-dd, so
        // they compare as midnight values and a block ending today still gives equal values and
        // hides the input.
        if (!AppUtils.isBlank(currentUser.getBlock_end())
                && AppUtils.parseDateMillis(currentUser.getBlock_end(), "yyyy-MM-dd") >=
                AppUtils.parseDateMillis(AppUtils.formatNow(new SimpleDateFormat("yyyy-MM-dd")), "yyyy-MM-dd")) {
            new Handler().post(new PrivateChatBannedRunnable(this));
            bottomLayout.setVisibility(View.GONE);
        } else {
            // Otherwise asks the server whether the chat between the two users is blocked;
            // PrivateChatInfoCallback handles that reply.
            formBuilder = new FormBody.Builder();
            formBuilder.add("user_id", AppConfig2.userId);
            formBuilder.add("access_token", AppConfig2.accessToken);
            formBuilder.add("uid", peerUid);
            requestForm = formBuilder.build();
            request = RequestFactory.postRequest(new Request.Builder(), requestForm, "user_chat_block_check");
            call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
            callback = new RequestCallback<>(new PrivateChatInfoCallback(this));
            call.enqueue(callback);
        }
    }

    //权限处理
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSION_CAMERA: {
                // The camera request lists CAMERA first, so the first grant result decides whether
                // the camera opens.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                } else {
                    AppUtils.showToast(this, "请在应用管理中打开示例App相机访问权限！", Toast.LENGTH_SHORT);
                }
                break;
            }
            case REQUEST_PERMISSION_READ: {
                // The album request lists only storage write access, so its first grant result
                // decides whether the picker opens.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openPhotoPicker();
                } else {
                    AppUtils.showToast(this, "请在应用管理中打开示例App文件访问权限！", Toast.LENGTH_SHORT);
                }
                break;
            }
            case REQUEST_PERMISSION_RECORD_AUDIO: {
                // The record request lists READ_EXTERNAL_STORAGE first and RECORD_AUDIO second, so
                // index 1 is the microphone grant; the storage grant is not checked.
                if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true;
                } else {
                    permissionGranted = false;
                }
                break;
            }
        }
    }

    @Override
    public void onVoiceRecordComplete(String voiceFilePath, int voiceTimeLength) {
        // Offline, the recording is dropped with a notice and nothing is converted or uploaded.
        if (CommonUtils.isNetworkAvailable(PrivateChatActivity.this)) {
            // Converts the recorder's PCM file into the MP3 at voicePath in the background; the
            // task then posts message 2, which uploads it. The duration travels as a string in the
            // bundle.
            new AudioConvertTask().execute(voiceFilePath, voicePath, String.valueOf(voiceTimeLength));
            // The loading popup is built once and reused; its animation is started by a post so it
            // begins after the image view is laid out.
            if (voicePopup == null) {
                View voiceLayout = getLayoutInflater().inflate(R.layout.include_popup_voice, null);
                voiceLayout.setAlpha(0.95f);
                voicePopup = new PopupWindow(voiceLayout);
                voicePopup.setWidth(AppUtils.dpToPx(this, 120f));
                voicePopup.setHeight(AppUtils.dpToPx(this, 120f));
                ImageView imageView = (ImageView) voiceLayout.findViewById(R.id.iv_voice_status);
                final AnimationDrawable loadingAnimation = (AnimationDrawable) imageView.getDrawable();
                imageView.post(new AnimationStartRunnable(this, loadingAnimation));
            }
            if (voicePopup != null && !voicePopup.isShowing()) {
                voicePopup.showAtLocation(closeButton, Gravity.CENTER, 0, 0);
            }
        } else {
            CommonUtils.showSneaker(PrivateChatActivity.this, getString(R.string.msg_network_exception), R.color.alert);
        }
    }

    /**
     * Tells the server to block (flag 1) or unblock (flag 0) the peer. Only a reply with code 0
     * changes blocked and blockedUid; a failed, blank or nonzero reply leaves them as they were,
     * and either way refreshChatView(0) redraws the input and menu from the current state.
     */
    private void blockUser(final int flag) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("user_id", AppConfig2.userId);
        formBuilder.add("access_token", AppConfig2.accessToken);
        formBuilder.add("block_uid", peerUid);
        formBuilder.add("flag", String.valueOf(flag));
        requestForm = formBuilder.build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(TextHelper.wrap("user_chat_block"));
        requestBuilder.post(requestForm);
        request = requestBuilder.build();
        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        RequestCallback callback = new RequestCallback<>(new ResultListener() {
            @Override
            public void onReqSuccess(Object result) {
                String jsonString = (String) result;
                JSONResult jsonResult = AppUtils.isBlank(jsonString) ? null : JSONCommonResult.fromJsonString(jsonString);
                if (jsonResult != null && jsonResult.code == 0) {
                    if (flag == 0) {
                        blocked = false;
                    } else {
                        blocked = true;
                        blockedUid = peerUid;
                    }
                }
                refreshChatView(0);
            }

            @Override
            public void onReqFailed(Object result) {
                String e = (String) result;
                CommonUtils.showSneaker(PrivateChatActivity.this, getString(R.string.msg_network_exception), R.color.alert);
                refreshChatView(0);
            }
        });
        call.enqueue(callback);
    }

    /**
     * Uploads one image file and on success stores and sends an image message with the returned
     * url, thumb and scale. Without network only a notice is shown; while the XMPP connection is
     * not authenticated nothing happens. A blank path sends the form with no file part.
     */
    private void uploadImage(String filePath) {
        if (CommonUtils.isNetworkAvailable(this)) {
            if (xmppConnection.isAuthenticated()) {
                multipartBuilder = new MultipartBody.Builder();
                multipartBuilder.setType(MultipartBody.FORM);
                multipartBuilder.addFormDataPart("user_id", AppConfig2.userId);
                multipartBuilder.addFormDataPart("access_token", AppConfig2.accessToken);
                if (!AppUtils.isBlank(filePath)) {
                    File imageFile = new File(filePath);
                    multipartBuilder.addFormDataPart("file", imageFile.getName(), RequestBody.create(AppConfig2.mediaType, imageFile));
                }
                requestForm = multipartBuilder.build();
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(AppConfig2.chatUploadUrl);
                requestBuilder.post(requestForm);
                request = requestBuilder.build();
                Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                RequestCallback callback = new RequestCallback<>(new ChatMediaCallback() {
                    @Override
                    public void onReqSuccess(Object result) {
                        String jsonString = (String) result;
                        if (!AppUtils.isBlank(jsonString)) {
                            try {
                                // The named ChatMediaCallback subclass gives the type token a
                                // concrete reply shape, so Gson can build a ChatMedia object as
                                // the data field.
                                Type type = new ChatMediaTypeToken(this).getType();
                                Gson gson = new Gson();
                                JSONResult jsonResult = gson.fromJson(jsonString, type);
                                if (jsonResult != null && jsonResult.code == 0 && jsonResult.data != null) {
                                    ChatMedia chatMedia = (ChatMedia) jsonResult.data;
                                    // Attribute values are joined in single quotes without
                                    // escaping; getView reads url, thumb and scale back from this
                                    // element. A null scale or thumb becomes the text null, which
                                    // getView treats as missing.
                                    mediaXml = "<media xmlns='http://www.chatapp.example' type='image' url='" + chatMedia.url + "'" +
                                            " thumb='" + chatMedia.thumb + "' scale='" + chatMedia.scale + "'></media>";
                                    String body = getString(R.string.link_photo);
                                    Long timeline = System.currentTimeMillis();
                                    // Thread choice shared by every send path: with lastThreadTime
                                    // 100000, a send at 110000 reuses lastThreadId, while one at
                                    // 118001 or at 90000 starts a new thread and moves
                                    // lastThreadTime to that time.
                                    if (timeline <= lastThreadTime || timeline > lastThreadTime + 18000L) {
                                        threadId = CommonUtils.generateThreadId();
                                        lastThreadId = threadId;
                                        lastThreadTime = timeline;
                                    } else {
                                        threadId = lastThreadId;
                                    }
                                    messageMap = new HashMap<String, Object>();
                                    messageMap.put("from_uid", AppConfig2.userId);
                                    messageMap.put("to_uid", peerUid);
                                    messageMap.put("thread", threadId);
                                    messageMap.put("body", body);
                                    messageMap.put("media", mediaXml);
                                    messageMap.put("timeline", timeline);
                                    // The row is stored, appended to messages with a matching null
                                    // in viewList, and then sent, so the two lists have the same
                                    // length before notifyDataSetChanged redraws.
                                    messageStore.insertRow(messageMap);
                                    messages.add(messageMap);
                                    viewList.add(null);
                                    msgExtension = new MsgExtension();
                                    msgExtension.media = mediaXml;
                                    xmppConnection.sendMessage(peerUid, body, threadId, msgExtension);
                                    // The contact list shows the photo label as the last message
                                    // sent to this peer.
                                    contactManager.editContact(PrivateChatActivity.this, peerUid, getString(R.string.link_photo), timeline, "send");
                                    // Tells the server about the first send to this peer while
                                    // neither reply flag is set yet.
                                    updateReplySetting();
                                    chatAdapter.notifyDataSetChanged();
                                    // Pending picks read by onResume are dropped once any upload
                                    // succeeds, so coming back to the screen does not upload them
                                    // again.
                                    if (AppConfig2.pendingPaths != null) {
                                        AppConfig2.pendingPaths.clear();
                                    }
                                }
                            } catch (JsonParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onReqFailed(Object result) {
                        String e = (String) result;
                        CommonUtils.showSneaker(PrivateChatActivity.this, getString(R.string.msg_network_exception), R.color.alert);
                    }
                });
                call.enqueue(callback);
            }
        } else {
            CommonUtils.showSneaker(PrivateChatActivity.this, getString(R.string.msg_network_exception), R.color.alert);
        }
    }

    /**
     * Uploads an MP3 with its duration and sends an audio message with the returned URL and
     * duration. fileType 1 is a clip recorded in this screen and is renamed afterwards; 0 is the
     * course recording from the intent, which keeps its file. Without network a notice is shown; a
     * blank path does nothing.
     */
    private void sendVoice(String duration, final String voiceFilePath, final int fileType) {
        if (CommonUtils.isNetworkAvailable(PrivateChatActivity.this)) {
            if (!AppUtils.isBlank(voiceFilePath)) {
                multipartBuilder = new MultipartBody.Builder();
                multipartBuilder.setType(MultipartBody.FORM);
                multipartBuilder.addFormDataPart("user_id", AppConfig2.userId);
                multipartBuilder.addFormDataPart("access_token", AppConfig2.accessToken);
                multipartBuilder.addFormDataPart("duration", duration);
                voiceFile = new File(voiceFilePath);
                multipartBuilder.addFormDataPart("file", voiceFile.getName(), RequestBody.create(AppConfig2.mediaType, voiceFile));
                requestForm = multipartBuilder.build();
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(AppConfig2.chatUploadUrl);
                requestBuilder.post(requestForm);
                request = requestBuilder.build();
                Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                RequestCallback callback = new RequestCallback<>(new ChatMediaCallback() {
                    @Override
                    public void onReqSuccess(Object result) {
                        String jsonString = (String) result;
                        if (!AppUtils.isBlank(jsonString)) {
                            try {
                                // The named ChatMediaCallback subclass gives Gson the reply shape
                                // for a ChatMedia data object, as in uploadImage.
                                Type type = new ChatVoiceMediaTypeToken(this).getType();
                                Gson gson = new Gson();
                                JSONResult jsonResult = gson.fromJson(jsonString, type);
                                if (jsonResult != null && jsonResult.code == 0 && jsonResult.data != null) {
                                    ChatMedia chatMedia = (ChatMedia) jsonResult.data;
                                    Long timeline = System.currentTimeMillis();
                                    if (timeline <= lastThreadTime || timeline > lastThreadTime + 18000L) {
                                        threadId = CommonUtils.generateThreadId();
                                        lastThreadId = threadId;
                                        lastThreadTime = timeline;
                                    } else {
                                        threadId = lastThreadId;
                                    }
                                    // Only recordings made here are renamed, using a name derived
                                    // from the URL the upload returned: the chat folder's cache
                                    // name, so playing it needs no download.
                                    if (fileType == 1) {
                                        String fileUrl = chatMedia.url;
                                        String urlName = CommonUtils.getUrlName(fileUrl);
                                        String newName = CommonUtils.toLocalName(urlName);
                                        String fileExt = ".mp3";
                                        String newPath = chatDirPath + newName + fileExt;
                                        File originalFile = new File(voiceFilePath);
                                        File newFile = new File(newPath);
                                        originalFile.renameTo(newFile);
                                    }
                                    // getView reads url and duration back from this element;
                                    // duration must parse as an int there to size the bubble.
                                    mediaXml = "<media xmlns='http://www.chatapp.example' type='audio' url='" + chatMedia.url
                                            + "' duration='" + chatMedia.duration + "'></media>";
                                    String body = getString(R.string.link_voice);
                                    messageMap = new HashMap<String, Object>();
                                    messageMap.put("from_uid", AppConfig2.userId);
                                    messageMap.put("to_uid", peerUid);
                                    messageMap.put("thread", threadId);
                                    messageMap.put("body", body);
                                    messageMap.put("media", mediaXml);
                                    // Own voice messages are stored as viewed, so no unread dot
                                    // appears on them.
                                    messageMap.put("viewed", 1);
                                    messageMap.put("timeline", timeline);
                                    messageStore.insertRow(messageMap);
                                    messages.add(messageMap);
                                    viewList.add(null);
                                    msgExtension = new MsgExtension();
                                    msgExtension.media = mediaXml;
                                    xmppConnection.sendMessage(peerUid, body, threadId, msgExtension);
                                    contactManager.editContact(PrivateChatActivity.this, peerUid, getString(R.string.link_voice), timeline, "send");
                                    updateReplySetting();
                                    chatAdapter.notifyDataSetChanged();
                                }
                            } catch (JsonParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onReqFailed(Object result) {
                        String e = (String) result;
                        CommonUtils.showSneaker(PrivateChatActivity.this, getString(R.string.msg_network_exception), R.color.alert);
                    }
                });
                call.enqueue(callback);
            }
        } else {
            CommonUtils.showSneaker(PrivateChatActivity.this, getString(R.string.msg_network_exception), R.color.alert);
        }
    }

    /**
     * Runs only while both flags are zero, that is until the first send has been recorded on the
     * server. Success writes is_send=1, sets sendFlag and then checks whether replying is allowed.
     * Failures are ignored, so the next send tries again.
     */
    private void updateReplySetting() {
        if (sendFlag == 0 && replyFlag == 0) {
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("user_id", AppConfig2.userId);
            formBuilder.add("access_token", AppConfig2.accessToken);
            formBuilder.add("uid", peerUid);
            requestForm = formBuilder.build();
            request = RequestFactory.postRequest(new Request.Builder(), requestForm, "user_chat_reply_set");
            Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
            RequestCallback callback = new RequestCallback<>(new ResultListener() {
                @Override
                public void onReqSuccess(Object result) {
                    String jsonString = (String) result;
                    if (!AppUtils.isBlank(jsonString)) {
                        JSONResult jsonResult = JSONCommonResult.fromJsonString(jsonString);
                        if (jsonResult != null && jsonResult.code == 0) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("is_send", 1);
                            editor.apply();
                            sendFlag = 1;
                            checkReplyStatus();
                        }
                    }
                }

                @Override
                public void onReqFailed(Object result) {
                    String e = (String) result;
                }
            });
            call.enqueue(callback);
        }
    }

    /**
     * Asks whether the peer is a teacher and when the tutoring service ends; only entries with
     * fromType below 3 ask. The data goes to teacherService, and message 3 redraws the tip and the
     * input bar on the main thread.
     */
    private void checkTeacherService() {
        if (fromType < 3) {
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("user_id", AppConfig2.userId);
            formBuilder.add("access_token", AppConfig2.accessToken);
            formBuilder.add("uid", peerUid);
            requestForm = formBuilder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(TextHelper.wrap("teacher_check"));
            requestBuilder.post(requestForm);
            request = requestBuilder.build();
            Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
            RequestCallback callback = new RequestCallback<>(new TeacherServiceCallback() {
                @Override
                public void onReqSuccess(Object result) {
                    String jsonString = (String) result;
                    if (!AppUtils.isBlank(jsonString)) {
                        JSONResult jsonResult = (JSONResult) RequestFactory.fromJson(jsonString,
                                new TeacherServiceTypeToken(this).getType());
                        if (jsonResult != null && jsonResult.code == 0 && jsonResult.data != null) {
                            teacherService = (TeacherService) jsonResult.data;
                            Message msg = new Message();
                            msg.what = 3;
                            messageHandler.sendMessage(msg);
                        }
                    }
                }

                @Override
                public void onReqFailed(Object result) {
                    String e = (String) result;
                }
            });
            call.enqueue(callback);
        }
    }

    /**
     * Asks the server for reply and send counts with this peer. Both above zero sets is_reply=1
     * and replyFlag. Every outcome, including a failed request or a parse error, updates replyBar
     * from the current replyFlag.
     */
    private void checkReplyStatus() {
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("user_id", AppConfig2.userId);
        formBuilder.add("access_token", AppConfig2.accessToken);
        formBuilder.add("uid", peerUid);
        requestForm = formBuilder.build();
        request = RequestFactory.postRequest(new Request.Builder(), requestForm, "user_chat_reply_check");
        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        RequestCallback callback = new RequestCallback<>(new ChatReplyCallback() {
            @Override
            public void onReqSuccess(Object result) {
                String jsonString = (String) result;
                if (!AppUtils.isBlank(jsonString)) {
                    try {
                        Type type = new ChatReplyTypeToken(this).getType();
                        Gson gson = new Gson();
                        JSONResult jsonResult = gson.fromJson(jsonString, type);
                        if (jsonResult != null && jsonResult.code == 0 && jsonResult.data != null) {
                            chatReply = (ChatReply) jsonResult.data;
                            // Counts arrive as strings: r_count "2" and s_count "1" enable
                            // replies, while "0" or a blank value leaves replyFlag as it was.
                            if (!AppUtils.isBlank(chatReply.r_count) && !AppUtils.isBlank(chatReply.s_count)
                                    && Integer.parseInt(chatReply.r_count) > 0 && Integer.parseInt(chatReply.s_count) > 0) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("is_reply", 1);
                                editor.apply();
                                replyFlag = 1;
                            }
                        }
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    }
                }
                replyBar.setVisibility(replyFlag > 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onReqFailed(Object result) {
                String e = (String) result;
                replyBar.setVisibility(replyFlag > 0 ? View.VISIBLE : View.GONE);
            }
        });
        call.enqueue(callback);
    }

    /**
     * Redraws the controls from blocked, replyFlag and sendFlag, and with state above 0 also sends
     * the opening message for the entry kind. blockUser and incoming open or close actions pass 0
     * to redraw only; a gem gift passes 1.
     */
    final void refreshChatView(int state) {
        if (blocked == false) {
            // Peer uid 3 never gets the input bar; any other peer, or a blank uid, gets it back
            // while the chat is open.
            if (AppUtils.isBlank(peerUid) || Integer.parseInt(peerUid) != 3) {
                bottomLayout.setVisibility(View.VISIBLE);
            } else {
                bottomLayout.setVisibility(View.GONE);
            }
            menuItems[1] = getString(R.string.block_chat_opponent);
            replyBar.setVisibility(replyFlag > 0 ? View.VISIBLE : View.GONE);
            // A send already recorded but replies not yet allowed triggers another reply check.
            if (replyFlag == 0 && sendFlag > 0) {
                checkReplyStatus();
            }
            // The opening message needs an authenticated connection and an entry kind above 0
            // other than 2; it always starts a new thread instead of joining the last one.
            if (state > 0 && xmppConnection.isAuthenticated() && fromType > 0 && fromType != 2) {
                threadId = CommonUtils.generateThreadId();
                nowTime = System.currentTimeMillis();
                lastThreadTime = nowTime;
                lastThreadId = threadId;
                StringBuilder builder;
                if (fromType == 1) {
                    // Referer card for a course sentence. getView reads title, desc, content and
                    // courseid back from this fragment, whose texts are escaped to keep it XML. The
                    // id element's name must match the kind: courseid, cardid or albumid.
                    builder = RequestFactory.newBuilder("<media xmlns='http://www.chatapp.example' type='referer' kind='sentence'> <title>");
                    builder.append(TextUtils.htmlEncode(String.valueOf(course.name)));
                    builder.append("</title><desc>");
                    builder.append(TextUtils.htmlEncode(String.valueOf(course.name_alias)));
                    builder.append("</desc><content>");
                    builder.append(TextUtils.htmlEncode(String.valueOf(sentenceContent)));
                    builder.append("</content><courseid>");
                    builder.append(course.course_id);
                    mediaXml = RequestFactory.appendThree(builder, "</courseid></", "media", ">");
                } else if (fromType == 3) {
                    // Voice-card entry: the card source as title, an empty desc, the card id, then
                    // the escaped card text.
                    builder = RequestFactory.newBuilder("<media xmlns='http://www.chatapp.example' type='referer' kind='card'> <title>");
                    builder.append(TextUtils.htmlEncode(String.valueOf(voiceCard.source)));
                    builder.append("</title><desc></desc><cardid>");
                    builder.append(voiceCard.card_id);
                    builder.append("</cardid><content>");
                    builder.append(TextUtils.htmlEncode(String.valueOf(voiceCard.content)));
                    mediaXml = RequestFactory.appendThree(builder, "</content></", "media", ">");
                } else if (fromType == 4 || fromType == 5) {
                    // Album entries 4 and 5: escaped title, the card count followed by a label as
                    // desc, the album id and the cover thumb, which getView shows as the card
                    // image.
                    builder = RequestFactory.newBuilder("<media xmlns='http://www.chatapp.example' type='referer' kind='album'> <title>");
                    builder.append(TextUtils.htmlEncode(String.valueOf(cardAlbum.title)));
                    builder.append("</title><desc>");
                    builder.append(cardAlbum.card_count);
                    builder.append("语音</desc><content></content><albumid>");
                    builder.append(cardAlbum.album_id);
                    builder.append("</albumid><thumb>");
                    builder.append(TextUtils.htmlEncode(String.valueOf(cardAlbum.cover_thumb)));
                    mediaXml = RequestFactory.appendThree(builder, "</thumb></", "media", ">");
                } else if (fromType == 6) {
                    // Gem gift entry: a gem element whose number attribute is 1, drawn by getView
                    // as a gem line.
                    mediaXml = "<media xmlns='http://www.chatapp.example' type='gem' number ='1'></media>";
                }
                // Body text follows the entry kind: 4 gets the album text, 6 the gem text, every
                // other kind the start-chat text.
                String body = getString(R.string.start_chat);
                if (fromType == 4) {
                    body = getString(R.string.send_card_album);
                } else if (fromType == 6) {
                    body = getString(R.string.provide_gem2);
                }
                messageMap = new HashMap<String, Object>();
                messageMap.put("from_uid", AppConfig2.userId);
                messageMap.put("to_uid", peerUid);
                messageMap.put("thread", threadId);
                messageMap.put("body", body);
                messageMap.put("media", mediaXml);
                messageMap.put("timeline", nowTime);
                messageStore.insertRow(messageMap);
                messages.add(messageMap);
                viewList.add(null);
                msgExtension = new MsgExtension();
                msgExtension.media = mediaXml;
                xmppConnection.sendMessage(peerUid, body, threadId, msgExtension);
                contactManager.editContact(PrivateChatActivity.this, peerUid, body, nowTime, "send");
                chatAdapter.notifyDataSetChanged();
                // After the sentence card, a passed recording with a duration is uploaded as a
                // second message with fileType 0, so its file keeps its name.
                if (fromType == 1) {
                    if (recordAudioPath != null && duration != null) {
                        sendVoice(duration, recordAudioPath, 0);
                    }
                } else if (fromType == 4) {
                    // The album entry also tells the server that the chat was started and, on a
                    // code 0 reply, sends USER_CHAR_START on the local broadcast manager.
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    formBuilder.add("user_id", AppConfig2.userId);
                    formBuilder.add("access_token", AppConfig2.accessToken);
                    formBuilder.add("uid", peerUid);
                    requestForm = formBuilder.build();
                    request = RequestFactory.postRequest(new Request.Builder(), requestForm, "user_chat_start_set");
                    Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                    RequestCallback callback = new RequestCallback<>(new ResultListener() {
                        @Override
                        public void onReqSuccess(Object result) {
                            String jsonString = (String) result;
                            if (!AppUtils.isBlank(jsonString)) {
                                JSONResult jsonResult = JSONCommonResult.fromJsonString(jsonString);
                                if (jsonResult != null && jsonResult.code == 0) {
                                    intent = new Intent();
                                    intent.setAction("com.ralvelin.lanroza.USER_CHAR_START");
                                    LocalBroadcastManager.getInstance(PrivateChatActivity.this).
                                            sendBroadcast(PrivateChatActivity.this.intent);
                                }
                            }
                        }

                        @Override
                        public void onReqFailed(Object result) {
                            String e = (String) result;
                        }
                    });
                    call.enqueue(callback);
                }
                updateReplySetting();
            }
            // Runs on every open-state redraw, so the teacher tip and input bar are rechecked
            // after any unblock or incoming open.
            checkTeacherService();
        } else {
            // Closed chat: the input is hidden. With a known blockedUid the reply bar shows, and
            // item 1 offers to ask for reopening when blockedUid is this user, or to reopen the
            // chat when it is the peer.
            bottomLayout.setVisibility(View.GONE);
            if (!AppUtils.isBlank(blockedUid)) {
                replyBar.setVisibility(View.VISIBLE);
                if (blockedUid.equals(AppConfig2.userId)) {
                    menuItems[1] = getString(R.string.apply_open_chat);
                } else {
                    menuItems[1] = getString(R.string.claim_open_chat);
                }
            }
        }
    }

    /**
     * Reads the rows for the pair of this user and peerUid through selectEitherPair, replacing
     * messages, then resizes viewList to one null per row so getView can set any position.
     */
    private void loadMessages() {
        messageMap = new HashMap<String, Object>();
        messageMap.put("from_uid", AppConfig2.userId);
        messageMap.put("to_uid", peerUid);
        messages = messageStore.selectEitherPair(messageMap, "from_uid", "to_uid", null, null, null);
        viewList.clear();
        for (int i = 0; i < messages.size(); i++) {
            viewList.add(null);
        }
    }

    /**
     * Builds the per-user chat folder path under AppConfig2.audioPath and creates it when missing;
     * chatDirPath ends with a slash, so file names are appended directly. Recordings and
     * downloaded clips are both kept here.
     */
    private void prepareChatDir() {
        chatDirPath = RequestFactory.appendTwo(new StringBuilder().append(AppConfig2.audioPath), AppConfig2.userId, "/chat/");
        chatDir = new File(chatDirPath);
        if (!chatDir.exists()) {
            chatDir.mkdirs();
        }
    }

    /**
     * Starts the photo picker with type 1, without waiting for a result.
     */
    private void openPhotoPicker() {
        intent = new Intent(this, SelectPhotoActivity.class);
        intent.putExtra("type", 1);
        startActivity(intent);
    }

    /**
     * Captures into a fixed file 1.png in AppConfig2.photoDir, which onActivityResult reads back.
     * On Marshmallow or later, as CommonUtils reports it, the camera app gets a FileProvider
     * content URI with read and write grants; before that a plain file URI. Without mounted
     * external storage only a toast is shown.
     */
    private void openCamera() {
        String extStorage = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorage)) {
            File photoDir = new File(AppConfig2.photoDir);
            if (!photoDir.exists()) {
                photoDir.mkdirs();
            }
            File imageFile = new File(photoDir, "1.png");
            Intent photoIntent;
            Uri photoUri;
            if (CommonUtils.isMarshmallowOrLater()) {
                String authority = "com.ralvelin.lanroza.activity.fileprovider";
                photoUri = FileProvider.getUriForFile(this, authority, imageFile);
                photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                int grantFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                photoIntent.addFlags(grantFlags);
            } else {
                photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                photoUri = Uri.fromFile(imageFile);
            }
            photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(photoIntent, requestCodeCamera);
        } else {
            AppUtils.showToast(this, "未找到SD卡", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Sets every positive state in the in-memory rows to 0, matching the updatePairRow call made
     * just before, so getView hides older command buttons without reloading. Rows with no state
     * are left as they are.
     */
    private void clearUnreadStates() {
        Map<String, Object> messageMap = new HashMap<String, Object>();
        for (int i = 0; i < messages.size(); i++) {
            messageMap = messages.get(i);
            if (messageMap.get("state") != null && Integer.parseInt(messageMap.get("state").toString()) > 0) {
                messageMap.put("state", 0);
            }
        }
    }

    /**
     * Receives the local broadcasts registered in onCreate; a blank action is ignored.
     */
    @Override
    public void onSessionRestart(Context context, Intent intent) {
        String action = intent.getAction();
        if (AppUtils.isBlank(action)) {
            return;
        }
        switch (action) {
            case "com.ralvelin.lanroza.RECIVER_MESSAGE":
                // The incoming message's thread and time become the last thread, so a send within
                // 18000 ms of it joins that thread. This happens for any sender, not only the
                // peer.
                lastThreadId = intent.getStringExtra("thread");
                lastThreadTime = intent.getLongExtra("timeline", 0L);
                String senderUid = intent.getStringExtra("user_id");
                String act = intent.getStringExtra("action");
                if (senderUid.equals(peerUid)) {
                    // A message from the peer reloads the whole conversation from the table and
                    // rechecks replies when only the send has been recorded.
                    loadMessages();
                    if (replyFlag == 0 && sendFlag > 0) {
                        checkReplyStatus();
                    }
                    // An action extra of open or close changes the block state; close records this
                    // user as the blocked side, so the menu then offers to ask for reopening.
                    if (!AppUtils.isBlank(act)) {
                        if (act.equals("open")) {
                            blocked = false;
                        } else if (act.equals("close")) {
                            blocked = true;
                            blockedUid = AppConfig2.userId;
                        }
                        refreshChatView(0);
                    }
                    chatAdapter.notifyDataSetChanged();
                }
                break;
            case "com.ralvelin.lanroza.USER_BUY_TEACHER":
                checkTeacherService();
                break;
            case "com.ralvelin.lanroza.CHAT_REPORT": {
                // A report raised elsewhere: clears every pending command state for the pair,
                // stores and sends a report command marked state 1, hides the input and blocks the
                // peer on the server. Offline, only a notice is shown.
                Long timeline = System.currentTimeMillis();
                if (timeline <= lastThreadTime || timeline > lastThreadTime + 18000L) {
                    threadId = CommonUtils.generateThreadId();
                    lastThreadId = threadId;
                    lastThreadTime = timeline;
                } else {
                    threadId = lastThreadId;
                }
                if (CommonUtils.isNetworkAvailable(PrivateChatActivity.this)) {
                    if (xmppConnection.isAuthenticated()) {
                        messageMap = new HashMap<String, Object>();
                        messageMap.put("state", 0);
                        messageStore.updatePairRow(messageMap, "from_uid", "to_uid", AppConfig2.userId, peerUid);
                        clearUnreadStates();
                        mediaXml = "<media xmlns='http://www.chatapp.example' type='command' action='report'></media>";
                        messageMap = new HashMap<String, Object>();
                        messageMap.put("from_uid", AppConfig2.userId);
                        messageMap.put("to_uid", peerUid);
                        messageMap.put("thread", threadId);
                        messageMap.put("body", getString(R.string.report_user));
                        messageMap.put("media", mediaXml);
                        messageMap.put("timeline", timeline);
                        messageMap.put("state", 1);
                        messageStore.insertRow(messageMap);
                        messages.add(messageMap);
                        viewList.add(null);
                        msgExtension = new MsgExtension();
                        msgExtension.media = mediaXml;
                        xmppConnection.sendMessage(peerUid, getString(R.string.report_user), threadId, msgExtension);
                        // The contact list shows the close-chat text for a report.
                        contactManager.editContact(PrivateChatActivity.this, peerUid, getString(R.string.close_chat), timeline, "send");
                        updateReplySetting();
                    }
                    bottomLayout.setVisibility(View.GONE);
                    inputEdit.setText("");
                    chatAdapter.notifyDataSetChanged();
                    blockUser(1);
                } else {
                    CommonUtils.showSneaker(PrivateChatActivity.this, getString(R.string.msg_network_exception), R.color.alert);
                }
                break;
            }
            case "com.ralvelin.lanroza.GIVE_GEM_SUCCESS":
                // A gem gift switches the entry to 6 so refreshChatView(1) sends a gem message in
                // a new thread.
                fromType = 6;
                refreshChatView(1);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful capture with the known request code is handled; a cancelled capture
        // leaves 1.png where it is.
        if (requestCode == requestCodeCamera && resultCode == RESULT_OK) {
            String extState = Environment.getExternalStorageState();
            if (!extState.equals(Environment.MEDIA_MOUNTED)) {
                return;
            }
            File resultFile = new File(RequestFactory.appendTwo(new StringBuilder(),
                    AppConfig2.photoDir, "1.png"));
            // The JPEG name comes from the yyyyMMdd_hhmmss pattern on a calendar in the China
            // locale; hh is the 12-hour field.
            DateFormat formatter = new DateFormat();
            CharSequence createTime = formatter.format("yyyyMMdd_hhmmss",
                    Calendar.getInstance(Locale.CHINA));
            photoName = createTime + ".jpg";
            String filePath = resultFile.getAbsolutePath();
            // getImageSize is read as "w,h"; the longer side becomes 1600 and the other keeps the
            // ratio with integer division, so 4000x3000 gives 1600x1200 and 3000x4000 gives
            // 1200x1600.
            String dimensionString = CommonUtils.getImageSize(filePath);
            String whString = dimensionString.substring(0, dimensionString.indexOf(","));
            int originW = Integer.valueOf(whString);
            String hString = dimensionString.substring(dimensionString.indexOf(",") + 1);
            int originH = Integer.valueOf(hString);
            int photoWidth = 1600, photoHeight = 1600;
            if (originW >= originH) {
                photoHeight = originH * 1600 / originW;
            } else {
                photoWidth = originW * 1600 / originH;
            }
            // The bitmap is decoded sampled toward those bounds, saved as JPEG under the timestamp
            // name and uploaded, and the temporary 1.png is then deleted.
            Bitmap zoomedBitmap = LocalImageLoader.getInstance()
                    .decodeSampledBitmap(filePath, photoWidth, photoHeight);
            AppUtils.saveJpeg(AppConfig2.photoDir + photoName, zoomedBitmap);
            uploadImage(AppConfig2.photoDir + photoName);
            if (resultFile.exists()) {
                CommonUtils.deleteFileTree(resultFile);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Close clears the contact's unread count, then finishes 100 ms later through a new
            // handler.
            case R.id.btn_nav_close:
                ContactManager.getInstance().editUnRead(this, peerUid);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 100L);
                break;
            // This button opens the add-photo dialog: item 0 picks from the album and item 1 takes
            // a photo, in the order of photoMenuList.
            case R.id.emoji_button:
                CommonUtils.hideKeyboard(this, inputEdit);
                String[] photoMenuList = {getString(R.string.photo_album),
                        getString(R.string.take_photo)};
                new CircleDialog.Builder()
                        .setTitle(getString(R.string.add_photo))
                        .configTitle(new ConfigTitle() {
                            @Override
                            public void onConfig(TitleParams params) {
                                params.textColor = getResources().getColor(R.color.text_help);
                                params.textSize = AppUtils.spToPx(PrivateChatActivity.this, 14f);
                            }
                        })
                        .setSubTitle("")
                        .configSubTitle(new ConfigSubTitle() {
                            @Override
                            public void onConfig(SubTitleParams params) {
                                params.height = 1;
                                params.backgroundColor = getResources().getColor(com.shadow.lib.R.color.line3);
                            }
                        })
                        .setItems(photoMenuList, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                switch ((int) id) {
                                    case 0: {
                                        // The album path asks only for storage write access under
                                        // the read request code; the camera path asks for camera
                                        // and storage, and its result checks the camera grant.
                                        if (CommonUtils.isMarshmallowOrLater() && CommonUtils.lacksPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                PrivateChatActivity.this)) {
                                            ActivityCompat.requestPermissions(PrivateChatActivity.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    REQUEST_PERMISSION_READ);
                                        } else {
                                            openPhotoPicker();
                                        }
                                        break;
                                    }
                                    case 1: {
                                        if (CommonUtils.isMarshmallowOrLater() && CommonUtils.lacksPermission(Manifest.permission.CAMERA, PrivateChatActivity.this)) {
                                            ActivityCompat.requestPermissions(PrivateChatActivity.this,
                                                    new String[]{Manifest.permission.CAMERA,
                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    REQUEST_PERMISSION_CAMERA);
                                        } else {
                                            openCamera();
                                        }
                                        break;
                                    }
                                }
                            }
                        })
                        .configItems(new ConfigItems() {
                            @Override
                            public void onConfig(ItemsParams params) {
                                params.textColor = getResources().getColor(R.color.main);
                                params.textSize = AppUtils.spToPx(PrivateChatActivity.this, 18f);
                            }
                        })
                        .setNegative(getString(R.string.cancel), null)
                        .configNegative(new ConfigButton() {
                            @Override
                            public void onConfig(ButtonParams params) {
                                params.textColor = getResources().getColor(R.color.main);
                                params.textSize = AppUtils.spToPx(PrivateChatActivity.this, 18f);
                            }
                        })
                        .show(getSupportFragmentManager());
                break;
            // The reply-bar menu is built from menuItems, so it shows whatever item 1 text
            // refreshChatView set last.
            case R.id.layout_private_reply:
                new CircleDialog.Builder()
                        .setTitle(getString(R.string.chat_menu_title))
                        .configTitle(new ConfigTitle() {
                            @Override
                            public void onConfig(TitleParams params) {
                                params.textColor = getResources().getColor(R.color.text_help);
                                params.textSize = AppUtils.spToPx(PrivateChatActivity.this, 14f);
                            }
                        })
                        .setSubTitle("")
                        .configSubTitle(new ConfigSubTitle() {
                            @Override
                            public void onConfig(SubTitleParams params) {
                                params.height = 1;
                                params.backgroundColor = getResources().getColor(com.shadow.lib.R.color.line3);
                            }
                        })
                        .setItems(menuItems, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                switch ((int) id) {
                                    case 0:
                                        // Gifts need an open chat; the payment screen gets the gem
                                        // type, step 7, the peer uid and flag 1.
                                        if (blocked == false) {
                                            Intent payIntent = new Intent(PrivateChatActivity.this, PayActivity.class);
                                            payIntent.putExtra("pay_type", "give_gem");
                                            payIntent.putExtra("pay_step", 7);
                                            payIntent.putExtra("pay_action", "give_gem");
                                            payIntent.putExtra("uid", peerUid);
                                            payIntent.putExtra("flag", 1);
                                            startActivity(payIntent);
                                        } else {
                                            CommonUtils.showSneaker(PrivateChatActivity.this, "重新开启对话才可赠送宝石！", R.color.alert);
                                        }
                                        break;
                                    case 1: {
                                        // Maps the current item 1 text to a command: block gives
                                        // close, reopen gives open, ask-to-reopen gives request;
                                        // any other text falls back to close with the close-chat
                                        // body.
                                        String menuText = menuItems[1];
                                        Long timeline = System.currentTimeMillis();
                                        if (timeline <= lastThreadTime || timeline > lastThreadTime + 18000L) {
                                            threadId = CommonUtils.generateThreadId();
                                            lastThreadId = threadId;
                                            lastThreadTime = timeline;
                                        } else {
                                            threadId = lastThreadId;
                                        }
                                        if (CommonUtils.isNetworkAvailable(PrivateChatActivity.this)) {
                                            String body = getString(R.string.close_chat);
                                            String newState;
                                            if (menuText.equals(getString(R.string.block_chat_opponent))) {
                                                body = getString(R.string.close_chat);
                                                newState = "close";
                                            } else if (menuText.equals(getString(R.string.claim_open_chat))) {
                                                body = getString(R.string.open_chat);
                                                newState = "open";
                                            } else if (menuText.equals(getString(R.string.apply_open_chat))) {
                                                body = getString(R.string.apply_open_chat3);
                                                newState = "request";
                                            } else {
                                                newState = "close";
                                            }
                                            // Before the command is stored, every earlier row of
                                            // the pair gets state 0 in the table and in memory, so
                                            // only the new command can show a button. Commands
                                            // other than open carry state 1, which getView turns
                                            // into a visible button.
                                            if (xmppConnection.isAuthenticated()) {
                                                messageMap = new HashMap<String, Object>();
                                                messageMap.put("state", 0);
                                                messageStore.updatePairRow(messageMap, "from_uid", "to_uid", AppConfig2.userId, peerUid);
                                                clearUnreadStates();
                                                mediaXml = "<media xmlns='http://www.chatapp.example' type='command' action='"
                                                        + newState + "'></media>";
                                                messageMap = new HashMap<String, Object>();
                                                messageMap.put("from_uid", AppConfig2.userId);
                                                messageMap.put("to_uid", peerUid);
                                                messageMap.put("thread", threadId);
                                                messageMap.put("body", body);
                                                messageMap.put("media", mediaXml);
                                                messageMap.put("timeline", timeline);
                                                if (!newState.equals("open")) {
                                                    messageMap.put("state", 1);
                                                }
                                                messageStore.insertRow(messageMap);
                                                messages.add(messageMap);
                                                viewList.add(null);
                                                msgExtension = new MsgExtension();
                                                msgExtension.media = mediaXml;
                                                xmppConnection.sendMessage(peerUid, body, threadId, msgExtension);
                                                contactManager.editContact(PrivateChatActivity.this, peerUid, body, timeline, "send");
                                                updateReplySetting();
                                            }
                                            // open unblocks on the server, whose reply redraws the
                                            // input; close blocks on the server and hides the
                                            // input at once; request only hides the input.
                                            if (newState.equals("open")) {
                                                blockUser(0);
                                            } else {
                                                if (newState.equals("close")) {
                                                    blockUser(1);
                                                }
                                                bottomLayout.setVisibility(View.GONE);
                                            }
                                            inputEdit.setText("");
                                            chatAdapter.notifyDataSetChanged();
                                        } else {
                                            CommonUtils.showSneaker(PrivateChatActivity.this, getString(R.string.msg_network_exception), R.color.alert);
                                        }
                                        break;
                                    }
                                    case 2:
                                        // Item 2 opens InteractionActivity with type 4, step 7 and
                                        // the peer uid.
                                        intent = new Intent(PrivateChatActivity.this, InteractionActivity.class);
                                        intent.putExtra("type", 4);
                                        intent.putExtra("step", 7);
                                        intent.putExtra("user_id", peerUid);
                                        startActivity(intent);
                                        break;
                                }
                            }
                        })
                        .configItems(new ConfigItems() {
                            @Override
                            public void onConfig(ItemsParams params) {
                                params.textColor = getResources().getColor(R.color.main);
                                params.textSize = AppUtils.spToPx(PrivateChatActivity.this, 18f);
                            }
                        })
                        .setNegative(getString(R.string.cancel2), null)
                        .configNegative(new ConfigButton() {
                            @Override
                            public void onConfig(ButtonParams params) {
                                params.textColor = getResources().getColor(R.color.main);
                                params.textSize = AppUtils.spToPx(PrivateChatActivity.this, 18f);
                            }
                        })
                        .show(getSupportFragmentManager());
                break;
            case R.id.tv_vip_status:
                // Renewal needs a loaded service that shows the peer as a teacher; the payment
                // screen gets the end date, price and peer uid in a UserTeacher.
                if (teacherService != null && Integer.parseInt(teacherService.is_teacher) > 0) {
                    UserTeacher userTeacher = new UserTeacher();
                    userTeacher.end_date = teacherService.end_date;
                    userTeacher.service_price = teacherService.service_price;
                    userTeacher.uid = peerUid;
                    intent = new Intent(this, PayActivity.class);
                    intent.putExtra("pay_step", 6);
                    intent.putExtra("pay_type", "teacher_renew");
                    intent.putExtra("data", userTeacher);
                    startActivity(intent);
                }
                break;
            case R.id.nav_subtitle_textview:
                // Sending text: only text mode reads the input, so voice mode sends nothing here,
                // and blank input sends nothing. Without authentication the input is cleared but
                // nothing is stored or sent; offline a notice shows and the text stays.
                String inputContent = "";
                if (inputMode == 0) {
                    inputContent = inputEdit.getText().toString();
                }
                Long timeline = System.currentTimeMillis();
                if (timeline <= lastThreadTime || timeline > lastThreadTime + 18000L) {
                    threadId = CommonUtils.generateThreadId();
                    lastThreadId = threadId;
                    lastThreadTime = timeline;
                } else {
                    threadId = lastThreadId;
                }
                if (CommonUtils.isNetworkAvailable(PrivateChatActivity.this)) {
                    if (!AppUtils.isBlank(inputContent)) {
                        if (xmppConnection.isAuthenticated()) {
                            messageMap = new HashMap<String, Object>();
                            messageMap.put("from_uid", AppConfig2.userId);
                            messageMap.put("to_uid", peerUid);
                            messageMap.put("thread", threadId);
                            messageMap.put("body", inputContent);
                            messageMap.put("timeline", timeline);
                            messageStore.insertRow(messageMap);
                            messages.add(messageMap);
                            viewList.add(null);
                            xmppConnection.sendMessage(peerUid, inputContent, threadId, null);
                            contactManager.editContact(PrivateChatActivity.this, peerUid, inputContent, timeline, "send");
                            updateReplySetting();
                        }
                        inputEdit.setText("");
                        chatAdapter.notifyDataSetChanged();
                    }
                } else {
                    CommonUtils.showSneaker(PrivateChatActivity.this, getString(R.string.msg_network_exception), R.color.alert);
                }
                break;
            case R.id.btn_switch_mode:
                // Switches between text mode 0, with the edit field shown, and voice mode 1, with
                // the hold-to-talk hint shown, and swaps the toggle image to match.
                if (inputMode == 0) {
                    inputMode = 1;
                    toggleImage.setImageResource(R.drawable.btn_chat_toggle2);
                    voiceHintView.setVisibility(View.VISIBLE);
                    inputEdit.setVisibility(View.GONE);
                } else {
                    inputMode = 0;
                    toggleImage.setImageResource(R.drawable.btn_chat_toggle);
                    voiceHintView.setVisibility(View.GONE);
                    inputEdit.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs in again each time the screen comes back, with the ids held in AppConfig2.
        XmppConnection.getInstance().login(AppConfig2.userId, AppConfig2.accessToken, this);
        // Uploads every path waiting in AppConfig2.pendingPaths; the first successful upload
        // clears the list.
        if (AppConfig2.pendingPaths != null && AppConfig2.pendingPaths.size() > 0) {
            for (int i = 0; i < AppConfig2.pendingPaths.size(); i++) {
                uploadImage(AppConfig2.pendingPaths.get(i));
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Asks for storage read and microphone access when missing. The answer arrives later in
        // onRequestPermissionsResult, so this touch records only if permissionGranted was already
        // true.
        if (CommonUtils.isMarshmallowOrLater() && CommonUtils.lacksPermission(Manifest.permission.RECORD_AUDIO, this)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                    REQUEST_PERMISSION_RECORD_AUDIO);
        } else {
            permissionGranted = true;
        }
        if (permissionGranted) {
            // The hint follows the finger: down shows the recording hint, a move above the view's
            // top edge (y below 0) shows another hint, and up restores the idle hint.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    voiceHintView.setText(R.string.voice_hint2);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (event.getY() < 0) {
                        voiceHintView.setText(R.string.voice_hint4);
                    } else {
                        voiceHintView.setText(R.string.voice_hint2);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    voiceHintView.setText(R.string.voice_hint);
                    break;
                }
            }
            // Any playing clip is paused before recording, and the list redraws.
            if (player != null && player.isPlaying()) {
                player.pause();
            }
            chatAdapter.notifyDataSetChanged();
            prepareChatDir();
            // voicePath is rebuilt from the peer uid and the current time on every touch event, so
            // onVoiceRecordComplete converts into the name set by the latest event.
            voicePath = chatDirPath + peerUid + "_chat_" + System.currentTimeMillis() + ".mp3";
            voiceRecorder.setCustomNamingFile(true, "chat/chat_audio");
            voiceRecorder.onPressToSpeakBtnTouch(view, event, this);
        }
        // Returning true consumes the event, so the view keeps receiving the move and up events of
        // the same gesture.
        return true;
    }

    /** Named types of reply listeners below, for their Gson type tokens. */
    abstract static class ChatMediaCallback implements ResultListener {
    }

    abstract static class ChatReplyCallback implements ResultListener {
    }

    abstract static class TeacherServiceCallback implements ResultListener {
    }

    /**
     * Groups the named listener types for the profile popup's user_brief and user_photo_list
     * replies.
     */
    static class ProfileLoader {
        abstract static class UserBriefHandler implements ResultListener {
        }

        abstract static class UserPhotoHandler implements ResultListener {
        }
    }

    /**
     * Adapter over messages. Each row holds a left and a right set of views and shows one set:
     * rows sent by this user use the left views with selfAvatar, peer rows the right views with
     * peerAvatar. It also listens for clicks on the peer avatar and on the profile popup's
     * buttons.
     */
    class ChatAdapter extends BaseAdapter implements View.OnClickListener {
        private Context context;
        final PrivateChatActivity activity = PrivateChatActivity.this;
        /**
         * Attributes of the last parsed media element; getView overwrites them for each row before
         * reading them.
         */
        private String type = "", kind = "", action = "";
        private LayoutInflater inflater;
        private Drawable maleIcon, vipIcon;
        private RoundedImageView avatarView;
        private TextView nicknameView, gemView, photoView, reportView, blockView, giveGemView;
        private Document doc;
        private Element rootElement;
        private ChatItemListener itemListener;
        /**
         * Profile popup, built on the first peer-avatar tap and reused afterwards.
         */
        PopupWindow popupWindow;
        private Map<String, Object> lastMessage = new HashMap<String, Object>();
        private ViewGroup.LayoutParams imageParams;
        /**
         * Path of the clip last played and its row; playVoice compares against them to pause,
         * restart or switch clips. -1 means no clip has been chosen.
         */
        private String playingPath = "";
        private int selectedIndex = -1, screenHalfWidth;

        /**
         * Looks up each row's views once; getView keeps it in the view's tag and reuses it when a
         * recycled view comes back.
         */
        protected class ViewHolder {
            private View rightUnread, leftUnread;
            private ImageView leftAvatar, leftImage, rightAvatar, rightImage;
            private ImageView timeAvatar, commandIcon;
            private ImageView rightIcon, leftIcon, rightAudioIcon, leftAudioIcon;
            private TextView cardTitle;
            private TextView commandButton, cardDesc, cardContent, timeView;
            private TextView rightText, leftText, rightAudioDuration, leftAudioDuration;
            private TextView rightBody, leftBody;
            private RelativeLayout leftContent;
            private RelativeLayout rightTextLayout, leftTextLayout, rightAudioLayout, leftAudioLayout;
            private RelativeLayout rightCardLayout, leftCardLayout;

            public ViewHolder(View view) {
                timeView = (TextView) view.findViewById(R.id.tv_chat_time);
                leftCardLayout = (RelativeLayout) view.findViewById(R.id.layout_chat_content_left2);
                leftIcon = (ImageView) view.findViewById(R.id.iv_chat_media_left2);
                leftBody = (TextView) view.findViewById(R.id.tv_chat_body_left2);
                rightCardLayout = (RelativeLayout) view.findViewById(R.id.layout_chat_content_right2);
                rightIcon = (ImageView) view.findViewById(R.id.iv_chat_media_right2);
                rightBody = (TextView) view.findViewById(R.id.tv_chat_body_right2);
                leftContent = (RelativeLayout) view.findViewById(R.id.tv_chat_body_left2_content);
                timeAvatar = (ImageView) view.findViewById(R.id.iv_chat_avatar_time);
                cardTitle = (TextView) view.findViewById(R.id.iv_chat_avatar_card);
                cardDesc = (TextView) view.findViewById(R.id.tv_chat_nickname);
                cardContent = (TextView) view.findViewById(R.id.tv_chat_card_content);
                leftTextLayout = (RelativeLayout) view.findViewById(R.id.layout_chat_content_left);
                leftAvatar = (ImageView) view.findViewById(R.id.iv_chat_avatar_left);
                leftText = (TextView) view.findViewById(R.id.tv_chat_body_left);
                leftImage = (ImageView) view.findViewById(R.id.iv_chat_media_left);
                rightTextLayout = (RelativeLayout) view.findViewById(R.id.layout_chat_content_right);
                rightAvatar = (ImageView) view.findViewById(R.id.iv_chat_avatar_right);
                rightText = (TextView) view.findViewById(R.id.tv_chat_body_right);
                rightImage = (ImageView) view.findViewById(R.id.iv_chat_media_right);
                view.findViewById(R.id.view_chat_space);
                commandButton = (TextView) view.findViewById(R.id.btn_confirm_chat_command);
                leftAudioLayout = (RelativeLayout) view.findViewById(R.id.layout_chat_audio_left);
                leftAudioDuration = (TextView) view.findViewById(R.id.tv_chat_audio_left_duration);
                leftAudioIcon = (ImageView) view.findViewById(R.id.iv_chat_audio_left_icon);
                leftUnread = view.findViewById(R.id.view_chat_audio_left_unread);
                rightAudioLayout = (RelativeLayout) view.findViewById(R.id.layout_chat_audio_right);
                rightAudioDuration = (TextView) view.findViewById(R.id.tv_chat_audio_right_duration);
                rightAudioIcon = (ImageView) view.findViewById(R.id.iv_chat_audio_right_icon);
                rightUnread = view.findViewById(R.id.view_chat_audio_right_unread);
                commandIcon = (ImageView) view.findViewById(R.id.iv_chat_command_icon);
            }
        }

        /**
         * Handles the peer avatar and the buttons inside the profile popup.
         */
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.iv_chat_avatar_right: {
                    // Tapping the peer avatar when the peer is this same user shows a notice
                    // instead of the popup.
                    if (!AppUtils.isBlank(peerUid)) {
                        if (peerUid.equals(AppConfig2.userId)) {
                            CommonUtils.showSneaker(PrivateChatActivity.this, getString(R.string.user_self_block), R.color.alert);
                            return;
                        }
                        CommonUtils.hideKeyboard(context, inputEdit);
                        if (popupWindow == null) {
                            View menuLayout = getLayoutInflater().inflate(R.layout.dialog_user_info, null, false);
                            popupWindow = new PopupWindow(menuLayout);
                            popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
                            popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
                            popupWindow.setFocusable(true);
                            popupWindow.setOutsideTouchable(true);
                            popupWindow.setOnDismissListener(new PrivateChatDismissListener(this));
                            avatarView = (RoundedImageView) menuLayout.findViewById(R.id.iv_chat_peer_avatar);
                            nicknameView = (TextView) menuLayout.findViewById(R.id.tv_chat_peer_nickname);
                            gemView = (TextView) menuLayout.findViewById(R.id.tv_chat_peer_gem);
                            photoView = (TextView) menuLayout.findViewById(R.id.tv_chat_peer_photo_album);
                            reportView = (TextView) menuLayout.findViewById(R.id.btn_chat_report_peer);
                            blockView = (TextView) menuLayout.findViewById(R.id.btn_chat_block_peer);
                            giveGemView = (TextView) menuLayout.findViewById(R.id.btn_give_gem2);
                            giveGemView.getPaint().setFakeBoldText(true);
                            blockView.getPaint().setFakeBoldText(true);
                            reportView.getPaint().setFakeBoldText(true);
                            nicknameView.getPaint().setFakeBoldText(true);
                            photoView.getPaint().setFakeBoldText(true);
                            photoView.setOnClickListener(this);
                            blockView.setOnClickListener(this);
                            giveGemView.setOnClickListener(this);
                            reportView.setOnClickListener(this);
                        }
                        // The popup opens at the bottom and dims the window to 0.8;
                        // PrivateChatDismissListener handles its dismissal.
                        if (popupWindow != null && !popupWindow.isShowing()) {
                            popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
                            CommonUtils.setWindowAlpha(0.8f, PrivateChatActivity.this.getWindow());
                        }
                        // Each tap reloads the peer's brief profile to fill the popup: avatar,
                        // nickname with a gender icon on the right and a VIP icon on the left when
                        // is_vip is above zero, gem count and photo count.
                        FormBody.Builder formBuilder = new FormBody.Builder();
                        formBuilder.add("user_id", AppConfig2.userId);
                        formBuilder.add("access_token", AppConfig2.accessToken);
                        formBuilder.add("uid", peerUid);
                        requestForm = formBuilder.build();
                        request = RequestFactory.postRequest(new Request.Builder(), requestForm, "user_brief");
                        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                        RequestCallback callback = new RequestCallback<>(new ProfileLoader.UserBriefHandler() {
                            @Override
                            public void onReqSuccess(Object result) {
                                String jsonString = (String) result;
                                if (!AppUtils.isBlank(jsonString)) {
                                    JSONResult jsonResult = (JSONResult) RequestFactory.fromJson(jsonString,
                                            new UserBriefType(this).getType());
                                    if (jsonResult != null && jsonResult.code == 0 && jsonResult.data != null) {
                                        UserBrief brief = (UserBrief) jsonResult.data;
                                        if (!AppUtils.isBlank(brief.avatar)) {
                                            ImageLoader.getInstance().displayImage(brief.avatar, avatarView);
                                        }
                                        if (!AppUtils.isBlank(brief.nickname)) {
                                            nicknameView.setText(brief.nickname);
                                            nicknameView.setCompoundDrawablePadding(4);
                                            maleIcon = null;
                                            vipIcon = null;
                                            // Any gender other than M gets the female icon; both
                                            // icons are 14 dp square and the VIP icon 24 dp.
                                            if (brief.gender.equals("M")) {
                                                maleIcon = PrivateChatActivity.this.getResources().getDrawable(R.drawable.user_male);
                                            } else {
                                                maleIcon = PrivateChatActivity.this.getResources().getDrawable(R.drawable.user_female);
                                            }
                                            maleIcon.setBounds(0, 0, AppUtils.dpToPx(context, 14f), AppUtils.dpToPx(context, 14f));
                                            if (brief.is_vip != null && Integer.parseInt(brief.is_vip) > 0) {
                                                vipIcon = PrivateChatActivity.this.getResources().getDrawable(R.drawable.chat_vip_icon);
                                                vipIcon.setBounds(0, 0, AppUtils.dpToPx(context, 24f), AppUtils.dpToPx(context, 24f));
                                            }
                                            nicknameView.setCompoundDrawables(vipIcon, null, maleIcon, null);
                                        }
                                        gemView.setText(String.format(getString(R.string.gem_num2), brief.gem_num));
                                        SpannableBuilder photoSpannable = new SpannableBuilder();
                                        photoSpannable.appendSpan(getString(R.string.photo_album),
                                                new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gem_blue2)));
                                        // The photo count is appended only when it is above zero.
                                        if (!AppUtils.isBlank(brief.photo_num) && Integer.parseInt(brief.photo_num) > 0) {
                                            photoSpannable.appendSpan(RequestFactory.appendTwo(RequestFactory.newBuilder("    ·    "), brief.photo_num, "张相片"),
                                                    new ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_help)));
                                        }
                                        photoView.setText(photoSpannable);
                                    }
                                }
                            }

                            @Override
                            public void onReqFailed(Object result) {
                                String e = (String) result;
                            }
                        });
                        call.enqueue(callback);
                    }
                    break;
                }
                // Loads all of the peer's photos and opens the viewer at the first one; the popup
                // closes on every reply, success or failure.
                case R.id.tv_chat_peer_photo_album: {
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    formBuilder.add("user_id", AppConfig2.userId);
                    formBuilder.add("access_token", AppConfig2.accessToken);
                    formBuilder.add("all", "1");
                    formBuilder.add("uid", peerUid);
                    requestForm = formBuilder.build();
                    request = RequestFactory.postRequest(new Request.Builder(), requestForm, "user_photo_list");
                    Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                    RequestCallback callback = new RequestCallback<>(new ProfileLoader.UserPhotoHandler() {
                        @Override
                        public void onReqSuccess(Object result) {
                            String jsonString = (String) result;
                            if (!AppUtils.isBlank(jsonString)) {
                                try {
                                    Type type = new UserPhotoListType(this).getType();
                                    Gson gson = new Gson();
                                    JSONResult jsonResult = gson.fromJson(jsonString, type);
                                    if (jsonResult != null && jsonResult.code == 0 && jsonResult.data != null) {
                                        Intent photoIntent = new Intent(context, OriginalPhotoActivity.class);
                                        photoIntent.putExtra("type", 3);
                                        photoIntent.putParcelableArrayListExtra("content",
                                                (ArrayList<? extends Parcelable>) jsonResult.data);
                                        photoIntent.putExtra("position", 0);
                                        startActivity(photoIntent);
                                    }
                                } catch (JsonParseException e) {
                                    e.printStackTrace();
                                }
                            }
                            CommonUtils.dismissPopup(popupWindow);
                        }

                        @Override
                        public void onReqFailed(Object result) {
                            String e = (String) result;
                            CommonUtils.dismissPopup(popupWindow);
                        }
                    });
                    call.enqueue(callback);
                    break;
                }
                // Block and report only close the popup here.
                case R.id.btn_chat_block_peer:
                case R.id.btn_chat_report_peer:
                    CommonUtils.dismissPopup(popupWindow);
                    break;
                // Opens the gem payment screen with the same extras as menu item 0, and only while
                // the chat is not blocked.
                case R.id.btn_give_gem2:
                    if (blocked == false) {
                        Intent payIntent = new Intent(PrivateChatActivity.this, PayActivity.class);
                        payIntent.putExtra("pay_type", "give_gem");
                        payIntent.putExtra("pay_step", 7);
                        payIntent.putExtra("pay_action", "give_gem");
                        payIntent.putExtra("uid", peerUid);
                        payIntent.putExtra("flag", 1);
                        startActivity(payIntent);
                        CommonUtils.dismissPopup(popupWindow);
                    } else {
                        CommonUtils.showSneaker(PrivateChatActivity.this, "重新开启对话才可赠送宝石！", R.color.alert);
                    }
                    break;
            }
        }

        public ChatAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
            // Half the screen width is the cap on audio bubble width.
            screenHalfWidth = WytApplication.screenWidth / 2;
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return messages == null ? 0 : messages.size();
        }

        @Override
        public Object getItem(int position) {
            // No row object is exposed; getView reads messages directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listitem_chat, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            messageMap = messages.get(position);
            // The first row always shows its time.
            if (position == 0) {
                holder.timeView.setVisibility(View.VISIBLE);
                if (messageMap.get("thread") != null) {
                    messageMap.get("thread").toString();
                }
                holder.timeView.setText(AppUtils.formatEpochString(messageMap.get("timeline").toString()));
            } else if (position > 0) {
                lastMessage = messages.get(position - 1);
                // && binds tighter than ||, so the header hides when both threads are set and
                // equal, or when both times format to the same string; two rows in different
                // threads with equal formatted times still share one header.
                if (lastMessage.get("thread") != null && messageMap.get("thread") != null &&
                        lastMessage.get("thread").equals(messageMap.get("thread")) ||
                        AppUtils.formatEpochString(lastMessage.get("timeline").toString()).equals(
                                AppUtils.formatEpochString(messageMap.get("timeline").toString()))) {
                    holder.timeView.setVisibility(View.GONE);
                } else {
                    holder.timeView.setVisibility(View.VISIBLE);
                    if (messageMap.get("thread") != null) {
                        messageMap.get("thread").toString();
                    }
                    holder.timeView.setText(AppUtils.formatEpochString(messageMap.get("timeline").toString()));
                }
            }
            holder.commandButton.setVisibility(View.GONE);
            holder.commandButton.setOnClickListener(null);
            String body = "";
            // Rows sent by this user draw into the left views; their audio icon is tagged right so
            // playVoice resets it to the right3 idle image.
            if (messageMap.get("from_uid").equals(AppConfig2.userId)) {
                holder.leftAudioIcon.setTag("right");
                viewList.set(position, holder.leftAudioIcon);
                holder.rightTextLayout.setVisibility(View.GONE);
                holder.rightCardLayout.setVisibility(View.GONE);
                // The avatar tag caches the URL, so a recycled row does not load the same image
                // again.
                if (!AppUtils.isBlank(selfAvatar)
                        && (holder.leftAvatar.getTag() == null || !holder.leftAvatar.getTag().equals(selfAvatar))) {
                    ImageLoader.getInstance().displayImage(selfAvatar, holder.leftAvatar);
                    holder.leftAvatar.setTag(selfAvatar);
                }
                if (messageMap.get("media") != null && !AppUtils.isBlank(messageMap.get("media").toString())) {
                    holder.leftText.setVisibility(View.GONE);
                    holder.leftIcon.setImageResource(R.drawable.chat_right_icon);
                    doc = CommonUtils.parseXmlDocument(messageMap.get("media").toString());
                    rootElement = doc.getDocumentElement();
                    type = rootElement.getAttribute("type");
                    kind = rootElement.getAttribute("kind");
                    action = rootElement.getAttribute("action");
                    // Card rows: the shared card views show title, desc or content and an optional
                    // thumb; the id element that matches kind (courseid, cardid or albumid)
                    // becomes the click target.
                    if (type.equals("referer")) {
                        holder.leftTextLayout.setVisibility(View.GONE);
                        holder.leftCardLayout.setVisibility(View.VISIBLE);
                        holder.leftContent.setVisibility(View.VISIBLE);
                        holder.leftImage.setVisibility(View.GONE);
                        holder.leftAudioLayout.setVisibility(View.GONE);
                        holder.leftUnread.setVisibility(View.GONE);
                        holder.leftIcon.setImageResource(R.drawable.chat_right_icon2);
                        holder.leftBody.setText(messageMap.get("body").toString());
                        holder.cardTitle.setText(rootElement.getElementsByTagName("title").item(0).getTextContent());
                        holder.cardTitle.getPaint().setFakeBoldText(true);
                        if (kind.equals("album")) {
                            holder.commandIcon.setVisibility(View.GONE);
                            holder.cardContent.setText(rootElement.getElementsByTagName("desc").item(0).getTextContent());
                            String coverUrl = rootElement.getElementsByTagName("thumb").item(0).getTextContent();
                            if (!AppUtils.isBlank(coverUrl)) {
                                if (holder.timeAvatar.getTag() == null || !coverUrl.equals(holder.timeAvatar.getTag())) {
                                    holder.timeAvatar.setVisibility(View.VISIBLE);
                                    ImageLoader.getInstance().displayImage(coverUrl, holder.timeAvatar);
                                    holder.timeAvatar.setTag(coverUrl);
                                }
                            } else {
                                holder.timeAvatar.setVisibility(View.GONE);
                            }
                            if (!AppUtils.isBlank(coverUrl)) {
                                holder.timeAvatar.setVisibility(View.VISIBLE);
                                ImageLoader.getInstance().displayImage(rootElement.getElementsByTagName("thumb").item(0).getTextContent(), holder.timeAvatar);
                            } else {
                                holder.timeAvatar.setVisibility(View.GONE);
                            }
                        } else {
                            holder.timeAvatar.setVisibility(View.GONE);
                            if (rootElement.getElementsByTagName("desc").item(0) != null) {
                                holder.cardDesc.setText(rootElement.getElementsByTagName("desc").item(0).getTextContent());
                            }
                            if (rootElement.getElementsByTagName("content").item(0) != null) {
                                holder.cardContent.setText(rootElement.getElementsByTagName("content").item(0).getTextContent());
                            }
                            if (kind.equals("card")) {
                                holder.commandIcon.setVisibility(View.VISIBLE);
                            } else {
                                holder.commandIcon.setVisibility(View.GONE);
                            }
                        }
                        // Album and card titles use the blue colour and hide desc; sentence cards
                        // use the main colour and show it.
                        if (!kind.equals("album") && !kind.equals("card")) {
                            holder.cardTitle.setTextColor(ContextCompat.getColor(context, R.color.main));
                            holder.cardDesc.setVisibility(View.VISIBLE);
                        } else {
                            holder.cardTitle.setTextColor(ContextCompat.getColor(context, R.color.gem_blue2));
                            holder.cardDesc.setText("");
                            holder.cardDesc.setVisibility(View.GONE);
                        }
                        if (kind.equals("sentence")) {
                            body = rootElement.getElementsByTagName("courseid").item(0).getTextContent();
                        } else if (kind.equals("card")) {
                            body = rootElement.getElementsByTagName("cardid").item(0).getTextContent();
                        } else if (kind.equals("album")) {
                            body = rootElement.getElementsByTagName("albumid").item(0).getTextContent();
                        }
                        itemListener = new ChatItemListener(body, 1, kind);
                        holder.leftContent.setOnClickListener(itemListener);
                    } else if (type.equals("image")) {
                        holder.leftTextLayout.setVisibility(View.VISIBLE);
                        holder.leftCardLayout.setVisibility(View.GONE);
                        holder.leftContent.setVisibility(View.GONE);
                        holder.leftImage.setVisibility(View.VISIBLE);
                        holder.leftAudioLayout.setVisibility(View.GONE);
                        holder.leftUnread.setVisibility(View.GONE);
                        imageParams = holder.leftImage.getLayoutParams();
                        // Image width is a third of the screen less 50 dp, and height is scale
                        // times width, or square without a scale. At 1080 px and density 3: (1080
                        // - 150) / 3 = 310 px wide, and scale 1.5 gives 465 px high.
                        imageParams.width = (WytApplication.screenWidth - AppUtils.dpToPx(context, 50f)) / 3;
                        if (rootElement.getAttribute("scale") != null && !AppUtils.isBlank(rootElement.getAttribute("scale"))
                                && !rootElement.getAttribute("scale").equals("null")) {
                            imageParams.height = (int) (Double.parseDouble(rootElement.getAttribute("scale")) * imageParams.width);
                        } else {
                            imageParams.height = imageParams.width * 1;
                        }
                        holder.leftImage.setLayoutParams(imageParams);
                        String mediaUrl = rootElement.getAttribute("thumb");
                        String jpgUrl = rootElement.getAttribute("url");
                        // The thumbnail is preferred; when it is blank or the text null, the full
                        // URL is shown, and the tag again avoids reloading.
                        if (!AppUtils.isBlank(mediaUrl) && !mediaUrl.equals("null")) {
                            if (holder.leftImage.getTag() == null || !holder.leftImage.getTag().equals(mediaUrl)) {
                                ImageLoader.getInstance().displayImage(mediaUrl, holder.leftImage);
                                holder.leftImage.setTag(mediaUrl);
                            }
                        } else if (holder.leftImage.getTag() == null || !holder.leftImage.getTag().equals(jpgUrl)) {
                            ImageLoader.getInstance().displayImage(jpgUrl, holder.leftImage);
                            holder.leftImage.setTag(jpgUrl);
                        }
                        itemListener = new ChatItemListener(jpgUrl, 0, "");
                        holder.leftImage.setOnClickListener(itemListener);
                    } else if (type.equals("audio")) {
                        holder.leftTextLayout.setVisibility(View.VISIBLE);
                        holder.leftCardLayout.setVisibility(View.GONE);
                        holder.leftContent.setVisibility(View.GONE);
                        holder.leftImage.setVisibility(View.GONE);
                        holder.leftAudioLayout.setVisibility(View.VISIBLE);
                        // viewed equal to 1 hides the unread dot; any other value, or none, shows
                        // it.
                        if (messageMap.get("viewed") != null && messageMap.get("viewed").toString().equals("1")) {
                            holder.leftUnread.setVisibility(View.GONE);
                        } else {
                            holder.leftUnread.setVisibility(View.VISIBLE);
                        }
                        RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) holder.leftAudioLayout.getLayoutParams();
                        int minWidth = AppUtils.dpToPx(context, 60.0f);
                        // Width is duration times 10 dp plus 60 dp, capped at half the screen:
                        // duration 5 gives 110 dp, 330 px at density 3, while 20 gives 260 dp, 780
                        // px, cut to 540 px on a 1080 px screen.
                        rlParams.width = AppUtils.dpToPx(context, (float) (Integer.parseInt(rootElement.getAttribute("duration")) * 10)) + minWidth;
                        if (rlParams.width > screenHalfWidth) {
                            rlParams.width = screenHalfWidth;
                        }
                        holder.leftAudioLayout.setLayoutParams(rlParams);
                        holder.leftAudioDuration.setText(rootElement.getAttribute("duration") + "''");
                        holder.leftAudioIcon.setImageResource(R.drawable.chat_audio_right3);
                        // The listener carries the URL, the whole media XML (the key used to mark
                        // it viewed), the row position, the icon and the unread dot.
                        itemListener = new ChatItemListener(rootElement.getAttribute("url"),
                                messageMap.get("media").toString(), position, holder.leftAudioIcon, holder.leftUnread);
                        holder.leftAudioLayout.setOnClickListener(itemListener);
                    } else if (type.equals("command")) {
                        holder.leftCardLayout.setVisibility(View.VISIBLE);
                        holder.leftContent.setVisibility(View.GONE);
                        holder.leftImage.setVisibility(View.GONE);
                        holder.leftAudioLayout.setVisibility(View.GONE);
                        holder.leftUnread.setVisibility(View.GONE);
                        holder.commandButton.setVisibility(View.VISIBLE);
                        holder.leftTextLayout.setVisibility(View.GONE);
                        // selfSenderFlag 1 tells the button handler this command was sent by this
                        // user.
                        itemListener = new ChatItemListener(action, holder.commandButton, 1);
                        holder.commandButton.setOnClickListener(itemListener);
                        if (!AppUtils.isBlank(action)) {
                            // close and report offer reopening, open shows no button, request
                            // offers asking again.
                            if (action.equals("close")) {
                                holder.leftBody.setText(R.string.close_chat);
                                holder.commandButton.setText(R.string.claim_open_chat);
                                holder.leftIcon.setImageResource(R.drawable.chat_left_icon);
                            } else if (action.equals("open")) {
                                holder.leftBody.setText(R.string.open_chat);
                                holder.commandButton.setVisibility(View.GONE);
                            } else if (action.equals("request")) {
                                holder.leftBody.setText(R.string.apply_open_chat3);
                                holder.commandButton.setText(R.string.apply_open_chat);
                                holder.commandButton.setVisibility(View.VISIBLE);
                            } else if (action.equals("report")) {
                                holder.leftBody.setText(R.string.report_user);
                                holder.commandButton.setText(R.string.claim_open_chat);
                                holder.leftIcon.setImageResource(R.drawable.chat_left_icon);
                            }
                        }
                        // The state column decides last: only state above 0 shows the button,
                        // whatever the action set; sending a later command clears older states.
                        if (messageMap.get("state") != null
                                && Integer.parseInt(messageMap.get("state").toString()) > 0) {
                            holder.commandButton.setVisibility(View.VISIBLE);
                        } else {
                            holder.commandButton.setVisibility(View.GONE);
                        }
                    } else if (type.equals("gem")) {
                        holder.leftCardLayout.setVisibility(View.VISIBLE);
                        holder.leftContent.setVisibility(View.GONE);
                        holder.leftImage.setVisibility(View.GONE);
                        holder.leftAudioLayout.setVisibility(View.GONE);
                        holder.leftUnread.setVisibility(View.GONE);
                        holder.commandButton.setVisibility(View.GONE);
                        holder.leftTextLayout.setVisibility(View.GONE);
                        holder.leftIcon.setImageResource(R.drawable.chat_right_icon);
                        // Gem rows show the number attribute inside the sent-gems text.
                        holder.leftBody.setText("送出了" + rootElement.getAttribute("number") + "颗宝石");
                    } else {
                        // Unknown media types show the text layout with its text view still hidden
                        // from above.
                        holder.leftTextLayout.setVisibility(View.VISIBLE);
                        holder.leftImage.setVisibility(View.GONE);
                        holder.leftCardLayout.setVisibility(View.GONE);
                        holder.leftContent.setVisibility(View.GONE);
                        holder.leftAudioLayout.setVisibility(View.GONE);
                        holder.leftUnread.setVisibility(View.GONE);
                    }
                } else {
                    // Plain text rows: tapping the text opens the copy popup.
                    holder.leftTextLayout.setVisibility(View.VISIBLE);
                    holder.leftText.setVisibility(View.VISIBLE);
                    holder.leftImage.setVisibility(View.GONE);
                    holder.leftCardLayout.setVisibility(View.GONE);
                    holder.leftContent.setVisibility(View.GONE);
                    holder.leftAudioLayout.setVisibility(View.GONE);
                    holder.leftUnread.setVisibility(View.GONE);
                    holder.leftText.setText(messageMap.get("body").toString());
                    itemListener = new ChatItemListener(holder.leftText.getText().toString());
                    holder.leftText.setOnClickListener(itemListener);
                }
            } else {
                // Peer rows draw into the right views and tag their audio icon left; tapping the
                // peer's avatar opens the profile popup.
                holder.rightAudioIcon.setTag("left");
                viewList.set(position, holder.rightAudioIcon);
                holder.leftTextLayout.setVisibility(View.GONE);
                holder.leftCardLayout.setVisibility(View.GONE);
                holder.rightTextLayout.setVisibility(View.VISIBLE);
                holder.rightIcon.setImageResource(R.drawable.chat_left_icon3);
                holder.rightAvatar.setOnClickListener(this);
                if (!AppUtils.isBlank(peerAvatar)
                        && (holder.rightAvatar.getTag() == null || !holder.rightAvatar.getTag().equals(peerAvatar))) {
                    ImageLoader.getInstance().displayImage(peerAvatar, holder.rightAvatar);
                    holder.rightAvatar.setTag(peerAvatar);
                }
                if (messageMap.get("media") != null && !AppUtils.isBlank(messageMap.get("media").toString())) {
                    holder.rightText.setVisibility(View.GONE);
                    doc = CommonUtils.parseXmlDocument(messageMap.get("media").toString());
                    rootElement = doc.getDocumentElement();
                    type = rootElement.getAttribute("type");
                    kind = rootElement.getAttribute("kind");
                    action = rootElement.getAttribute("action");
                    if (type.equals("referer")) {
                        holder.rightCardLayout.setVisibility(View.VISIBLE);
                        // Card content for peer rows also goes through leftContent, the one
                        // content view both sides share.
                        holder.leftContent.setVisibility(View.VISIBLE);
                        holder.rightTextLayout.setVisibility(View.GONE);
                        holder.rightImage.setVisibility(View.GONE);
                        holder.rightAudioLayout.setVisibility(View.GONE);
                        holder.rightUnread.setVisibility(View.GONE);
                        holder.rightBody.setText(messageMap.get("body").toString());
                        holder.cardTitle.setText(rootElement.getElementsByTagName("title").item(0).getTextContent());
                        holder.cardTitle.getPaint().setFakeBoldText(true);
                        if (kind.equals("album")) {
                            holder.cardContent.setText(rootElement.getElementsByTagName("desc").item(0).getTextContent());
                            if (!AppUtils.isBlank(rootElement.getElementsByTagName("thumb").item(0).getTextContent())) {
                                holder.timeAvatar.setVisibility(View.VISIBLE);
                                ImageLoader.getInstance().displayImage(rootElement.getElementsByTagName("thumb").item(0).getTextContent(), holder.timeAvatar);
                            } else {
                                holder.timeAvatar.setVisibility(View.GONE);
                            }
                        } else {
                            holder.cardDesc.setVisibility(View.VISIBLE);
                            holder.timeAvatar.setVisibility(View.GONE);
                            if (rootElement.getElementsByTagName("desc").item(0) != null) {
                                holder.cardDesc.setText(rootElement.getElementsByTagName("desc").item(0).getTextContent());
                            }
                            if (rootElement.getElementsByTagName("content").item(0) != null) {
                                holder.cardContent.setText(rootElement.getElementsByTagName("content").item(0).getTextContent());
                            }
                        }
                        if (!kind.equals("album") && !kind.equals("card")) {
                            holder.cardTitle.setTextColor(ContextCompat.getColor(context, R.color.main));
                            holder.cardDesc.setVisibility(View.VISIBLE);
                        } else {
                            holder.cardTitle.setTextColor(ContextCompat.getColor(context, R.color.gem_blue2));
                            holder.cardDesc.setText("");
                            holder.cardDesc.setVisibility(View.GONE);
                        }
                        if (kind.equals("sentence")) {
                            body = rootElement.getElementsByTagName("courseid").item(0).getTextContent();
                        } else if (kind.equals("card")) {
                            body = rootElement.getElementsByTagName("cardid").item(0).getTextContent();
                        } else if (kind.equals("album")) {
                            body = rootElement.getElementsByTagName("albumid").item(0).getTextContent();
                        }
                        itemListener = new ChatItemListener(body, 1, kind);
                        holder.leftContent.setOnClickListener(itemListener);
                    } else if (type.equals("image")) {
                        holder.rightTextLayout.setVisibility(View.VISIBLE);
                        holder.rightCardLayout.setVisibility(View.GONE);
                        holder.leftContent.setVisibility(View.GONE);
                        holder.rightImage.setVisibility(View.VISIBLE);
                        holder.rightAudioLayout.setVisibility(View.GONE);
                        holder.rightUnread.setVisibility(View.GONE);
                        imageParams = holder.rightImage.getLayoutParams();
                        imageParams.width = (WytApplication.screenWidth - AppUtils.dpToPx(context, 50f)) / 3;
                        if (rootElement.getAttribute("scale") != null && !AppUtils.isBlank(rootElement.getAttribute("scale"))
                                && !rootElement.getAttribute("scale").equals("null")) {
                            imageParams.height = (int) (Double.parseDouble(rootElement.getAttribute("scale")) * imageParams.width);
                        } else {
                            imageParams.height = imageParams.width * 1;
                        }
                        holder.rightImage.setLayoutParams(imageParams);
                        String mediaUrl = rootElement.getAttribute("thumb");
                        String jpgUrl = rootElement.getAttribute("url");
                        if (!AppUtils.isBlank(mediaUrl) && !mediaUrl.equals("null")) {
                            if (holder.rightImage.getTag() == null || !holder.rightImage.getTag().equals(mediaUrl)) {
                                ImageLoader.getInstance().displayImage(mediaUrl, holder.rightImage);
                                holder.rightImage.setTag(mediaUrl);
                            }
                        } else if (holder.rightImage.getTag() == null || !holder.rightImage.getTag().equals(jpgUrl)) {
                            ImageLoader.getInstance().displayImage(jpgUrl, holder.rightImage);
                            holder.rightImage.setTag(jpgUrl);
                        }
                        // The image listener keeps the full URL, not the thumbnail, for the photo
                        // viewer.
                        itemListener = new ChatItemListener(rootElement.getAttribute("url"), 0, "");
                        holder.rightImage.setOnClickListener(itemListener);
                    } else if (type.equals("audio")) {
                        holder.rightTextLayout.setVisibility(View.VISIBLE);
                        holder.rightCardLayout.setVisibility(View.GONE);
                        holder.leftContent.setVisibility(View.GONE);
                        holder.rightImage.setVisibility(View.GONE);
                        holder.rightAudioLayout.setVisibility(View.VISIBLE);
                        if (messageMap.get("viewed") != null && messageMap.get("viewed").toString().equals("1")) {
                            holder.rightUnread.setVisibility(View.GONE);
                        } else {
                            holder.rightUnread.setVisibility(View.VISIBLE);
                        }
                        RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) holder.rightAudioLayout.getLayoutParams();
                        int minWidth = AppUtils.dpToPx(context, 60.0f);
                        rlParams.width = AppUtils.dpToPx(context, (float) (Integer.parseInt(rootElement.getAttribute("duration")) * 10)) + minWidth;
                        if (rlParams.width > screenHalfWidth) {
                            rlParams.width = screenHalfWidth;
                        }
                        holder.rightAudioLayout.setLayoutParams(rlParams);
                        holder.rightAudioDuration.setText(rootElement.getAttribute("duration") + "''");
                        holder.rightAudioIcon.setImageResource(R.drawable.chat_audio_left3);
                        itemListener = new ChatItemListener(rootElement.getAttribute("url"),
                                messageMap.get("media").toString(), position, holder.rightAudioIcon, holder.rightUnread);
                        holder.rightAudioLayout.setOnClickListener(itemListener);
                    } else if (type.equals("command")) {
                        holder.rightCardLayout.setVisibility(View.VISIBLE);
                        holder.leftContent.setVisibility(View.GONE);
                        holder.rightImage.setVisibility(View.GONE);
                        holder.rightAudioLayout.setVisibility(View.GONE);
                        holder.rightUnread.setVisibility(View.GONE);
                        holder.commandButton.setVisibility(View.VISIBLE);
                        holder.rightTextLayout.setVisibility(View.GONE);
                        // selfSenderFlag 0: the peer sent this command, so the button answers it.
                        itemListener = new ChatItemListener(action, holder.commandButton, 0);
                        holder.commandButton.setOnClickListener(itemListener);
                        if (!AppUtils.isBlank(action)) {
                            // close and report offer asking to reopen; request offers confirming,
                            // which reopens.
                            if (action.equals("close")) {
                                holder.rightBody.setText(R.string.close_chat);
                                holder.commandButton.setText(R.string.apply_open_chat);
                                holder.rightIcon.setImageResource(R.drawable.chat_left_icon4);
                            } else if (action.equals("open")) {
                                holder.rightBody.setText(R.string.open_chat);
                                holder.commandButton.setVisibility(View.GONE);
                                holder.rightIcon.setImageResource(R.drawable.chat_left_icon2);
                            } else if (action.equals("request")) {
                                holder.rightBody.setText(R.string.apply_open_chat2);
                                holder.rightIcon.setImageResource(R.drawable.chat_left_icon2);
                                holder.commandButton.setText(R.string.confirm);
                            } else if (action.equals("report")) {
                                holder.rightBody.setText(R.string.close_chat);
                                holder.commandButton.setText(R.string.apply_open_chat);
                            }
                        }
                        if (messageMap.get("state") != null
                                && Integer.parseInt(messageMap.get("state").toString()) > 0) {
                            holder.commandButton.setVisibility(View.VISIBLE);
                        } else {
                            holder.commandButton.setVisibility(View.GONE);
                        }
                    } else if (type.equals("gem")) {
                        holder.rightCardLayout.setVisibility(View.VISIBLE);
                        holder.leftContent.setVisibility(View.GONE);
                        holder.rightImage.setVisibility(View.GONE);
                        holder.rightAudioLayout.setVisibility(View.GONE);
                        holder.rightUnread.setVisibility(View.GONE);
                        holder.commandButton.setVisibility(View.GONE);
                        holder.rightTextLayout.setVisibility(View.GONE);
                        holder.rightIcon.setImageResource(R.drawable.chat_left_icon2);
                        holder.rightBody.setText("收到了" + rootElement.getAttribute("number") + "颗宝石");
                    } else {
                        holder.rightTextLayout.setVisibility(View.VISIBLE);
                        holder.rightCardLayout.setVisibility(View.GONE);
                        holder.leftContent.setVisibility(View.GONE);
                        holder.rightImage.setVisibility(View.GONE);
                        holder.rightAudioLayout.setVisibility(View.GONE);
                        holder.rightUnread.setVisibility(View.GONE);
                    }
                } else {
                    holder.rightTextLayout.setVisibility(View.VISIBLE);
                    holder.rightCardLayout.setVisibility(View.GONE);
                    holder.leftContent.setVisibility(View.GONE);
                    holder.rightImage.setVisibility(View.GONE);
                    holder.rightText.setVisibility(View.VISIBLE);
                    holder.rightAudioLayout.setVisibility(View.GONE);
                    holder.rightUnread.setVisibility(View.GONE);
                    holder.rightText.setText(messageMap.get("body").toString());
                    itemListener = new ChatItemListener(holder.rightText.getText().toString());
                    holder.rightText.setOnClickListener(itemListener);
                }
            }
            return convertView;
        }

        /**
         * One click listener per bound view, made by one of four constructors: text to copy, photo
         * or card target, command answer, or audio clip. getView makes a new one on every bind.
         */
        class ChatItemListener implements View.OnClickListener {
            final ChatAdapter chatAdapter = ChatAdapter.this;

            /**
             * Named listener type for the course reply's Gson token.
             */
            abstract class CourseDetailsTask implements ResultListener {
            }
            /**
             * Per-listener state; only the fields set by the constructor that made it mean
             * anything for the clicked view.
             */
            private String localPath, photoUrl, mediaUrl, mediaXml, msgType = "",
                    commandState = "", copyText, courseId;
            private int position, stateFlag = 0, viewId;
            private ImageView iconView;
            private View playIconView;
            AnimationDrawable frameAnimation;
            PopupWindow menuPopup;
            private List<Map<String, Object>> courseRows = new ArrayList<>();
            private TextView copyButton, extraView;
            private View divider;
            private File localFile;

            /**
             * Plays audioPath through the shared player. The same path as last time pauses when
             * playing, otherwise restarts from the beginning with reset and prepareAsync. A new
             * path becomes playingPath, every other drawn audio icon goes idle and the new clip
             * starts; playback begins in onPrepared.
             */
            private void playVoice(String audioPath, int position) {
                // A voice download may finish after the screen has released its player.
                if (player == null) {
                    return;
                }
                if (!AppUtils.isBlank(playingPath) && playingPath.equals(audioPath)) {
                    if (player != null && player.isPlaying()) {
                        player.pause();
                        if (viewId == R.id.layout_chat_audio_left) {
                            iconView.setImageResource(R.drawable.chat_audio_right3);
                        } else {
                            iconView.setImageResource(R.drawable.chat_audio_left3);
                        }
                        return;
                    }
                    // The animated icon is set before preparing, and frameAnimation keeps its
                    // drawable so onCompletion can stop it.
                    if (viewId == R.id.layout_chat_audio_left) {
                        iconView.setImageResource(R.drawable.chat_audio_right2_anim);
                    } else {
                        iconView.setImageResource(R.drawable.chat_audio_left2_anim);
                    }
                    try {
                        player.reset();
                        player.setDataSource(playingPath);
                        player.setOnPreparedListener(new PLOnPreparedListener() {
                            @Override
                            public void onPrepared(int preparedTime) {
                                player.start();
                            }
                        });
                        player.prepareAsync();
                        frameAnimation = (AnimationDrawable) iconView.getDrawable();
                        iconView.post(new PlayerStartRunnable(this));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    playingPath = audioPath;
                    selectedIndex = position;
                    ImageView iv;
                    for (int i = 0; i < viewList.size(); i++) {
                        iv = viewList.get(i);
                        if (i != selectedIndex && iv != null) {
                            // The tag set in getView picks which idle image to restore.
                            if (iv.getTag().equals("right")) {
                                iv.setImageResource(R.drawable.chat_audio_right3);
                            } else {
                                iv.setImageResource(R.drawable.chat_audio_left3);
                            }
                        }
                    }
                    if (player != null && player.isPlaying()) {
                        player.pause();
                    }
                    if (viewId == R.id.layout_chat_audio_left) {
                        iconView.setImageResource(R.drawable.chat_audio_right2_anim);
                    } else {
                        iconView.setImageResource(R.drawable.chat_audio_left2_anim);
                    }
                    try {
                        player.reset();
                        player.setDataSource(playingPath);
                        player.setOnPreparedListener(new PLOnPreparedListener() {
                            @Override
                            public void onPrepared(int preparedTime) {
                                player.start();
                            }
                        });
                        player.prepareAsync();
                        frameAnimation = (AnimationDrawable) iconView.getDrawable();
                        iconView.post(new PlayerStartRunnable(this));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onClick(View view) {
                // viewId is kept for playVoice and onCompletion, which pick the icon set from it.
                viewId = view.getId();
                switch (viewId) {
                    // Copy button of the text popup: this listener built the popup, so copyText is
                    // that row's text.
                    case R.id.btn_alert_ok: {
                        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Label", copyText);
                        clipboardManager.setPrimaryClip(clip);
                        AppUtils.showToast(context, "已复制", Toast.LENGTH_SHORT);
                        CommonUtils.dismissPopup(menuPopup);
                        return;
                    }
                    // Turns the row's command into a reply. For this user's own commands
                    // (stateFlag above 0), close or report becomes open and request is sent again.
                    // For the peer's, close or report becomes request and request becomes open.
                    // Any other action does nothing.
                    case R.id.btn_confirm_chat_command: {
                        String command;
                        String newState = "request";
                        if (stateFlag > 0) {
                            if (commandState.equals("close") || commandState.equals("report")) {
                                command = getString(R.string.open_chat);
                                newState = "open";
                            } else if (commandState.equals("request")) {
                                command = getString(R.string.apply_open_chat3);
                            } else {
                                command = "";
                                newState = "";
                            }
                        } else {
                            if (commandState.equals("close")) {
                                command = getString(R.string.apply_open_chat3);
                            } else if (commandState.equals("request")) {
                                command = getString(R.string.open_chat);
                                newState = "open";
                            } else if (commandState.equals("report")) {
                                command = getString(R.string.apply_open_chat3);
                            } else {
                                command = "";
                                newState = "";
                            }
                        }
                        if (AppUtils.isBlank(newState)) {
                            return;
                        }
                        Long timeline = System.currentTimeMillis();
                        if (timeline <= lastThreadTime || timeline > lastThreadTime + 18000L) {
                            threadId = CommonUtils.generateThreadId();
                            lastThreadId = threadId;
                            lastThreadTime = timeline;
                        } else {
                            threadId = lastThreadId;
                        }
                        if (CommonUtils.isNetworkAvailable(PrivateChatActivity.this)) {
                            // Same clear, store and send steps as the reply menu's item 1, with
                            // state 1 on every command but open.
                            if (xmppConnection.isAuthenticated()) {
                                messageMap = new HashMap<String, Object>();
                                messageMap.put("state", 0);
                                messageStore.updatePairRow(messageMap, "from_uid", "to_uid", AppConfig2.userId, peerUid);
                                clearUnreadStates();
                                mediaXml = "<media xmlns='http://www.chatapp.example' type='command' action='"
                                        + newState + "'></media>";
                                messageMap = new HashMap<String, Object>();
                                messageMap.put("from_uid", AppConfig2.userId);
                                messageMap.put("to_uid", peerUid);
                                messageMap.put("thread", threadId);
                                messageMap.put("body", command);
                                messageMap.put("media", mediaXml);
                                messageMap.put("timeline", timeline);
                                if (!newState.equals("open")) {
                                    messageMap.put("state", 1);
                                }
                                messageStore.insertRow(messageMap);
                                messages.add(messageMap);
                                viewList.add(null);
                                msgExtension = new MsgExtension();
                                msgExtension.media = mediaXml;
                                xmppConnection.sendMessage(peerUid, command, threadId, msgExtension);
                                contactManager.editContact(PrivateChatActivity.this, peerUid, command,
                                        timeline, "send");
                                updateReplySetting();
                            }
                            // Only open touches the server block state here; request hides the
                            // input.
                            if (newState.equals("open")) {
                                blockUser(0);
                            } else {
                                bottomLayout.setVisibility(View.GONE);
                            }
                            inputEdit.setText("");
                            chatAdapter.notifyDataSetChanged();
                            return;
                        }
                        break;
                    }
                    // Card tap: a sentence fetches the course, an album opens AlbumActivity and a
                    // card opens VoiceCardDetailActivity, each with the id read from the media
                    // XML. Offline it breaks to the network notice.
                    case R.id.tv_chat_body_left2_content:
                        if (CommonUtils.isNetworkAvailable(context)) {
                            if (!AppUtils.isBlank(courseId)) {
                                if (msgType.equals("sentence")) {
                                    FormBody.Builder formBuilder = new FormBody.Builder();
                                    formBuilder.add("course_id", courseId);
                                    requestForm = formBuilder.build();
                                    request = RequestFactory.postRequest(new Request.Builder(), requestForm, "course");
                                    Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                                    RequestCallback callback = new RequestCallback<>(new CourseDetailsTask() {
                                        @Override
                                        public void onReqSuccess(Object result) {
                                            String jsonString = (String) result;
                                            if (!AppUtils.isBlank(jsonString)) {
                                                try {
                                                    Type type = new PrivateChatCourseDetailsTypeToken(this).getType();
                                                    Gson gson = new Gson();
                                                    JSONResult jsonResult = gson.fromJson(jsonString, type);
                                                    if (jsonResult != null && jsonResult.code == 0) {
                                                        // The local course table opens on first use; a
                                                        // stored vmode for the course replaces the fetched
                                                        // one before the detail screen opens.
                                                        if (courseStore == null) {
                                                            courseStore = new DatabaseHelper(context, AppConfig2.dbName, null, 1, AppConfig2.getTableSchema());
                                                            courseStore.createTables();
                                                        }
                                                        messageMap = new HashMap<String, Object>();
                                                        messageMap.put("course_id", courseId);
                                                        courseRows = courseStore.selectTwoFields(messageMap, "course_id", null);
                                                        if (courseRows != null && courseRows.size() > 0
                                                                && courseRows.get(0).get("vmode") != null) {
                                                            ((CourseDetails) jsonResult.data).vmode = Integer.parseInt(courseRows.get(0).get("vmode").toString());
                                                        }
                                                        Intent courseIntent = new Intent(context, CourseDetailActivity.class);
                                                        courseIntent.putExtra("course", (Parcelable) jsonResult.data);
                                                        startActivity(courseIntent);
                                                    }
                                                } catch (JsonParseException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }

                                        @Override
                                        public void onReqFailed(Object result) {
                                            String e = (String) result;
                                        }
                                    });
                                    call.enqueue(callback);
                                } else if (msgType.equals("album")) {
                                    intent = new Intent(context, AlbumActivity.class);
                                    intent.putExtra("album_id", courseId);
                                    startActivity(intent);
                                } else if (msgType.equals("card")) {
                                    intent = new Intent(context, VoiceCardDetailActivity.class);
                                    intent.putExtra("card_id", courseId);
                                    startActivity(intent);
                                }
                            }
                            return;
                        }
                        break;
                    case R.id.layout_chat_audio_right:
                    case R.id.layout_chat_audio_left:
                        // Marks the clip viewed in the table by matching its media XML, before
                        // playing; the in-memory row is marked only when playback completes.
                        if (!AppUtils.isBlank(mediaXml)) {
                            messageMap = new HashMap<String, Object>();
                            messageMap.put("media", mediaXml);
                            messageMap.put("viewed", 1);
                            messageStore.updateRow(messageMap, "media");
                        }
                        // The player is created on the first tap and shared by every row until
                        // onDestroy releases it.
                        if (player == null) {
                            player = new PLMediaPlayer(context);
                        }
                        if (player != null) {
                            // On completion the icon goes idle, the row is marked viewed in memory
                            // and its unread dot hides.
                            player.setOnCompletionListener(new PLOnCompletionListener() {
                                @Override
                                public void onCompletion() {
                                    if (frameAnimation != null) {
                                        frameAnimation.stop();
                                    }
                                    if (viewId == R.id.layout_chat_audio_left) {
                                        iconView.setImageResource(R.drawable.chat_audio_right3);
                                    } else {
                                        iconView.setImageResource(R.drawable.chat_audio_left3);
                                    }
                                    messages.get(position).put("viewed", 1);
                                    playIconView.setVisibility(View.GONE);
                                }
                            });
                            if (AppUtils.isBlank(chatDirPath)) {
                                prepareChatDir();
                            }
                            // The local name comes from the URL the same way sendVoice renamed the
                            // upload, so this user's own recordings play straight from the folder.
                            String extension = ".mp3";
                            String fileUrl = mediaUrl;
                            String fileName = CommonUtils.toLocalName(CommonUtils.getUrlName(fileUrl));
                            localPath = chatDirPath + fileName + extension;
                            localFile = new File(localPath);
                            if (localFile.exists()) {
                                playVoice(localPath, position);
                                return;
                            }
                            // Other clips download once into chatDirPath and play when complete;
                            // errors and progress are ignored.
                            BaseDownloadTask task = FileDownloader.getImpl().create(fileUrl);
                            BaseDownloadTask downloadTask = task;
                            downloadTask.setPath(localPath, false);
                            downloadTask.setListener(new FileDownloadListener() {
                                @Override
                                protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                                }

                                @Override
                                protected void error(BaseDownloadTask task, Throwable ex) {
                                }

                                @Override
                                protected void completed(BaseDownloadTask task) {
                                    playVoice(localPath, position);
                                }

                                @Override
                                protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                                }

                                @Override
                                protected void warn(BaseDownloadTask task) {
                                }

                                @Override
                                protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                                }
                            });
                            downloadTask.start();
                        }
                        return;
                    case R.id.tv_chat_body_right:
                    case R.id.tv_chat_body_left:
                        // Copy popup: built once per listener with only the copy button shown,
                        // then dropped by -70 dp so it sits above the text.
                        if (menuPopup == null) {
                            View popupMenu = getLayoutInflater().inflate(R.layout.alert_list, null);
                            menuPopup = new PopupWindow(popupMenu);
                            menuPopup.setWidth(AppUtils.dpToPx(context, 98f));
                            menuPopup.setHeight(AppUtils.dpToPx(context, 32f));
                            menuPopup.setOutsideTouchable(true);
                            popupMenu.setOnTouchListener(new PopupTouchDismissListener(this));
                            menuPopup.setOnDismissListener(new PopupDismissListener(this));
                            copyButton = (TextView) popupMenu.findViewById(R.id.btn_alert_ok);
                            copyButton.setText("复制文本");
                            copyButton.setOnClickListener(this);
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) copyButton.getLayoutParams();
                            params.width = AppUtils.dpToPx(context, 98f);
                            copyButton.setLayoutParams(params);
                            extraView = (TextView) popupMenu.findViewById(R.id.btn_alert_cancel);
                            extraView.setVisibility(View.GONE);
                            divider = popupMenu.findViewById(R.id.alert_vertical_split);
                            divider.setVisibility(View.GONE);
                        }
                        if (menuPopup != null && !menuPopup.isShowing()) {
                            menuPopup.showAsDropDown(view, 0, -AppUtils.dpToPx(context, 70f));
                        }
                        return;
                    case R.id.iv_chat_media_right:
                    case R.id.iv_chat_media_left:
                        // Opens the full photo from the row's URL in the viewer with type 1.
                        if (!AppUtils.isBlank(photoUrl)) {
                            intent = new Intent(context, OriginalPhotoActivity.class);
                            intent.putExtra("type", 1);
                            intent.putExtra("url", photoUrl);
                            startActivity(intent);
                        }
                        return;
                    default:
                        // Cases that return skip the notice below; only the command and card cases
                        // break to it, when offline.
                        return;
                }
                CommonUtils.showSneaker(PrivateChatActivity.this, getString(R.string.msg_network_exception), R.color.alert);
            }

            /**
             * Plain text row: keeps the text for the copy button.
             */
            public ChatItemListener(String copyText) {
                this.copyText = copyText;
            }

            /**
             * target 0 stores value as the photo URL; any other target stores it as the card id,
             * with msgType naming the card kind.
             */
            public ChatItemListener(String value, int target, String msgType) {
                this.msgType = msgType;
                if (target == 0) {
                    this.photoUrl = value;
                } else {
                    this.courseId = value;
                }
            }

            /**
             * Command row: commandState is the action attribute; the button argument is not
             * stored.
             */
            public ChatItemListener(String commandState, TextView commandButton, int selfSenderFlag) {
                this.commandState = commandState;
                stateFlag = selfSenderFlag;
            }

            /**
             * Audio row: URL to play, media XML to mark viewed, position, icon and unread dot.
             */
            public ChatItemListener(String mediaUrl, String mediaXml, int position, ImageView iconView, View playIconView) {
                this.mediaUrl = mediaUrl;
                this.mediaXml = mediaXml;
                this.position = position;
                this.iconView = iconView;
                this.playIconView = playIconView;
            }
        }
    }

    /**
     * Converts a PCM recording to MP3 off the main thread and posts message 2 with the duration.
     * The params are the source path, the target path and the duration; any other count does
     * nothing.
     */
    private class AudioConvertTask extends AsyncTask<String, Integer, Object> {
        @Override
        protected Object doInBackground(String... params) {
            if (params.length == 3) {
                AudioEncoder.convertPCMtoMP3(params[0], params[1]);
                msg = new Message();
                msg.what = 2;
                Bundle bundle = new Bundle();
                bundle.putString("time", params[2]);
                msg.setData(bundle);
                messageHandler.sendMessage(msg);
            }
            return null;
        }
    }
}
