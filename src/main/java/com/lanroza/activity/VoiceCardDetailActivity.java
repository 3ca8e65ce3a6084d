/*
 * Shows one voice card in detail. It posts card_detail with the intent's card_id and binds the
 * returned card into the header, text, waveform, like and album views. Most taps then go through
 * the shared onClick switch: each action builds an OkHttp form post carrying user_id and
 * access_token, enqueues it, and reacts in a listener, while branches that only navigate leave an
 * Intent for the single startActivity at the end of onClick. The field card stays null until the
 * first load succeeds and is replaced on every reload, which local broadcasts about album moves
 * and edits trigger through onSessionRestart. Two popups, one for translations and one for the
 * card author's profile, are built on first use, kept in fields and reused. A per-user
 * SharedPreferences file remembers chat partner uids and whether the translation tip was
 * dismissed.
 */
package com.lanroza.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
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

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.CardTrans;
import com.ralvelin.lanroza.model.JSONCommonResult;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.ralvelin.lanroza.model.User;
import com.ralvelin.lanroza.model.UserBrief;
import com.ralvelin.lanroza.model.UserVoiceCard;
import com.lanroza.utils.AppHelper;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.ralvelin.lanroza.views.AudioWaveView;
import com.ralvelin.lanroza.views.UnderLineTextView;
import com.ralvelin.lanroza.views.alertview.AlertView;
import com.ralvelin.lanroza.views.alertview.OnItemClickListener;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;
import cn.zalnera.SpannableBuilder;
import cn.zalnera.TextHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.RequestBody;
import okhttp3.Request;
import okhttp3.FormBody;

/**
 * Serves as the click listener for the navigation buttons, the card views and the views inside
 * both popups, and as the SessionRestartListener that WytBroadcastReceiver calls with the three
 * album and edit actions registered in onCreate.
 */
public class VoiceCardDetailActivity extends AppCompatActivity implements View.OnClickListener, WytBroadcastReceiver.SessionRestartListener {
    private TextView timeLabel, nicknameView, contentView, sourceView, albumTitleView, likeView, transCountView,
            durationView, recordView, chatView;
    TextView timeView;
    private ImageButton backButton;
    private Button moreButton;
    private Button editButton, albumButton, posterButton;
    ImageView likeAnimView;
    private ImageView chatIcon, hotIcon;
    ImageView playButton;
    private UnderLineTextView translateView;
    private RoundedImageView avatarView;
    LinearLayout waveContainer;
    private RelativeLayout translateTipLayout;
    PopupWindow translationPopup, userPopup;
    private RoundedImageView popupAvatar;
    private TextView popupNickname, popupGemView, popupPhotoView, popupChatView, popupGiveView, popupCloseView, draftButton;
    private Drawable genderDrawable, vipDrawable;
    private TextView closeView, sendView;
    private TextView translationTitle, popupContentView;
    TextView allTransView, translateHeaderView;
    EditText translationInput;
    ListView translationList;
    private LinearLayout listFooter;

    /*音频播放 */
    private AudioWaveView waveView;
    Runnable progressRunnable;
    Handler handler;
    /**
     * Released and set to null in onDestroy; the null check there lets the screen close before any
     * playback was created.
     */
    SimpleExoPlayer player;
    DataSource.Factory dataSourceFactory;
    private String cardId;
    MediaSource mediaSource;
    List<Double> waveLeft;
    Timer timer;
    TimerTask timerTask;
    /**
     * Scratch slots that every request on this screen reassigns. OkHttp's newCall captures the
     * Request it is given, so a later request that overwrites these fields does not change a call
     * that is already enqueued.
     */
    RequestBody formBody;
    Request request;

    /**
     * Created together with the translation popup, so it stays null until the translation count is
     * first tapped; loadTranslations calls notifyDataSetChanged on it.
     */
    TranslationAdapter adapter;
    private WytBroadcastReceiver receiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * likeFlag holds the state the latest like tap asked for, 1 to like and 0 to unlike, and the
     * like listener reads it on success to choose its branch. inChatList becomes 1 once
     * checkInChat finds the card author among chatUids; it starts at 0.
     */
    private int likeFlag = 0, inChatList;
    /**
     * One preferences file per signed-in user, named from AppConfig2.userId, so chat uids and the
     * tip flag of one account are not seen by another. For a userId of 42 the file is
     * 42_card_info_save.
     */
    private SharedPreferences cardPrefs;
    private int tipFlag;
    /**
     * Comma-joined uids read from the card_chat_uids key; the chat branches append to it and write
     * it back.
     */
    private String chatUids = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_card_detail);
        // The card id comes only from the launching intent; loadCardDetail and the like request
        // send this value.
        cardId = this.getIntent().getStringExtra("card_id");
        // Must run before the two reads below, which take their starting values from this file.
        cardPrefs = this.getSharedPreferences(AppConfig2.userId + "_" + "card_info_save", MODE_PRIVATE);
        chatUids = cardPrefs.getString("card_chat_uids", "");
        // 0 means the translation tip has not been dismissed yet; the tip click stores 1.
        tipFlag = cardPrefs.getInt("flag", 0);
        AppHelper.setStatusBarColor2(this, -920845, 0);
        AppHelper.setStatusBarDarkMode(this);
        // The receiver gets this activity as its listener, so the matching broadcasts end in
        // onSessionRestart. It is registered here and unregistered in onDestroy, so it lives
        // exactly as long as the screen.
        this.receiver = new WytBroadcastReceiver(this);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralvelin.lanroza.REMOVETO_ALBUM");
        intentFilter.addAction("com.ralvelin.lanroza.EDIT_CARD");
        intentFilter.addAction("com.ralvelin.lanroza.ADDTO_ALBUM");
        broadcastManager.registerReceiver(receiver, intentFilter);

        // The layout offers one back button and four text buttons. Each text button gets a fixed
        // width in dp (62, 52, 50 and 70) and zero padding so its label fits. Edit, album and
        // poster are only wired up later, in bindCard.
        backButton = (ImageButton) findViewById(R.id.navigationBarBackImageButton);
        moreButton = (Button) findViewById(R.id.navigationBarDoneButton);
        backButton.setOnClickListener(this);
        moreButton.setTextSize(16);
        // Starts as report; bindCard changes the label to delete when the card belongs to the
        // current user, and onClick picks between deleting and reporting by comparing ids.
        moreButton.setText(R.string.action_report);
        moreButton.setTextColor(ContextCompat.getColor(this, R.color.theme_color));
        moreButton.setOnClickListener(this);
        ViewGroup.LayoutParams more_layout_params = moreButton.getLayoutParams();
        more_layout_params.width = AppUtils.dpToPx(this, 62);
        moreButton.setLayoutParams(more_layout_params);

        editButton = (Button) findViewById(R.id.navigationBarDoneButton1);
        editButton.setText(R.string.edit);
        editButton.setTextSize(16);
        ViewGroup.LayoutParams edit_params = editButton.getLayoutParams();
        edit_params.width = AppUtils.dpToPx(this, 52);
        editButton.setLayoutParams(edit_params);
        editButton.setPadding(0, 0, 0, 0);

        albumButton = (Button) findViewById(R.id.navigationBarDoneButton2);
        albumButton.setText(R.string.card_button_album);
        albumButton.setTextSize(16);
        ViewGroup.LayoutParams album_params = albumButton.getLayoutParams();
        album_params.width = AppUtils.dpToPx(this, 50);
        albumButton.setLayoutParams(album_params);
        albumButton.setPadding(0, 0, 0, 0);

        posterButton = (Button) findViewById(R.id.navigationBarDoneButton3);
        posterButton.setText(R.string.card_button_poster);
        posterButton.setTextSize(16);
        ViewGroup.LayoutParams poster_params = posterButton.getLayoutParams();
        poster_params.width = AppUtils.dpToPx(this, 70);
        posterButton.setLayoutParams(poster_params);
        posterButton.setPadding(0, 0, 0, 0);

        recordView = (TextView) findViewById(R.id.card_I_say);
        chatView = (TextView) findViewById(R.id.card_chat_tv);

        likeAnimView = (ImageView) findViewById(R.id.ani_like_iv);


        avatarView = (RoundedImageView) findViewById(R.id.card_user_avatar);
        nicknameView = (TextView) findViewById(R.id.card_user_name);
        timeLabel = (TextView) findViewById(R.id.card_post_time);
        contentView = (TextView) findViewById(R.id.user_card_content);

        sourceView = (TextView) findViewById(R.id.user_card_source);
        albumTitleView = (TextView) findViewById(R.id.card_album);

        likeView = (TextView) findViewById(R.id.card_like_tv);
        chatIcon = (ImageView) findViewById(R.id.card_chat_iv);
        draftButton = (TextView) findViewById(R.id.card_act_tv);
        hotIcon = (ImageView) findViewById(R.id.card_hot_iv);
        RelativeLayout audioContainer = (RelativeLayout) findViewById(R.id.card_user_info);
        waveContainer = (LinearLayout) findViewById(R.id.card_waveLL);

        playButton = (ImageView) findViewById(R.id.card_play);
        transCountView = (TextView) findViewById(R.id.card_trans_tv);

        durationView = (TextView) findViewById(R.id.wall_card_duration);
        timeView = (TextView) findViewById(R.id.wall_card_play_duration);
        // The chat icon starts hidden and bindCard hides it again on every bind.
        chatIcon.setVisibility(View.GONE);
        likeView.setOnClickListener(this);
        chatView.setOnClickListener(this);
        albumTitleView.setOnClickListener(this);
        transCountView.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        recordView.setOnClickListener(this);

        translateTipLayout = (RelativeLayout) findViewById(R.id.card_longclick_hintRL);
        translateView = (UnderLineTextView) findViewById(R.id.card_longclick_tip2);//翻译提示
        // On the first visit the dismiss text is colored and underlined and the tip is shown. In
        // both cases the click listener is attached, so the tip view can still store the flag
        // later.
        if (tipFlag == 0) {
            SpannableBuilder spannable = new SpannableBuilder();
            spannable.append(getString(R.string.tip_got_it), new ForegroundColorSpan(ContextCompat.getColor(this, R.color.feedback_text)));
            translateView.setText(spannable);
            translateView.setUnderLineColor(ContextCompat.getColor(this, R.color.feedback_text));
            translateView.setOnClickListener(this);
            translateTipLayout.setVisibility(View.VISIBLE);
        } else {
            translateView.setOnClickListener(this);
            translateTipLayout.setVisibility(View.GONE);
        }
        // A long press on the card text is handled by its own listener class, apart from the
        // onClick switch.
        contentView.setOnLongClickListener(new VoiceCardCardToWordsListener(this));

        // Runs after every view lookup, because its response writes into these fields through
        // bindCard.
        loadCardDetail();
    }

    /**
     * Null until card_detail answers with code 0 and data; most onClick branches return early
     * while it is null.
     */
    UserVoiceCard card;
    Type waveType;
    Map<String, Object> waveform;

    /**
     * Fetches the card named by cardId. Code 0 with data binds it. Code 11 hides a view, shows a
     * one-second message and posts FinishActivityRunnable after the same second. Any other code, and
     * any failure, leaves card as it was.
     */
    private void loadCardDetail() {
        // The card is identified by the intent's cardId; the session pair user_id and access_token
        // goes with every request on this screen.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", AppConfig2.userId);
        builder.add("access_token", AppConfig2.accessToken);
        builder.add("card_id", cardId);
        formBody = builder.build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(TextHelper.wrap("card_detail"));
        requestBuilder.post(formBody);
        request = requestBuilder.build();
        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        RequestCallback callback = new RequestCallback(new CardLoadCallback() {
            @Override
            public void onReqSuccess(Object result) {
                String responseText = (String) result;
                if (!AppUtils.isBlank(responseText)) {
                    // The cast below depends on this type token making Gson build data as a
                    // UserVoiceCard. A blank response body is skipped before parsing.
                    JSONResult resultObject = new Gson().fromJson(responseText, new VoiceCardTypeToken(this).getType());
                    if (resultObject != null && resultObject.code == 0) {
                        if (resultObject.data != null) {
                            card = (UserVoiceCard) resultObject.data;
                            bindCard();
                        }
                    } else if (resultObject != null && resultObject.code == 11) {
                        // For a card that no longer exists, the d_bg view is hidden so that only
                        // the message shows before the screen closes.
                        findViewById(R.id.d_bg).setVisibility(View.GONE);
                        CommonUtils.showSneaker(VoiceCardDetailActivity.this, "此卡片内容已不存在！", R.color.warning_red, 1000);
                        // new Handler() binds to the Looper of the thread it is created on, so
                        // this line needs the listener to run on a Looper thread such as the main
                        // thread.
                        new Handler().postDelayed(new FinishActivityRunnable(this), 1000);
                    }
                }
            }

            @Override
            public void onReqFailed(Object result) {
                String responseText = (String) result;
            }
        });
        // enqueue returns at once. Until a response arrives, card keeps its earlier value, which
        // is null on the first load.
        call.enqueue(callback);

    }

    /**
     * Copies card into the screen and runs again on every successful reload. The owner branch and
     * the other-user branch both set the visibility and listeners of the author views and the edit
     * and album buttons, so a reload can switch between the two layouts.
     */
    private void bindCard() {
        // The poster button, like the edit and album buttons, gets its listener only here, so
        // onClick can read card without a null check once that button is tapped.
        posterButton.setVisibility(View.VISIBLE);
        posterButton.setOnClickListener(this);
        // Own card: the author views and the chat and reply entries are hidden, report turns into
        // delete, and edit and album become active.
        if (card.uid.equals(User.getCurrentUser().getUser_id())) {/* 本人的卡片 */
            avatarView.setVisibility(View.GONE);
            nicknameView.setVisibility(View.GONE);
            chatView.setVisibility(View.GONE);
            recordView.setVisibility(View.GONE);
            moreButton.setText(R.string.delete);
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(this);
            albumButton.setVisibility(View.VISIBLE);
            albumButton.setOnClickListener(this);
            // A draft shows the publish button and hides likes; a published own card shows the
            // like view instead.
            if (!AppUtils.isBlank(card.status) && card.status.equals("draft")) {/* 草稿 */
                draftButton.setVisibility(View.VISIBLE);
                draftButton.setText(R.string.card_publish_draft);
                draftButton.setOnClickListener(this);
                likeView.setVisibility(View.GONE);
            } else {
                likeView.setVisibility(View.VISIBLE);
            }
        } else {
            avatarView.setVisibility(View.VISIBLE);
            nicknameView.setVisibility(View.VISIBLE);
            likeView.setVisibility(View.VISIBLE);
            chatView.setVisibility(View.VISIBLE);
            recordView.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.GONE);
            albumButton.setVisibility(View.GONE);
            moreButton.setText(R.string.action_report);
            editButton.setOnClickListener(null);
            albumButton.setOnClickListener(null);
            draftButton.setVisibility(View.GONE);
            draftButton.setOnClickListener(null);
        }
        ImageLoader.getInstance().displayImage(card.avatar, avatarView);
        if (!AppUtils.isBlank(card.nickname)) {
            nicknameView.setText(card.nickname);/* 用户 昵称*/
            nicknameView.setCompoundDrawablePadding(4);
            // Any gender value other than M gets the female icon. The icon is scaled to 14dp by
            // 14dp and drawn to the right of the nickname.
            if (card.gender.equals("M")) {
                genderDrawable = this.getResources().getDrawable(R.drawable.icon_male);
            } else {
                genderDrawable = this.getResources().getDrawable(R.drawable.icon_female);
            }
            genderDrawable.setBounds(0, 0, AppUtils.dpToPx(this, 14), AppUtils.dpToPx(this, 14));
            nicknameView.setCompoundDrawables(null, null, genderDrawable, null);
        }
        // Drafts show when they were last edited; published cards show when they were posted.
        if (card.status.equals("draft")) {
            timeLabel.setText(AppUtils.formatTimeAgo(card.edit_time, true));
        } else {
            timeLabel.setText(AppUtils.formatTimeAgo(card.post_time, true));
        }
        // is_hot is a numeric string. Blank or zero hides the hot icon, and any positive value
        // such as 2 shows it.
        if (!AppUtils.isBlank(card.is_hot) && Integer.parseInt(card.is_hot) > 0) {
            hotIcon.setVisibility(View.VISIBLE);
        } else {
            hotIcon.setVisibility(View.GONE);
        }
        this.contentView.setText(card.content);
        sourceView.setText(card.source);
        // A count of 0 or a blank value leaves the translation count empty rather than printing 0.
        if (!AppUtils.isBlank(card.trans_count) && Integer.parseInt(card.trans_count) > 0) {
            transCountView.setText(card.trans_count);
        } else {
            transCountView.setText("");
        }
        /* 波形 */
        waveType = new VoiceCardWaveformTypeToken(this).getType();
        // card.waveform is a JSON string that Gson turns into a map. This method reads its left
        // sample list and its duration value.
        waveform = new Gson().fromJson(card.waveform, waveType);
        // Clearing the container first keeps a reload from stacking a second wave view under the
        // first one.
        waveContainer.removeAllViews();
        waveView = new AudioWaveView(this);
        waveLeft = (List<Double>) waveform.get("left");
        waveView.addData(waveLeft, 0.0f);
        waveContainer.addView(waveView);
        // The duration is read as a float, rounded to whole seconds and turned into milliseconds
        // for formatTimestamp. For example, "12.6" becomes 13 and then 13000.
        String duration = waveform.get("duration").toString();
        if (!AppUtils.isBlank(duration)) {
            durationView.setText(AppUtils.formatTimestamp(Long.valueOf(Math.round(Float.valueOf(duration)) * 1000)));
        }
        // The elapsed part of the time label starts at zero; timeHandler rewrites it with the
        // playback position followed by a slash.
        timeView.setText("00:00/");
        chatIcon.setVisibility(View.GONE);
        // The genderDrawable field is reused here for the like icon: pressed when like_flag is a
        // positive number, normal otherwise, drawn at 25dp to the left of the count.
        if (card.like_flag != null && Integer.parseInt(card.like_flag) > 0) {
            genderDrawable = this.getResources().getDrawable(R.drawable.icon_trans_like_pressed);
        } else {
            genderDrawable = this.getResources().getDrawable(R.drawable.icon_trans_like_normal);
        }
        genderDrawable.setBounds(0, 0, AppUtils.dpToPx(this, 25), AppUtils.dpToPx(this, 25));
        likeView.setCompoundDrawables(genderDrawable, null, null, null);
        // The like count is only written when it is positive, so a zero count leaves the label as
        // it was.
        if (!AppUtils.isBlank(card.like_count) && Integer.parseInt(card.like_count) > 0) {
            this.likeView.setText(card.like_count);
        }
        if (AppUtils.isBlank(card.album_title)) {
            albumTitleView.setVisibility(View.GONE);
        } else {
            albumTitleView.setVisibility(View.VISIBLE);
            albumTitleView.setText(card.album_title);
        }
        // The play button gets a new toggle listener on each bind, which replaces the one from the
        // previous bind.
        playButton.setOnClickListener(new PlayToggleListener(this));
    }

    /**
     * One switch handles every view that registered this activity as its listener, including the
     * views inside both popups. Branches that only navigate fill intent, which is started after
     * the switch. Branches that make requests act in their listeners and leave intent null.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        Intent intent = null;
        Call call;
        RequestCallback callback;
        switch (id) {
            case R.id.navigationBarBackImageButton: {
                finish();
                break;
            }
            case R.id.navigationBarDoneButton: {
                // The report or delete button can be tapped before card_detail answers, so this
                // branch waits until a card has loaded.
                if (card == null) {
                    break;
                }
                // Ownership is decided here with AppConfig2.userId: the owner gets a confirm
                // dialog to delete the card, and anyone else is sent to the feedback screen.
                if (!AppUtils.isBlank(AppConfig2.userId) && !AppUtils.isBlank(card.uid) && card.uid.equals(AppConfig2.userId)) {
                    AlertView deleteDialog = new AlertView.Builder().setContext(VoiceCardDetailActivity.this)
                            .setStyle(AlertView.Style.Alert)
                            .setTitle(getString(R.string.confirm_title))
                            .setMessage(getString(R.string.card_delete_message))
                            .setCancelText(getString(R.string.cancel))
                            .setDestructive(getString(R.string.card_delete_confirm))
                            .setOnItemClickListener(new OnItemClickListener() {
                                @Override
                                public void onItemClick(Object obj, int position) {
                                    // Only position 0 of the alert sends the delete request; any
                                    // other position just closes the dialog.
                                    if (position == 0) {
                                        FormBody.Builder builder = new FormBody.Builder();
                                        builder.add("user_id", AppConfig2.userId);
                                        builder.add("access_token", AppConfig2.accessToken);
                                        builder.add("card_id", card.card_id);
                                        formBody = builder.build();
                                        Request.Builder requestBuilder = new Request.Builder();
                                        requestBuilder.url(TextHelper.wrap("card_delete"));
                                        requestBuilder.post(formBody);
                                        request = requestBuilder.build();
                                        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                                        RequestCallback callback = new RequestCallback(new ResultListener() {
                                            @Override
                                            public void onReqSuccess(Object result) {
                                                String responseText = (String) result;
                                                if (!AppUtils.isBlank(responseText)) {
                                                    JSONResult resultObject = JSONCommonResult.fromJsonString(responseText);
                                                    if (resultObject != null && resultObject.code == 0) {
                                                        User currentUser = User.getCurrentUser();
                                                        // The draft counter is only lowered while it is
                                                        // above zero, so this path never makes it negative.
                                                        if (currentUser != null && currentUser.getDrafts() > 0) {
                                                            currentUser.setDrafts(currentUser.getDrafts() - 1);
                                                        }
                                                        // CARD_DEL is sent before finish so that other
                                                        // screens listening locally can drop the card.
                                                        Intent intent = new Intent("com.ralvelin.lanroza.CARD_DEL");
                                                        LocalBroadcastManager.getInstance(VoiceCardDetailActivity.this).sendBroadcast(intent);
                                                        finish();
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onReqFailed(Object result) {
                                                String responseText = (String) result;
                                            }
                                        });
                                        call.enqueue(callback);
                                    }
                                }
                            }).build();
                    deleteDialog.show();
                } else {/* 举报 */
                    // Opens the feedback screen as a report about this card, with type 2, obj_type
                    // 1 and the intent's card id.
                    intent = new Intent(this, FeedbackActivity.class);
                    intent.putExtra("type", 2);
                    intent.putExtra("obj_type", 1);
                    intent.putExtra("card_id", cardId);
                }
                break;
            }
            case R.id.navigationBarDoneButton1: {/*编辑 */
                // Opens the editor with type 1 for this card; card is set here because bindCard is
                // the only place that wires this button.
                intent = new Intent(this, VoiceCardActivity.class);
                intent.putExtra("type", 1);
                intent.putExtra("card_id", card.card_id);
                break;
            }
            case R.id.navigationBarDoneButton2: {
                // Opens album selection with type 0, sending the card id and its current album_id.
                intent = new Intent(this, CardAlbumActivity.class);
                intent.putExtra("type", 0);
                intent.putExtra("card_id", card.card_id);
                intent.putExtra("album_id", card.album_id);
                break;
            }
            case R.id.navigationBarDoneButton3: {/* 海报 */
                intent = new Intent(this, PosterActivity.class);
                // Passes the whole card object as the data extra, with type 0.
                intent.putExtra("data", this.card);
                intent.putExtra("type", 0);
                break;
            }
            // Opens the same editor as the edit button but adds flag 1. It is checked against a
            // null card because this view is clickable from onCreate.
            case R.id.card_I_say: {
                if (card != null && !AppUtils.isBlank(card.card_id)) {
                    intent = new Intent(this, VoiceCardActivity.class);
                    intent.putExtra("type", 1);
                    intent.putExtra("card_id", card.card_id);
                    intent.putExtra("flag", 1);
                }
                break;
            }
            case R.id.card_act_tv: {/* 发布草稿：已加入专辑则直接发布，否则先选择专辑 */
                // An album_id of "0" counts as no album, the same as a blank one.
                if (!AppUtils.isBlank(card.album_id) && !card.album_id.equals("0")) {
                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("user_id", AppConfig2.userId);
                    builder.add("access_token", AppConfig2.accessToken);
                    builder.add("card_id", card.card_id);
                    formBody = builder.build();
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(TextHelper.wrap("card_post"));
                    requestBuilder.post(formBody);
                    request = requestBuilder.build();
                    call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                    callback = new RequestCallback(new MapResultCallback() {
                        @Override
                        public void onReqSuccess(Object result) {
                            String responseText = (String) result;
                            if (!AppUtils.isBlank(responseText)) {
                                try {
                                    Type type = new VoiceCardDetailMapTypeToken(this).getType();
                                    JSONResult resultObject = new Gson().fromJson(responseText, type);
                                    if (resultObject != null) {
                                        // On success the draft counter goes down and POST_CARD_OK
                                        // is broadcast locally. This screen stays open and keeps
                                        // showing the draft layout until it reloads.
                                        if (resultObject.code == 0) {
                                            User currentUser = User.getCurrentUser();
                                            if (currentUser != null && currentUser.getDrafts() > 0) {
                                                currentUser.setDrafts(currentUser.getDrafts() - 1);
                                            }
                                            Intent postIntent = new Intent();
                                            postIntent.setAction("com.ralvelin.lanroza.POST_CARD_OK");
                                            LocalBroadcastManager.getInstance(VoiceCardDetailActivity.this).sendBroadcast(postIntent);
                                        } else if (resultObject.code == 20030) {/* data.wait 为需等待的时长 */
                                            if (resultObject.data != null) {
                                                String waitTime = AppUtils.formatMinutesSeconds((int) Float.parseFloat(((Map) resultObject.data).get("wait").toString()));
                                                if (!AppUtils.isBlank(waitTime)) {
                                                    // A user whose getIs_vip() is 0 is sent to the VIP
                                                    // payment screen with the wait time; any other user
                                                    // sees the formatted wait message instead.
                                                    if (User.getCurrentUser() != null && User.getCurrentUser().getIs_vip() == 0) {
                                                        Intent payIntent = new Intent(VoiceCardDetailActivity.this, PayActivity.class);
                                                        payIntent.putExtra("pay_step", 1);
                                                        payIntent.putExtra("pay_type", "vip");
                                                        payIntent.putExtra("pay_action", "post_card");
                                                        payIntent.putExtra("time", waitTime);
                                                        VoiceCardDetailActivity.this.startActivity(payIntent);
                                                    } else {
                                                        String message = String.format(VoiceCardDetailActivity.this.getString(R.string.card_wait_time), waitTime);
                                                        CommonUtils.showSneaker(VoiceCardDetailActivity.this, message, R.color.warning_red);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (JsonParseException ex) {
                                    // A malformed body is only logged, and the draft state is left
                                    // unchanged.
                                    ex.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onReqFailed(Object result) {
                            String responseText = (String) result;
                        }
                    });
                    call.enqueue(callback);
                } else {
                    intent = new Intent(this, CardAlbumActivity.class);
                    intent.putExtra("card_id", card.card_id);
                    intent.putExtra("type", 5);
                }
                break;
            }
            case R.id.card_album: {/* 专辑 */
                if (card == null) {
                    break;
                }
                if (!AppUtils.isBlank(card.album_id)) {
                    intent = new Intent(this, AlbumActivity.class);
                    intent.putExtra("album_id", card.album_id);
                }
                break;
            }
            // The local uid list is checked first. If the author is not found, the server's chat
            // start list is fetched, merged into chatUids and checked again; if the author is
            // still absent, the card is passed to CardAlbumActivity with type 2 instead of opening
            // a chat.
            case R.id.card_chat_tv: {/* 私信 */
                if (card == null) {
                    break;
                }
                checkInChat(card);
                if (inChatList > 0) {
                    openChat(card);
                } else {
                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("user_id", AppConfig2.userId);
                    builder.add("access_token", AppConfig2.accessToken);
                    formBody = builder.build();
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(TextHelper.wrap("user_chat_start_list"));
                    requestBuilder.post(formBody);
                    request = requestBuilder.build();
                    call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                    callback = new RequestCallback(new StringListCallback() {
                        @Override
                        public void onReqSuccess(Object result) {
                            String responseText = (String) result;
                            if (!AppUtils.isBlank(responseText)) {
                                try {
                                    Gson gson = new Gson();
                                    Type type = new VoiceCardStringListToken(this).getType();
                                    JSONResult listResult = gson.fromJson(responseText, type);
                                    if (listResult != null && listResult.code == 0 && listResult.data != null) {
                                        // Each returned uid is appended with a comma separator. ""
                                        // plus [a, b] gives "a,b", and a later [c] gives "a,b,c".
                                        // A uid that is already present is appended again.
                                        for (int i = 0; i < ((List) listResult.data).size(); i++) {
                                            if (!AppUtils.isBlank(chatUids)) {
                                                chatUids += ",";
                                            }
                                            chatUids += (String) ((List) listResult.data).get(i);
                                        }
                                        // apply writes asynchronously, so the merged list lasts
                                        // across launches while the in-memory chatUids is used at
                                        // once.
                                        SharedPreferences.Editor editor = cardPrefs.edit();
                                        editor.putString("card_chat_uids", chatUids);
                                        editor.apply();
                                    }
                                } catch (JsonParseException ex) {
                                    ex.printStackTrace();
                                }
                            }
                            // The second check runs even when the body was blank or failed to
                            // parse, so the flow still ends in either a chat or the album screen.
                            checkInChat(card);
                            if (inChatList > 0) {
                                openChat(card);
                            } else {
                                Intent albumIntent = new Intent(VoiceCardDetailActivity.this, CardAlbumActivity.class);
                                albumIntent.putExtra("type", 2);
                                albumIntent.putExtra("content", card);
                                startActivity(albumIntent);
                            }
                        }

                        @Override
                        public void onReqFailed(Object result) {
                            String responseText = (String) result;
                        }
                    });
                    call.enqueue(callback);
                }
                break;
            }
            // Remembers the card for the translation requests, then shows a bottom popup that
            // holds the card text, a count link, a list and an input.
            case R.id.card_trans_tv: {/* 翻译弹窗 */
                if (card == null) {
                    break;
                }
                this.translateCardId = card.card_id;
                // The popup and its views are built only on the first tap and then reused; the
                // adapter, the footer and the list listeners are attached once here.
                if (this.translationPopup == null) {
                    View popupView = this.getLayoutInflater().inflate(R.layout.popup_card_translation, null, false);
                    this.translationPopup = new PopupWindow(popupView);
                    translationPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                    translationPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    translationPopup.setFocusable(true);
                    translationPopup.setOutsideTouchable(true);
                    translationPopup.setOnDismissListener(new VoiceCardDismissListener(this));

                    translationList = (ListView) popupView.findViewById(R.id.card_trans_listview);
                    translationInput = (EditText) popupView.findViewById(R.id.card_trans_et);
                    sendView = (TextView) popupView.findViewById(R.id.card_trans_submit);
                    sendView.setOnClickListener(this);
                    // The footer is inflated against the list for its layout params but not
                    // attached. It is added as a footer before setAdapter, which older ListView
                    // versions require.
                    listFooter = (LinearLayout) this.getLayoutInflater().inflate(R.layout.listview_footer, translationList, false);
                    translationTitle = (TextView) popupView.findViewById(R.id.card_trans_head_tit);
                    translationTitle.getPaint().setFakeBoldText(true);
                    closeView = (TextView) popupView.findViewById(R.id.card_trans_close);
                    closeView.getPaint().setFakeBoldText(true);
                    closeView.setOnClickListener(this);
                    popupContentView = (TextView) popupView.findViewById(R.id.card_trans_head_content);
                    allTransView = (TextView) popupView.findViewById(R.id.card_trans_head_see);
                    allTransView.getPaint().setFakeBoldText(true);
                    allTransView.setOnClickListener(this);
                    translateHeaderView = (TextView) popupView.findViewById(R.id.card_trans_head_longclick);
                    adapter = new TranslationAdapter(this);
                    translationList.addFooterView(listFooter);
                    translationList.setAdapter(adapter);
                    // The footer starts collapsed until a page of results shows whether more can
                    // be loaded.
                    setFooterVisible(false);
                    translationInput.setOnFocusChangeListener(new VoiceCardFocusListener(this));
                    translationList.setOnScrollListener(new VoiceCardScrollListener(this));
                    translationList.setOnItemLongClickListener(new VoiceCardItemLongClickListener(this));
                }
                // Showing and dimming happen only when the popup is not already open, so a second
                // tap does not stack another window. The dimmed alpha is 0.8.
                if (translationPopup != null && !translationPopup.isShowing()) {
                    translationPopup.showAtLocation(view, Gravity.BOTTOM, 0, 0);
                    CommonUtils.setWindowAlpha(0.8f, this.getWindow());
                    popupContentView.setText(this.card.content);
                    // A count of "5" is formatted into label_trans_count as "5条". A zero or blank
                    // count fills the placeholder with an empty string.
                    if (!AppUtils.isBlank(card.trans_count) && Integer.parseInt(card.trans_count) > 0) {
                        allTransView.setText(String.format(getString(R.string.label_trans_count), card.trans_count + "条"));
                    } else {
                        allTransView.setText(String.format(getString(R.string.label_trans_count), ""));
                    }
                    allTransView.setTag(card);
                }
                break;
            }
            case R.id.card_trans_head_see: {/* 加载翻译列表 */
                // Reading card.card_id assumes the popup was opened after a card loaded, which the
                // card_trans_tv branch checks.
                this.translateCardId = card.card_id;
                // Hides the keyboard before page 1 is loaded into the list.
                CommonUtils.hideKeyboard(this, this.translationInput);
                loadTranslations(1);
                break;
            }
            case R.id.card_trans_submit: {/* 提交翻译 */
                String content = translationInput.getText().toString();
                // Only an exactly empty string is refused, so text made only of spaces is still
                // sent. The response is handled by VoiceCardTransCallback.
                if (content.equals("")) {
                    CommonUtils.showSneaker(this, this.getString(R.string.new_comment_first), R.color.warning_red);
                } else {
                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("user_id", AppConfig2.userId);
                    builder.add("access_token", AppConfig2.accessToken);
                    // Sends the card id saved when the popup was opened, not the currently bound
                    // card.
                    builder.add("card_id", translateCardId);
                    builder.add("content", content);
                    formBody = builder.build();
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(TextHelper.wrap("card_translation_edit"));
                    requestBuilder.post(formBody);
                    request = requestBuilder.build();
                    Call call1 = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                    RequestCallback callback1 = new RequestCallback(new VoiceCardTransCallback(this));
                    call1.enqueue(callback1);
                }
                break;
            }
            case R.id.card_like_tv: {/* 点赞 */
                if (card == null) {
                    break;
                }
                // The request asks for the opposite of the stored like state: a positive like_flag
                // leads to an unlike (0), anything else to a like (1).
                if (card.like_flag != null && Integer.parseInt(card.like_flag) > 0) {
                    likeFlag = 0;
                } else {
                    likeFlag = 1;
                }
                FormBody.Builder likeBuilder = new FormBody.Builder();
                likeBuilder.add("user_id", AppConfig2.userId);
                likeBuilder.add("access_token", AppConfig2.accessToken);
                // The like request uses the id from the launching intent, which names the same
                // card that card_detail loaded.
                likeBuilder.add("card_id", cardId);
                likeBuilder.add("flag", String.valueOf(likeFlag));
                formBody = likeBuilder.build();
                Request.Builder likeRequestBuilder = new Request.Builder();
                likeRequestBuilder.url(TextHelper.wrap("card_like"));
                likeRequestBuilder.post(formBody);
                request = likeRequestBuilder.build();
                call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                callback = new RequestCallback(new LikeCallback() {
                    @Override
                    public void onReqSuccess(Object result) {
                        String responseText = (String) result;
                        JSONResult resultObject = JSONCommonResult.fromJsonString(responseText);
                        if (resultObject != null) {
                            if (resultObject.code == 0) {
                                // Unliking swaps back to the normal icon and lowers the count. "3"
                                // becomes "2", shown as 2, while "1" becomes "0", shown as an
                                // empty label.
                                if (likeFlag == 0) {
                                    Drawable drawable = getResources().getDrawable(R.drawable.icon_trans_like_normal);
                                    drawable.setBounds(0, 0, AppUtils.dpToPx(VoiceCardDetailActivity.this, 25), AppUtils.dpToPx(VoiceCardDetailActivity.this, 25));
                                    likeView.setCompoundDrawables(drawable, null, null, null);
                                    card.like_count = String.valueOf(Integer.parseInt(card.like_count) - 1);
                                    if (!AppUtils.isBlank(card.like_count) && Integer.parseInt(card.like_count) > 0) {
                                        likeView.setText(card.like_count);
                                    } else {
                                        likeView.setText("");
                                    }
                                } else {
                                    // Liking plays a 400 ms fade in with a scale from 0.5 to 1.2
                                    // around the center of the overlay, then switches to the
                                    // pressed icon and raises the count, so "0" becomes "1".
                                    likeAnimView.setVisibility(View.VISIBLE);
                                    AnimationSet set = new AnimationSet(true);/* 动画 */
                                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                                    alphaAnimation.setDuration(400L);
                                    alphaAnimation.setRepeatMode(Animation.REVERSE);
                                    set.addAnimation(alphaAnimation);
                                    Animation scaleAnimation = new ScaleAnimation(0.5f, 1.2f, 0.5f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                    scaleAnimation.setDuration(400L);
                                    scaleAnimation.setRepeatMode(Animation.REVERSE);
                                    scaleAnimation.setStartOffset(0L);
                                    scaleAnimation.setInterpolator(VoiceCardDetailActivity.this, android.R.anim.decelerate_interpolator);
                                    set.addAnimation(scaleAnimation);
                                    likeAnimView.startAnimation(set);
                                    Drawable drawable = getResources().getDrawable(R.drawable.icon_trans_like_pressed);
                                    drawable.setBounds(0, 0, AppUtils.dpToPx(VoiceCardDetailActivity.this, 25), AppUtils.dpToPx(VoiceCardDetailActivity.this, 25));
                                    likeView.setCompoundDrawables(drawable, null, null, null);
                                    card.like_count = String.valueOf(Integer.parseInt(card.like_count) + 1);
                                    likeView.setText(card.like_count);
                                    // The overlay is hidden after the same 400 ms that the
                                    // animations run.
                                    new Handler().postDelayed(new FadeOutRunnable(this), 400L);
                                }
                                // Stored only after the server accepts the change, so the next tap
                                // toggles from the confirmed state.
                                card.like_flag = String.valueOf(likeFlag);
                            }
                        }
                    }

                    @Override
                    public void onReqFailed(Object result) {
                        String responseText = (String) result;
                    }
                });
                call.enqueue(callback);
                break;
            }
            // Shows a bottom popup with the author's brief profile; tapping your own avatar shows
            // a message instead.
            case R.id.card_user_avatar: {/* 点击头像 用户简介弹窗 */
                if (card == null) {
                    break;
                }
                if (!AppUtils.isBlank(card.uid)) {
                    final String uid = card.uid;
                    if (uid.equals(AppConfig2.userId)) {
                        CommonUtils.showSneaker(this, getString(R.string.no_popup_yourself), R.color.warning_red);
                    } else {
                        // Built once, with this activity listening to the photo, gift, close and
                        // chat entries inside it.
                        if (userPopup == null) {
                            View popupView = this.getLayoutInflater().inflate(R.layout.popup_card_user, null, false);
                            this.userPopup = new PopupWindow(popupView);
                            userPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                            userPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                            userPopup.setFocusable(true);
                            userPopup.setOutsideTouchable(true);
                            userPopup.setOnDismissListener(new VoiceCardUserPopupDismissListener(this));
                            popupAvatar = (RoundedImageView) popupView.findViewById(R.id.pop_user_avatar);
                            popupNickname = (TextView) popupView.findViewById(R.id.pop_user_name);
                            popupGemView = (TextView) popupView.findViewById(R.id.pop_get_gem);
                            popupPhotoView = (TextView) popupView.findViewById(R.id.pop_user_photo);
                            popupChatView = (TextView) popupView.findViewById(R.id.pop_user_private_chat);
                            popupGiveView = (TextView) popupView.findViewById(R.id.pop_user_give_gem);
                            popupCloseView = (TextView) popupView.findViewById(R.id.pop_user_close);
                            popupCloseView.getPaint().setFakeBoldText(true);
                            popupGiveView.getPaint().setFakeBoldText(true);
                            popupChatView.getPaint().setFakeBoldText(true);
                            popupNickname.getPaint().setFakeBoldText(true);
                            popupPhotoView.getPaint().setFakeBoldText(true);
                            popupPhotoView.setOnClickListener(this);
                            popupGiveView.setOnClickListener(this);
                            popupCloseView.setOnClickListener(this);
                            popupChatView.setOnClickListener(this);
                        }
                        // The card is stored as a tag on three popup entries each time the popup
                        // opens, so they act on the card that is shown now.
                        if (userPopup != null && !userPopup.isShowing()) {
                            userPopup.showAtLocation(view, Gravity.BOTTOM, 0, 0);
                            CommonUtils.setWindowAlpha(0.8f, this.getWindow());
                            popupPhotoView.setTag(this.card);
                            popupGiveView.setTag(this.card);
                            popupChatView.setTag(this.card);
                        }
                        // user_brief is requested on every avatar tap, even when the popup is
                        // already showing, and its answer refills the popup views.
                        FormBody.Builder builder = new FormBody.Builder();
                        builder.add("user_id", AppConfig2.userId);
                        builder.add("access_token", AppConfig2.accessToken);
                        builder.add("uid", uid);
                        formBody = builder.build();
                        Request.Builder requestBuilder = new Request.Builder();
                        requestBuilder.url(TextHelper.wrap("user_brief"));
                        requestBuilder.post(formBody);
                        request = requestBuilder.build();
                        call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                        callback = new RequestCallback(new UserBriefCallback() {
                            @Override
                            public void onReqSuccess(Object result) {
                                String responseText = (String) result;
                                if (!AppUtils.isBlank(responseText)) {
                                    JSONResult resultObject = new Gson().fromJson(responseText, new UserBriefTypeToken(this).getType());
                                    if (resultObject != null && resultObject.code == 0) {
                                        if (resultObject.data != null) {
                                            UserBrief brief = (UserBrief) resultObject.data;
                                            if (!AppUtils.isBlank(brief.avatar)) {
                                                ImageLoader.getInstance().displayImage(brief.avatar, popupAvatar);
                                            }
                                            if (!AppUtils.isBlank(brief.nickname)) {
                                                popupNickname.setText(brief.nickname);
                                                popupNickname.setCompoundDrawablePadding(4);
                                                // Both icon fields are cleared first so that a
                                                // non-VIP brief does not keep the VIP icon from an
                                                // earlier user.
                                                genderDrawable = null;
                                                vipDrawable = null;
                                                if (brief.gender.equals("M")) {
                                                    genderDrawable = VoiceCardDetailActivity.this.getResources().getDrawable(R.drawable.icon_male);
                                                } else {
                                                    genderDrawable = VoiceCardDetailActivity.this.getResources().getDrawable(R.drawable.icon_female);
                                                }
                                                genderDrawable.setBounds(0, 0, AppUtils.dpToPx(VoiceCardDetailActivity.this, 14), AppUtils.dpToPx(VoiceCardDetailActivity.this, 14));
                                                String is_vip = brief.is_vip;
                                                // is_vip is a numeric string; any positive value
                                                // adds a 24dp VIP icon on the left, while the gender
                                                // icon goes on the right.
                                                if (is_vip != null && Integer.parseInt(is_vip) > 0) {
                                                    vipDrawable = VoiceCardDetailActivity.this.getResources().getDrawable(R.drawable.lanroza_vip_);
                                                    vipDrawable.setBounds(0, 0, AppUtils.dpToPx(VoiceCardDetailActivity.this, 24), AppUtils.dpToPx(VoiceCardDetailActivity.this, 24));
                                                }
                                                popupNickname.setCompoundDrawables(VoiceCardDetailActivity.this.vipDrawable, null, genderDrawable, null);
                                            }
                                            popupGemView.setText(String.format(VoiceCardDetailActivity.this.getString(R.string.label_gem_num), brief.gem_num));
                                            SpannableBuilder spannable = new SpannableBuilder();
                                            spannable.append(getString(R.string.view_photos), new ForegroundColorSpan(ContextCompat.getColor(VoiceCardDetailActivity.this, R.color.highlight_blue)));
                                            // The photo count is appended in grey after a
                                            // separator only when it is a positive number;
                                            // otherwise only the blue link text is shown.
                                            if (!AppUtils.isBlank(brief.photo_num) && Integer.parseInt(brief.photo_num) > 0) {
                                                spannable.append("    \u00b7    " + brief.photo_num + "张相片", new ForegroundColorSpan(ContextCompat.getColor(VoiceCardDetailActivity.this, R.color.text_grey)));
                                            }
                                            popupPhotoView.setText(spannable);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onReqFailed(Object result) {
                                String responseText = (String) result;
                            }
                        });
                        call.enqueue(callback);
                    }
                }
                break;
            }
            case R.id.pop_user_give_gem: {/* 赠送宝石 */
                // Opens payment for a gift to the card author, with pay_step 7, and then closes
                // the profile popup.
                if (card != null && !AppUtils.isBlank(card.uid)) {
                    Intent payIntent = new Intent(VoiceCardDetailActivity.this, PayActivity.class);
                    payIntent.putExtra("pay_type", "give_gem");
                    payIntent.putExtra("pay_step", 7);
                    payIntent.putExtra("pay_action", "give_gem");
                    payIntent.putExtra("uid", card.uid);
                    this.startActivity(payIntent);
                    CommonUtils.dismissPopup(userPopup);
                }
                break;
            }
            case R.id.pop_user_photo: {/* 查看相片 */
                // Asks for all of the author's photos; a successful list opens the photo viewer at
                // index 0 with type 3.
                FormBody.Builder builder = new FormBody.Builder();
                builder.add("user_id", AppConfig2.userId);
                builder.add("access_token", AppConfig2.accessToken);
                builder.add("all", "1");
                builder.add("uid", card.uid);
                formBody = builder.build();
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(TextHelper.wrap("user_photo_list"));
                requestBuilder.post(formBody);
                request = requestBuilder.build();
                call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                callback = new RequestCallback(new PhotoListCallback() {
                    @Override
                    public void onReqSuccess(Object result) {
                        String responseText = (String) result;
                        if (!AppUtils.isBlank(responseText)) {
                            try {
                                Gson gson = new Gson();
                                Type type = new UserPhotoListToken(this).getType();
                                JSONResult listResult = gson.fromJson(responseText, type);
                                if (listResult != null && listResult.code == 0 && listResult.data != null) {
                                    Intent photoIntent = new Intent(VoiceCardDetailActivity.this, OriginalPhotoActivity.class);
                                    photoIntent.putExtra("type", 3);
                                    photoIntent.putParcelableArrayListExtra("content", (ArrayList) listResult.data);
                                    photoIntent.putExtra("position", 0);
                                    VoiceCardDetailActivity.this.startActivity(photoIntent);
                                }
                            } catch (JsonParseException ex) {
                                ex.printStackTrace();
                            }
                        }
                        // The popup is closed whether the list arrived, was blank or failed to
                        // parse.
                        CommonUtils.dismissPopup(userPopup);
                    }

                    @Override
                    public void onReqFailed(Object result) {
                        String responseText = (String) result;
                        CommonUtils.dismissPopup(userPopup);
                    }
                });
                call.enqueue(callback);
                break;
            }
            /* 用户简介弹窗 私信 */
            case R.id.pop_user_private_chat: {
                // Works like the card's chat entry, and also closes the profile popup on every
                // outcome, including a failed request.
                checkInChat(card);
                if (inChatList > 0) {
                    openChat(card);
                    CommonUtils.dismissPopup(userPopup);
                } else {
                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("user_id", AppConfig2.userId);
                    builder.add("access_token", AppConfig2.accessToken);
                    formBody = builder.build();
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(TextHelper.wrap("user_chat_start_list"));
                    requestBuilder.post(formBody);
                    request = requestBuilder.build();
                    call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                    callback = new RequestCallback(new StringListCallback() {
                        @Override
                        public void onReqFailed(Object result) {
                            String responseText = (String) result;
                            CommonUtils.dismissPopup(userPopup);
                        }

                        @Override
                        public void onReqSuccess(Object result) {
                            String responseText = (String) result;
                            if (!AppUtils.isBlank(responseText)) {
                                try {
                                    Gson gson = new Gson();
                                    Type type = new DetailStringListType(this).getType();
                                    JSONResult listResult = gson.fromJson(responseText, type);
                                    if (listResult != null && listResult.code == 0 && listResult.data != null) {
                                        for (int i = 0; i < ((List) listResult.data).size(); i++) {
                                            if (!AppUtils.isBlank(chatUids)) {
                                                chatUids += ",";
                                            }
                                            chatUids += (String) ((List) listResult.data).get(i);
                                        }
                                        SharedPreferences.Editor editor = cardPrefs.edit();
                                        editor.putString("card_chat_uids", chatUids);
                                        editor.apply();
                                    }
                                } catch (JsonParseException ex) {
                                    ex.printStackTrace();
                                }
                            }
                            checkInChat(card);
                            if (inChatList > 0) {
                                openChat(card);
                            } else {
                                Intent albumIntent = new Intent(VoiceCardDetailActivity.this, CardAlbumActivity.class);
                                albumIntent.putExtra("type", 2);
                                albumIntent.putExtra("content", card);
                                startActivity(albumIntent);
                            }
                            CommonUtils.dismissPopup(userPopup);
                        }
                    });
                    call.enqueue(callback);
                }
                break;
            }
            case R.id.card_trans_close: {
                CommonUtils.dismissPopup(translationPopup);
                break;
            }
            case R.id.card_longclick_tip2: {
                // Storing flag 1 keeps the tip hidden on later visits as well as now.
                SharedPreferences.Editor editor = cardPrefs.edit();
                editor.putInt("flag", 1);
                editor.apply();
                translateTipLayout.setVisibility(View.GONE);
                break;
            }
        }
        // The single start point for the branches above that only set intent.
        if (intent != null) {
            this.startActivity(intent);
        }
    }

    /**
     * Splits chatUids on commas and raises inChatList to 1 when the item's uid is one of the
     * parts. "7,12" matches uid 12, and a blank list or a null item leaves the flag as it was.
     * Nothing here lowers the flag.
     */
    private void checkInChat(UserVoiceCard item) {
        if (!AppUtils.isBlank(chatUids)) {
            List<String> uidList = Arrays.asList(chatUids.split(","));
            if (item !=null && !AppUtils.isBlank(item.uid)) {
                if (uidList.contains(item.uid)) inChatList = 1;
            }
        }
    }

    /**
     * Hands the whole card to the private chat screen with from set to 3.
     */
    private void openChat(UserVoiceCard item) {
        Intent intent = new Intent(VoiceCardDetailActivity.this, PrivateChatActivity.class);
        intent.putExtra("content", item);
        intent.putExtra("from", 3);
        this.startActivity(intent);
    }

    /**
     * Set when the translation popup opens or its count link is tapped. The list, submit and
     * delete requests all send it.
     */
    private String translateCardId;
    /**
     * playPosition is reset to 0 by stopTimer.
     */
    long playPosition = 0;
    /**
     * The done_it value of the latest first page. While it is 0, no rows are shown and a
     * no-translations message appears instead.
     */
    private int loadedCount;
    /**
     * requestPage is the page of the current request and lastLoadedPage is the last page that
     * returned rows; page 1 resets the latter to 0.
     */
    int lastLoadedPage = 0, requestPage = 1;
    /**
     * loadingFlag is true while a page request is in flight; hasMore says whether the last page
     * was full.
     */
    boolean loadingFlag, hasMore = false;
    List<CardTrans> translations = new ArrayList<CardTrans>();
    /**
     * The total from the server, kept as a string and reused when a later first page leaves the
     * total blank.
     */
    private String totalTrans = "0";

    /**
     * Loads one page of translations for translateCardId into translations. Page 1 replaces the
     * rows and rebuilds the header and the count, while later pages append. Paging state lives in
     * fields that the listener reads when the answer arrives.
     */
    void loadTranslations(int page) {
        this.loadingFlag = true;
        this.requestPage = page;
        if (page == 1) {
            lastLoadedPage = 0;
        }
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", AppConfig2.userId);
        builder.add("access_token", AppConfig2.accessToken);
        builder.add("card_id", translateCardId);
        builder.add("page", String.valueOf(page));
        formBody = builder.build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(TextHelper.wrap("card_translation_list"));
        requestBuilder.post(formBody);
        request = requestBuilder.build();
        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        RequestCallback callback = new RequestCallback(new CardTransCallback() {
            @Override
            public void onReqSuccess(Object result) {
                String responseText = (String) result;
                try {
                    Gson gson = new Gson();
                    Type type = new CardTransTypeToken(this).getType();
                    JSONResult listResult = gson.fromJson(responseText, type);
                    if (listResult != null && listResult.code == 0) {
                        // Page 1 clears the old rows before anything else. done_it decides whether
                        // the list is shown at all; when it is missing, loadedCount keeps its
                        // earlier value.
                        if (requestPage == 1) {
                            translations.clear();
                            if (listResult.info != null) {
                                if (listResult.info.get("done_it") != null && !AppUtils.isBlank(listResult.info.get("done_it").toString())) {
                                   loadedCount = Integer.parseInt(listResult.info.get("done_it").toString());
                                }
                                if (loadedCount > 0) {
                                    ViewGroup.LayoutParams layoutParams = translationList.getLayoutParams();
                                    // The list is fixed at two fifths of the screen height, so
                                    // 1920 px gives 768 px.
                                    layoutParams.height = WytApplication.screenHeight * 2 / 5;/* 翻译列表 高度 */
                                    translationList.setLayoutParams(layoutParams);
                                    translateHeaderView.setVisibility(View.VISIBLE);
                                    if (!AppUtils.isBlank(listResult.info.get("total").toString())) {
                                        totalTrans = listResult.info.get("total").toString();
                                    }
                                    SpannableBuilder spannable = new SpannableBuilder();
                                    String content;
                                    ForegroundColorSpan colorSpan ;
                                    // A positive total becomes "N条" in the count format with the
                                    // word 查看 removed. A zero total fills the placeholder with an
                                    // empty string. Both forms are blue.
                                    if (Integer.parseInt(totalTrans) > 0 ){
                                        content = String.format(getString(R.string.label_trans_count), listResult.info.get("total").toString() + "条");
                                        content = content.replace("查看", "");
                                        colorSpan = new ForegroundColorSpan(ContextCompat.getColor(VoiceCardDetailActivity.this, R.color.highlight_blue));
                                    }else {
                                        content = String.format(getString(R.string.label_trans_count), "");
                                        colorSpan = new ForegroundColorSpan(ContextCompat.getColor(VoiceCardDetailActivity.this, R.color.highlight_blue));
                                    }
                                    spannable.append(content, colorSpan);
                                    allTransView.setText(spannable);
                                    // The card's count is updated so that the next opening of the
                                    // popup shows the new total.
                                    card.trans_count = totalTrans;
                                }
                            }
                        }
                        if (loadedCount > 0) {
                            if (listResult.data != null) {
                                translations.addAll((Collection) listResult.data);
                                if (((List) listResult.data).size() > 0) lastLoadedPage = requestPage;
                                // Pages hold 20 rows: 20 rows means another page may exist, while
                                // 7 rows or none ends paging.
                                hasMore = ((List) listResult.data).size() < 20 ? false : true;
                            } else {
                                hasMore = false;
                            }
                        } else {
                            hasMore = false;
                        }
                    }
                } catch (JsonParseException ex) {
                    ex.printStackTrace();
                }
                loadingFlag = false;
                // Page 1 has cleared the rows even when the list is not shown, so the list is told
                // either way.
                adapter.notifyDataSetChanged();
                // With rows to show, the footer follows hasMore; otherwise a no-translations
                // message appears.
                if (loadedCount > 0) {
                    setFooterVisible(hasMore);
                } else {
                    CommonUtils.showSneaker(VoiceCardDetailActivity.this, getString(R.string.no_trans), R.color.warning_red);
                }

            }

            @Override
            public void onReqFailed(Object result) {
                String responseText = (String) result;
            }
        });
        call.enqueue(callback);
    }


    /**
     * Binds the activity's translations list into rows and deletes the user's own translations.
     * Its fields are shared across all getView calls, so they only hold the row being drawn.
     */
    class TranslationAdapter extends BaseAdapter implements View.OnClickListener {
        private Context context;
        private CardTrans currentItem;
        private Drawable genderDrawable, vipDrawable;

        public TranslationAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // The count follows the activity's list directly, so notifyDataSetChanged must follow
            // every change to it.
            return translations == null ? 0 : translations.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Views are looked up once per inflated row and kept in the holder tag. A recycled row
            // only has the views that a branch below sets on each call.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.listitem_card_translation, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            currentItem = translations.get(position);
            if (!AppUtils.isBlank(currentItem.avatar)) {
                ImageLoader.getInstance().displayImage(currentItem.avatar, holder.avatarView);
            }
            if (!AppUtils.isBlank(currentItem.nickname)) {
                holder.nicknameView.setText(currentItem.nickname);
                holder.nicknameView.setCompoundDrawablePadding(4);
                genderDrawable = null;
                vipDrawable = null;
                // The same icon rules as the nickname in the profile popup: a gender icon on the
                // right and a VIP icon on the left for a positive is_vip.
                if (currentItem.gender.equals("M")) {
                    genderDrawable = VoiceCardDetailActivity.this.getResources().getDrawable(R.drawable.icon_male);
                } else {
                    genderDrawable = VoiceCardDetailActivity.this.getResources().getDrawable(R.drawable.icon_female);
                }
                genderDrawable.setBounds(0, 0, AppUtils.dpToPx(context, 14), AppUtils.dpToPx(context, 14));
                String is_vip = currentItem.is_vip;
                if (is_vip != null && Integer.parseInt(is_vip) > 0) {
                    vipDrawable = VoiceCardDetailActivity.this.getResources().getDrawable(R.drawable.lanroza_vip_);
                    vipDrawable.setBounds(0, 0, AppUtils.dpToPx(context, 24), AppUtils.dpToPx(context, 24));
                }
                holder.nicknameView.setCompoundDrawables(vipDrawable, null, genderDrawable, null);
            }
            // isowner is a numeric string; a positive value shows the badge on the row.
            if (!AppUtils.isBlank(currentItem.isowner) && Integer.parseInt(currentItem.isowner) > 0) {
                holder.badgeView.setVisibility(View.VISIBLE);
            } else {
                holder.badgeView.setVisibility(View.GONE);
            }
            holder.contentView.setText(currentItem.content);
            if (!AppUtils.isBlank(currentItem.edit_time)) {
                holder.timeView.setText(AppUtils.formatTimeAgo(currentItem.edit_time, true));
            }
            // The tag stores the row position so that onClick can read which row was tapped.
            if (!AppUtils.isBlank(currentItem.uid) && currentItem.uid.equals(AppConfig2.userId)) {/* 本人的翻译可删除 */
                holder.deleteView.setVisibility(View.VISIBLE);
                holder.deleteView.setOnClickListener(this);
                holder.deleteView.setTag(position);
            } else {
                holder.deleteView.setVisibility(View.GONE);
                holder.deleteView.setOnClickListener(null);
            }
            return convertView;
        }

        protected class ViewHolder {
            private RoundedImageView avatarView;
            private TextView nicknameView, contentView, timeView, deleteView, badgeView;

            public ViewHolder(View convertView) {
                avatarView = (RoundedImageView) convertView.findViewById(R.id.trans_item_uavatar);
                nicknameView = (TextView) convertView.findViewById(R.id.trans_item_uname);
                contentView = (TextView) convertView.findViewById(R.id.trans_item_content);
                timeView = (TextView) convertView.findViewById(R.id.trans_item_time);
                deleteView = (TextView) convertView.findViewById(R.id.trans_item_del);
                deleteView.getPaint().setFakeBoldText(true);
                badgeView = (TextView) convertView.findViewById(R.id.trans_item_owner);
            }
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.trans_item_del) {
                // Reads the position stored by getView; a negative tag does nothing.
                final int position = (Integer) v.getTag();
                if (position > -1) {
                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("user_id", AppConfig2.userId);
                    builder.add("access_token", AppConfig2.accessToken);
                    builder.add("card_id", translateCardId);
                    formBody = builder.build();
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(TextHelper.wrap("card_translation_delete"));
                    requestBuilder.post(formBody);
                    request = requestBuilder.build();
                    Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                    RequestCallback callback = new RequestCallback(new ResultListener() {
                        @Override
                        public void onReqSuccess(Object result) {
                            String responseText = (String) result;
                            if (!AppUtils.isBlank(responseText)) {
                                JSONResult resultObject = JSONCommonResult.fromJsonString(responseText);
                                if (resultObject != null && resultObject.code == 0) {
                                    CommonUtils.showSneaker(VoiceCardDetailActivity.this, getString(R.string.card_trans_deleted), R.color.theme_color);
                                    // On success the list is reloaded from page 1, which replaces
                                    // every row and refreshes the count.
                                    loadTranslations(1);
                                }
                            }
                        }

                        @Override
                        public void onReqFailed(Object result) {
                            String responseText = (String) result;
                        }
                    });
                    call.enqueue(callback);
                }
            }
        }
    }

    /**
     * A visible footer is 55dp tall, and a hidden one is 1dp and gone. Only call this after the
     * translation popup exists, since listFooter is created there.
     */
    void setFooterVisible(boolean visible) {
        ViewGroup.LayoutParams params = listFooter.getLayoutParams();
        if (visible) {
            params.height = AppUtils.dpToPx(this, 55);
            listFooter.setVisibility(View.VISIBLE);
        } else {
            listFooter.setVisibility(View.GONE);
            params.height = AppUtils.dpToPx(this, 1);
        }
    }

    /**
     * Called by the receiver for the three actions registered in onCreate. A removal from an album
     * reloads the card and shows a message, and an edit only reloads it.
     */
    @Override
    public void onSessionRestart(Context context, Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case "com.ralvelin.lanroza.REMOVETO_ALBUM":{
                loadCardDetail();
                CommonUtils.showSneaker(this, getString(R.string.card_removed_from_album), R.color.theme_color);
                break;
            }
            case "com.ralvelin.lanroza.EDIT_CARD":{
                loadCardDetail();
                break;
            }
            case "com.ralvelin.lanroza.ADDTO_ALBUM":{
                String card_id = intent.getStringExtra("card_id");
                // Adding to an album reloads only when the broadcast names this card.
                if (!AppUtils.isBlank(card_id) && card_id.equals(this.card.card_id)) {
                    loadCardDetail();
                }
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is stopped and released once, then set to null so the check is not passed
        // again.
        if (player != null){
            player.stop(true);
            player.release();
            player = null;
        }
        // Ends the registration made in onCreate.
        if (receiver != null && broadcastManager != null) {
            broadcastManager.unregisterReceiver(receiver);
        }
    }

    /**
     * Creates the timer only when none exists, and creates the task only together with a new
     * timer.
     */
    void startTimer() {
        if (timer == null) {
            timer = new Timer();
            if (timerTask == null) {
                timerTask = new CardTimerTask(this);
            }
        }
    }

    /**
     * Cancels and clears both the timer and the task, so the next startTimer builds fresh ones,
     * and resets the playback position to 0.
     */
    void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        playPosition = 0L;
    }

    /**
     * The card_detail listener. FinishActivityRunnable closes the screen through its activity.
     */
    abstract class CardLoadCallback implements ResultListener {
        final VoiceCardDetailActivity activity = VoiceCardDetailActivity.this;
    }

    /**
     * The card_like listener. FadeOutRunnable hides the like animation through detailActivity.
     */
    abstract class LikeCallback implements ResultListener {
        final VoiceCardDetailActivity detailActivity = VoiceCardDetailActivity.this;
    }

    /** The user_brief listener. */
    abstract class UserBriefCallback implements ResultListener {
    }

    /** The card_translation_list listener. */
    abstract class CardTransCallback implements ResultListener {
    }

    /** The card_post listener, whose data is a map. */
    abstract class MapResultCallback implements ResultListener {
    }

    /** The user_chat_start_list listeners, whose data is a list of uids. */
    abstract class StringListCallback implements ResultListener {
    }

    /** The user_photo_list listener. */
    abstract class PhotoListCallback implements ResultListener {
    }

    /**
     * Messages with what 1 carry a position in milliseconds under the time key. It is formatted
     * and followed by a slash, as the elapsed part of the elapsed and total label.
     */
    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                Bundle bundle = msg.getData();
                long position = bundle.getLong("time");
                timeView.setText(AppUtils.formatTimestamp(position) + "/");

            }
        }
    };


}
