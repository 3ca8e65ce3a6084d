/*
 * Runs the screen where a user writes or picks a card text, records it as voice and uploads it.
 * Text comes from a server seed fetched by level through card_seed, or from an existing card
 * fetched through card_detail. The record button stays disabled until there is text or the
 * recognizer checkbox is ticked. Capture goes through either AudioRecorder or the speech
 * recognizer writing a PCM file; both end in AudioConvertTask, which encodes to mp3Path and posts
 * to ActivityHandler to show the play, re-record and send controls. One Timer counts seconds
 * through elapsedTime for both recording and playback, and ends a recording at 60 seconds.
 */
package com.lanroza.activity;

import android.Manifest.permission;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.AudioEncoder;
import cn.zalnera.AudioEncoderS;
import cn.zalnera.CommonUtils;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.ralvelin.lanroza.model.User;
import com.ralvelin.lanroza.model.UserVoiceCard;
import com.ralvelin.lanroza.model.VoiceCard;
import com.lanroza.utils.AppHelper;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.ralvelin.lanroza.views.AudioRecorder;
import com.ralvelin.lanroza.views.MyScrollView;
import com.ralvelin.lanroza.views.SoftKeyBoardListener;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.callback.ConfigItems;
import com.mylhyl.circledialog.callback.ConfigSubTitle;
import com.mylhyl.circledialog.callback.ConfigTitle;
import com.mylhyl.circledialog.params.ButtonParams;
import com.mylhyl.circledialog.params.ItemsParams;
import com.mylhyl.circledialog.params.SubTitleParams;
import com.mylhyl.circledialog.params.TitleParams;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.zalnera.RequestFactory;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Request;
import okhttp3.FormBody;

public class VoiceCardActivity extends AppCompatActivity implements View.OnClickListener,
        WytBroadcastReceiver.SessionRestartListener, EventListener {
    /**
     * Taken from the "type" extra. A value of 1 edits or files an existing card, or gives free
     * input when no card_id comes with it; any other value starts from a server seed.
     */
    private int pageType;
    /**
     * Recreated by startTimer after each stopTimer, because a cancelled Timer or TimerTask cannot
     * be scheduled again; stopTimer nulls both so the next start builds fresh ones.
     */
    private Timer timer;
    private TimerTask timerTask;
    // 音频文件录制器
    private AudioRecorder audioRecorder;
    /**
     * Whole seconds of the last recording, sent as the "duration" form part with an uploaded file.
     * It is set from the timer on the recognizer path and from AudioRecorder.stopRecoding on the
     * recorder path.
     */
    private int duration;

    /**
     * Four labels for the new-seed dialog; the tapped row's index plus one becomes level.
     */
    private String[] levelItems;

    /**
     * Sent as "level" to card_seed. It stays 0 for the first seed and becomes 1 to 4 after a
     * choice in the dialog.
     */
    private int level = 0;

    /**
     * Empty or null for a new card, filled from the "card_id" extra, and replaced by the id the
     * server returns after an upload.
     */
    private String cardId = "";
    /**
     * Keeps the id the screen was opened with, so an upload reply without a new id can decide
     * between closing the screen (an existing card was edited) and opening the album.
     */
    private String originalCardId = "";
    /**
     * File the recognizer is told to write raw audio into; AudioConvertTask reads it back for
     * encoding.
     */
    private String pcmPath = "";
    private Intent cardIntent;
    /**
     * Set when RECORD_AUDIO is held or granted. While it is false, a tap on the record button only
     * asks for permissions and does not start capture.
     */
    private boolean hasPermission = false;
    /**
     * Audio to play and upload; after a local recording it is mp3Path. A value beginning with
     * "http" is played but is not attached as a file on upload.
     */
    String audioPath;
    private ActivityHandler handler;
    private TextView titleView;
    private TextView remakeView;
    private TextView newGenView;
    private TextView freeInputView;
    TextView tipView;
    private TextView tipLabel;
    private RelativeLayout remakeLayout;
    EditText contentEdit, sourceEdit;
    private EditText remakeContentEdit, remakeSourceEdit;
    ImageView recordButton, reRecordButton, sendButton, playButton;
    private ImageView recordGif;
    private RelativeLayout typeLayout;
    private MyScrollView scrollView;
    LinearLayout startRecordLayout;
    private Button extraButton;
    private RequestBody requestBody;
    private Request request;
    /**
     * True between the tap that starts capture and the tap, or the 60-second tick, that stops it;
     * it decides which half of the iv_stop branch runs.
     */
    private boolean isRecording = false;
    /**
     * Milliseconds counted by the timer task in steps of 1000. It feeds the tip text during
     * recording and playback and the one-second minimum, and stopTimer resets it to 0.
     */
    private long elapsedTime = 0L;
    /**
     * Speech token read from preferences in onCreate; a new one is requested when it is blank.
     */
    String speechToken = "";
    SharedPreferences tokenPreferences;
    /**
     * Epoch milliseconds read from preferences; a value in the past, like a blank speechToken,
     * makes onCreate request a new token.
     */
    private long tokenExpireTime;

    private WytBroadcastReceiver receiver;

    /**
     * Reads the checkbox at call time. The path chosen when capture starts, the path chosen when
     * it stops, and the encoder picked in AudioConvertTask each follow the box as it stands at
     * that moment.
     */
    final boolean isOfflineSpeech() {
        return this.offlineSpeechCheckBox.isChecked();
    }

    private LocalBroadcastManager broadcastManager;
    private CheckBox offlineSpeechCheckBox;
    private EventManager asrManager;
    /**
     * From the "flag" extra, and only used with an existing card. With 0 the upload carries that
     * card_id; with 1 no card_id is sent, and origin_id is added only when the text still matches
     * userVoiceCard.
     */
    int flag = 0;
    private AnimationDrawable recordAnimation;

    private SimpleExoPlayer player;
    private MediaSource mediaSource;
    /**
     * Built once in onCreate with the app name as user agent, and reused for every media source
     * the play button creates.
     */
    private DataSource.Factory dataSourceFactory;

    private View toolbarView;
    private ImageButton backButton;
    private View hintPanel;
    private View contentPanel;
    private View recordPanel;
    /**
     * Compared with the edited text on upload when flag is 1; if both content and source still
     * match, its card_id goes out as origin_id.
     */
    UserVoiceCard userVoiceCard;

    /**
     * Last seed received from card_seed. It fills the remake overlay and, for a new card, supplies
     * origin_id when the text was left unchanged.
     */
    private VoiceCard seedCard;
    @Override
    public void onClick(View view) {
        // Dispatches clicks by view id. The iv_stop id belongs to recordButton, which both starts
        // and stops capture depending on isRecording.
        switch (view.getId()) {
            case R.id.tvRemake: {
                // Shows the current seed in an overlay that shakes and is hidden after 300 ms,
                // while loadSeed asks for a replacement at the same level in the background.
                remakeLayout.setVisibility(View.VISIBLE);
                Animation shakeTranslate = AnimationUtils.loadAnimation(this,
                        R.anim.card_remake_shake);
                remakeLayout.startAnimation(shakeTranslate);
                // The overlay is filled before loadSeed, so it holds the outgoing card rather than
                // the one about to arrive.
                if (seedCard != null) {
                    remakeContentEdit.setText(seedCard.content);
                    remakeSourceEdit.setText(seedCard.source);
                }
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        remakeLayout.setVisibility(View.GONE);
                    }
                }, 300L);
                loadSeed();
                break;
            }
            case R.id.ibBack:
                // The hardware back key is swallowed by onKeyDown, so this button is the way out.
                // It stops capture, the timer, the animation and playback before finishing.
                if (audioRecorder != null)
                    audioRecorder.stopRecoding();
                stopTimer();
                if (recordAnimation != null)
                    recordAnimation.stop();
                if (player != null) {
                    player.stop(true);
                }
                finish();
                break;
            case R.id.tvNewGen:
                // Lets the user pick a seed category from levelItems; cancelling makes no request.
                new CircleDialog.Builder()
                        .setTitle(getString(R.string.pop_seed_title))
                        .configTitle(new ConfigTitle() {
                            @Override
                            public void onConfig(TitleParams params) {
                                params.textColor = getResources().getColor(R.color.col_666666);
                                params.textSize = AppUtils.spToPx(VoiceCardActivity.this, 14);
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
                        .setItems(levelItems, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view,
                                                    int position, long id) {
                                // Row ids start at 0, so picking the third row (id 2) requests
                                // level 3.
                                level = (int) id + 1;
                                loadSeed();
                            }
                        })
                        .configItems(new ConfigItems() {
                            @Override
                            public void onConfig(ItemsParams params) {
                                params.textColor = getResources().getColor(R.color.col_main_theme_color);
                                params.textSize = AppUtils.spToPx(VoiceCardActivity.this, 18);
                            }
                        })
                        .setNegative(getString(R.string.cancel), null)
                        .configNegative(new ConfigButton() {
                            @Override
                            public void onConfig(ButtonParams params) {
                                params.textColor = getResources().getColor(R.color.col_main_theme_color);
                                params.textSize = AppUtils.
                                        spToPx(VoiceCardActivity.this, 18);
                            }
                        })
                        .show(getSupportFragmentManager());
                break;
            case R.id.tvFreeInput:
                // Switches a free-input screen to seed mode: the seed controls appear, and the
                // typed text is overwritten if a seed arrives with code 0.
                freeInputView.setVisibility(View.GONE);
                remakeView.setVisibility(View.VISIBLE);
                newGenView.setVisibility(View.VISIBLE);
                tipLabel.setVisibility(View.VISIBLE);
                loadSeed();
                break;
            case R.id.mImageView18:
                // Tapping a text field shows its cursor; the keyboard listener in onCreate hides
                // it again when the keyboard closes.
                contentEdit.setCursorVisible(true);
                break;
            case R.id.mImageView26:
                sourceEdit.setCursorVisible(true);
                break;
            case R.id.cb_offline_speech:
                // A checked box enables recording even with empty text, since the recognizer will
                // write the text. Unchecked, recording is enabled only when content is not blank.
                // Disabled means alpha 0.3 and no click listener.
                String text = contentEdit.getText().toString();
                if (offlineSpeechCheckBox.isChecked()) {
                    recordButton.setAlpha(1f);
                    tipView.setAlpha(1f);
                    recordButton.setOnClickListener(this);
                    contentEdit.setHint(R.string.hint_content_for_offline_speech);
                } else {
                    contentEdit.setHint(R.string.hint_content);
                    if (!AppUtils.isBlank(text)) {
                        recordButton.setAlpha(1f);
                        tipView.setAlpha(1f);
                        recordButton.setOnClickListener(this);
                    } else {
                        recordButton.setAlpha(0.3f);
                        tipView.setAlpha(0.3f);
                        recordButton.setOnClickListener(null);
                    }
                }
                break;
            case R.id.iv_send:
                // Builds the card_upload form: user id and token and the two texts, plus, for a
                // local recording, its duration and the file if it exists on disk.
                String content = contentEdit.getText().toString();
                String source = sourceEdit.getText().toString();
                MultipartBody.Builder builder = new MultipartBody.Builder();
                builder.setType(MultipartBody.FORM);
                builder.addFormDataPart("user_id", AppConfig2.userId);
                builder.addFormDataPart("access_token", AppConfig2.accessToken);
                builder.addFormDataPart("content", content);
                builder.addFormDataPart("source", source);
                // A path beginning with "http" is not a local file, so neither duration nor file
                // is sent for it.
                if (!AppUtils.isBlank(audioPath) && !audioPath.startsWith("http")) {
                    builder.addFormDataPart("duration", String.valueOf(duration));
                    File file = new File(audioPath);
                    if (file.exists())
                        builder.addFormDataPart("file", file.getName(), RequestBody.create(AppConfig2.mediaType, file));
                }
                // For a new card, origin_id links it to the seed only when both texts are exactly
                // the seed's. For an existing card with flag 1, the same test is made against
                // userVoiceCard.
                if (AppUtils.isBlank(cardId)) {
                    if (seedCard != null && content.equals(seedCard.content) && source.equals(seedCard.source))
                        builder.addFormDataPart("origin_id", seedCard.card_id);
                } else if (flag == 1) {
                    if (userVoiceCard != null && content.equals(userVoiceCard.content) && source.equals(userVoiceCard.source))
                        builder.addFormDataPart("origin_id", userVoiceCard.card_id);
                }
                // card_id is sent only when filing an existing card with flag 0; an edit with flag
                // 1 goes out without it.
                if (!AppUtils.isBlank(cardId) && flag == 0)
                    builder.addFormDataPart("card_id", cardId);
                requestBody = builder.build();
                // RequestFactory turns the form into a request for card_upload. OkHttp runs the
                // call off the main thread and reports to the wrapped listener.
                this.request = RequestFactory.buildRequest(new Request.Builder(), requestBody, "card_upload");
                final Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(this.request);
                RequestCallback<String> back = new RequestCallback<>(new VoiceCardCallback() {
                    @Override
                    public void onReqSuccess(Object data) {
                        // A reply with a code other than 0 does nothing, and an unparsable reply
                        // only prints a stack trace, so the user stays on this screen.
                        String result = (String) data;
                        Log.d("VoiceCard", "onReqSuccess: " + result);
                        try {
                            TypeToken<JSONResult<VoiceCard>> typeToken = new VoiceCardResultType(this);
                            Type type = typeToken.getType();
                            JSONResult<VoiceCard> jsonResult = new Gson().fromJson(result, type);
                            if (jsonResult != null && jsonResult.code == 0) {
                                // A reply carrying a card_id is a created card. The id is kept,
                                // the cached user's draft and card counts each go up by one, and
                                // the album opens for that id.
                                if (jsonResult.data != null && !AppUtils.isBlank(jsonResult.data.card_id)) {
                                    VoiceCardActivity.this.cardId = jsonResult.data.card_id;
                                    User user = User.getCurrentUser();
                                    if (user != null) {
                                        user.setDrafts(user.getDrafts() + 1);
                                        user.setCard_count(user.getCard_count() + 1);
                                    }
                                    // Per-user preferences hold the date of the last creation as
                                    // yyyy-MM-dd, so CREATE_CARD_OK is broadcast at most once per
                                    // day. A second card on the same day finds the stored date
                                    // equal to now and skips the broadcast.
                                    SharedPreferences sp = VoiceCardActivity.this.getSharedPreferences(AppConfig2.userId + "_user_info", Context.MODE_PRIVATE);
                                    String time = sp.getString("last_create_card_time", "");
                                    String now = AppUtils.formatNow(new SimpleDateFormat("yyyy-MM-dd"));
                                    if (AppUtils.isBlank(time) || !time.equals(now)) {
                                        SharedPreferences.Editor editor = sp.edit();
                                        editor.putString("last_create_card_time", now);
                                        editor.apply();
                                        VoiceCardActivity.this.cardIntent = new Intent();
                                        VoiceCardActivity.this.cardIntent.setAction("com.ralvelin.lanroza.CREATE_CARD_OK");
                                        LocalBroadcastManager.getInstance(VoiceCardActivity.this).sendBroadcast(VoiceCardActivity.this.cardIntent);
                                    }
                                    // Request code 0 routes the album's answer to
                                    // onActivityResult, which shows the added-to-album message on
                                    // RESULT_OK.
                                    VoiceCardActivity.this.cardIntent = new Intent(VoiceCardActivity.this, CardAlbumActivity.class);
                                    VoiceCardActivity.this.cardIntent.putExtra("card_id", VoiceCardActivity.this.cardId);
                                    VoiceCardActivity.this.cardIntent.putExtra("type", 1);
                                    VoiceCardActivity.this.startActivityForResult(VoiceCardActivity.this.cardIntent, 0);
                                } else {
                                    // A success without a card_id is treated as an update of the
                                    // current card. Listeners get EDIT_CARD; a screen opened for
                                    // an existing card closes, while one opened without a card
                                    // goes to the album.
                                    Intent intent = new Intent();
                                    intent.setAction("com.ralvelin.lanroza.EDIT_CARD");
                                    intent.putExtra("card_id", cardId);
                                    LocalBroadcastManager.getInstance(VoiceCardActivity.this).sendBroadcast(intent);
                                    if (!AppUtils.isBlank(originalCardId))
                                        finish();
                                    else {
                                        Intent intent2 = new Intent(VoiceCardActivity.this, CardAlbumActivity.class);
                                        intent2.putExtra("card_id", cardId);
                                        intent2.putExtra("type", 1);
                                        VoiceCardActivity.this.startActivityForResult(intent2, 0);
                                    }
                                }
                            }
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onReqFailed(Object errorMsg) {
                        // Any failure shows the same network error message; the error text itself
                        // is not shown.
                        String error = (String) errorMsg;
                        CommonUtils.showSneaker(VoiceCardActivity.this, getString(R.string.network_err_tip),
                                R.color.col_f44336);
                    }
                });

                call.enqueue(back);
                break;
            case R.id.iv_stop:
                // Switches the page to the recording look (grey background and bars, text panels
                // and seed controls hidden) before deciding whether this tap starts or stops
                // capture.
                scrollView.setBackgroundColor(ContextCompat.getColor(this, R.color.col_f2f2f2));

                AppHelper.setStatusBarColor2(this, 0xff50a36d, 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.col_f2f2f2));
                hintPanel.setVisibility(View.GONE);
                contentPanel.setVisibility(View.GONE);
                newGenView.setVisibility(View.GONE);
                tipLabel.setVisibility(View.GONE);
                remakeView.setVisibility(View.GONE);
                if (isRecording) {
                    titleView.setText(R.string.press_to_record);
                    // The first timer tick lands at 1000 ms, so elapsedTime under 1000 means no
                    // full second has passed. Such a take is discarded and the screen returns to
                    // its ready look without conversion.
                    if (elapsedTime < 1 * 1000) {
                        CommonUtils.showSneaker(this, getString(R.string.speak_too_short),
                                R.color.col_f44336);
                        stopTimer();
                        if (isOfflineSpeech()) {
                            // A too-short take is stopped on the same path that started it;
                            // nothing is converted and audioPath keeps its earlier value.
                            asrManager.send("asr.stop", null, null, 0, 0);
                        } else {
                            audioRecorder.stopRecoding();
                        }
                        isRecording = false;
                        recordButton.setImageResource(R.mipmap.icon_record_start);
                        tipView.setText(R.string.speak);
                        scrollView.setBackgroundColor(ContextCompat.getColor(this, R.color.col_main_theme_color));
                        AppHelper.setStatusBarColor2(this, 0xff5cbc7d, 0);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.col_main_theme_color));
                    } else {
                        // The recognizer path has no recorder to report the length, so the
                        // timer's whole seconds are kept before stopTimer zeroes them.
                        duration = (int) (elapsedTime / 1000);
                        stopTimer();
                        isRecording = false;
                        // The record button gives way to an animated image that runs until the
                        // conversion message (what 2) reaches ActivityHandler.
                        recordButton.setVisibility(View.GONE);
                        recordGif.setVisibility(View.VISIBLE);
                        this.recordAnimation = (AnimationDrawable) recordGif.getDrawable();
                        this.recordAnimation.start();
                        // Both branches hand AudioConvertTask the source file, mp3Path and a time
                        // string that becomes the "time" entry of the finished message.
                        if (isOfflineSpeech()) {
                            asrManager.send("asr.stop", null, null, 0, 0);
                            // The recognizer has been writing pcmPath, so it is stopped and that
                            // file is encoded.
                            new AudioConvertTask().execute(pcmPath, mp3Path, RequestFactory.newBuilder("").append(elapsedTime).toString());
                        } else {
                            // The recorder returns the length it measured, which overrides the
                            // timer-based value set above.
                            duration = audioRecorder.stopRecoding();
                            String audioFilePath = audioRecorder.getAudioFilePath();
                            new AudioConvertTask().execute(audioFilePath, mp3Path, RequestFactory.newBuilder("").append(duration).toString());
                        }
                    }
                } else {
                    // Runtime permissions are checked only on Marshmallow or later. When
                    // RECORD_AUDIO is missing, the request goes out with code 3 and this tap ends
                    // without capture, because hasPermission is still false.
                    if (CommonUtils.isMarshmallowOrLater()) {
                        if (CommonUtils.lacksPermission(permission.RECORD_AUDIO, this)) {
                            ActivityCompat.requestPermissions(this, new String[]{
                                    permission.READ_EXTERNAL_STORAGE,
                                    permission.RECORD_AUDIO,
                                    permission.READ_PHONE_STATE,
                                    permission.ACCESS_NETWORK_STATE,
                                    permission.INTERNET,
                                    permission.WRITE_EXTERNAL_STORAGE
                            }, 3);
                        } else {
                            this.hasPermission = true;
                        }
                    } else {
                        this.hasPermission = true;
                    }
                    // Recognizer mode clears the text so the partial results in onEvent start from
                    // an empty field.
                    if (this.isOfflineSpeech()) {
                        contentEdit.setText("");
                        freeInputView.setVisibility(View.GONE);
                    }
                    if (this.hasPermission) {
                        offlineSpeechCheckBox.setVisibility(View.GONE);
                        // Grows the type panel from 56% of the screen height plus 10 dp to 1.05
                        // times that over 800 ms, while its top margin shrinks from 12 dp.
                        // Example: a 2000 px screen with 10 dp = 30 px goes from 1150 to 1207.
                        final int passHeight = WytApplication.screenHeight * 56 / 100;
                        int passHeight2 = AppUtils.dpToPx(VoiceCardActivity.this, 10) + passHeight;
                        // anim2 has no listener of its own. anim's listener reads anim2's current
                        // value, which works because both start together with the same duration.
                        final ValueAnimator anim = ValueAnimator.ofInt(passHeight2, (int) (passHeight2 * 1.05));
                        final ValueAnimator anim2 = ValueAnimator.ofInt(AppUtils.dpToPx(VoiceCardActivity.this, 12), 0);
                        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                int dValue = (Integer) anim.getAnimatedValue();
                                int mValue = (Integer) anim2.getAnimatedValue();
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) typeLayout.getLayoutParams();
                                // Only positive margin values are written to the layout; a value
                                // of 0 is not applied.
                                if (mValue > 0)
                                    layoutParams.setMargins(AppUtils.dpToPx(VoiceCardActivity.this, 20), mValue, AppUtils.dpToPx(VoiceCardActivity.this, 20), 0);
                                VoiceCardActivity.this.typeLayout.getLayoutParams().height = dValue;
                                VoiceCardActivity.this.typeLayout.requestLayout();
                                // The record panel follows at the panel height minus 10 dp scaled
                                // by 1.05, for example 1207 minus 31.5 gives 1175.
                                VoiceCardActivity.this.recordPanel.getLayoutParams().height = (int) (dValue - AppUtils.dpToPx(VoiceCardActivity.this, 10) * 1.05);
                                VoiceCardActivity.this.recordPanel.requestLayout();
                            }
                        });
                        anim.setDuration(800);
                        anim.start();
                        anim2.setDuration(800);
                        anim2.start();
                        titleView.setText(R.string.release_to_stop);
                        // Any audio that is playing is paused before capture starts.
                        if (player != null) {
                            if (player.getPlayWhenReady()) {
                                player.setPlayWhenReady(false);
                            }
                        }
                        recordButton.setImageResource(R.mipmap.icon_record_t_stop);
                        isRecording = true;
                        // Counting restarts from 0 and the first tick is scheduled one second out,
                        // so the tip shows the starting time for a full second.
                        elapsedTime = 0L;
                        tipView.setText(AppUtils.formatTimestamp(elapsedTime));
                        startTimer();
                        timer.schedule(timerTask, 1000, 1000);
                        if (this.isOfflineSpeech()) {
                            // Creating pcmPath with its parent folders and then deleting it leaves
                            // the parent folders in place and the file name free for the
                            // recognizer to write.
                            File audioTempPath = new File(pcmPath);
                            if (!audioTempPath.exists()) {
                                audioTempPath.mkdirs();
                            }

                            if (new File(pcmPath).exists()) {
                                new File(pcmPath).delete();
                            }

                            // Recognizer settings serialised to JSON for asr.start; outfile points
                            // it at pcmPath, so the audio can be encoded after asr.stop.
                            Map<String, Object> params = new LinkedHashMap<String, Object>();
                            params.put("accept-audio-volume", false);
                            params.put("pid", 1737);
                            params.put("vad", "touch");
                            params.put("accept-audio-data", true);
                            params.put("outfile", pcmPath);
                            String json = new JSONObject(params).toString();
                            asrManager.send("asr.start", json, null, 0, 0);
                        } else {
                            // The recorder path names its file under voice_card; getAudioFilePath
                            // later gives the PCM file that is encoded.
                            audioRecorder.setAudioFileName("voice_card/voice_card");
                            audioRecorder.startRecording(VoiceCardActivity.this);
                        }
                    }
                }
                break;
            case R.id.iv_record:
                // Re-recording is refused while audio plays, since the reset below leaves the
                // player untouched.
                if (player != null && player.getPlayWhenReady()) {
                    CommonUtils.showSneaker(this, getString(R.string.playing),
                            R.color.col_f44336);
                    return;
                }
                // Restores the ready-to-record state: record button and checkbox back, text panels
                // shown, post-record buttons hidden and the page colours back to the theme.
                this.isRecording = false;
                this.offlineSpeechCheckBox.setVisibility(View.VISIBLE);
                this.recordButton.setVisibility(View.VISIBLE);
                this.recordButton.setImageResource(R.mipmap.icon_record_start);
                this.tipView.setVisibility(View.VISIBLE);
                this.tipView.setText(R.string.speak);
                hintPanel.setVisibility(View.VISIBLE);
                contentPanel.setVisibility(View.VISIBLE);
                this.freeInputView.setVisibility(View.VISIBLE);
                final int passHeight = WytApplication.screenHeight * 56 / 100;
                int passHeight2 = AppUtils.dpToPx(VoiceCardActivity.this, 10) + passHeight;
                // The same two animations as at capture start, run in reverse: height from 1.05
                // times back to the base size, and margin from 0 up to 12 dp.
                final ValueAnimator anim = ValueAnimator.ofInt((int) (passHeight2 * 1.05), passHeight2);
                final ValueAnimator anim2 = ValueAnimator.ofInt(0, AppUtils.dpToPx(VoiceCardActivity.this, 12));
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int dValue = (Integer) anim.getAnimatedValue();
                        int mValue = (Integer) anim2.getAnimatedValue();
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) typeLayout.getLayoutParams();
                        if (mValue > 0)
                            layoutParams.setMargins(AppUtils.dpToPx(VoiceCardActivity.this, 20), mValue, AppUtils.dpToPx(VoiceCardActivity.this, 20), 0);
                        typeLayout.getLayoutParams().height = dValue;
                        typeLayout.requestLayout();
                        recordPanel.getLayoutParams().height = (int) (dValue - AppUtils.dpToPx(VoiceCardActivity.this, 10) * 1.05);
                        recordPanel.requestLayout();
                    }
                });
                anim.setDuration(800);
                anim.start();
                anim2.setDuration(800);
                anim2.start();
                this.reRecordButton.setVisibility(View.GONE);
                this.sendButton.setVisibility(View.GONE);
                this.playButton.setVisibility(View.GONE);
                this.startRecordLayout.setVisibility(View.INVISIBLE);
                scrollView.setBackgroundColor(ContextCompat.getColor(this, R.color.col_main_theme_color));
                AppHelper.setStatusBarColor2(this, 0xff5cbc7d, 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.col_main_theme_color));
                break;
            case R.id.iv_play:
                // playWhenReady stands for "playing" here. A tap while it is true pauses and stops
                // the timer, which also resets elapsedTime to 0.
                if (player != null && player.getPlayWhenReady()) {
                    stopTimer();
                    this.playButton.setImageResource(R.mipmap.card_start);
                    player.setPlayWhenReady(false);
                } else if (!AppUtils.isBlank(this.audioPath)) {
                    // The player is made once and kept until onDestroy releases it. Each play tap
                    // prepares a new source from audioPath, so playback starts from the beginning.
                    if (player == null) {
                        player = ExoPlayerFactory.newSimpleInstance(
                                this, new DefaultTrackSelector());
                        player.addListener(new Player.EventListener() {
                            @Override
                            public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {

                            }

                            @Override
                            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                            }

                            @Override
                            public void onLoadingChanged(boolean isLoading) {

                            }

                            @Override
                            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                                switch (playbackState) {
                                    // Ready with playWhenReady means audio is running, so the
                                    // timer starts counting playback seconds from elapsedTime;
                                    // otherwise only the icon is reset.
                                    case Player.STATE_READY:
                                        if (playWhenReady) {
                                            tipView.setText(AppUtils.formatTimestamp(elapsedTime));
                                            startTimer();
                                            if (timerTask != null && timer != null) {
                                                timer.schedule(timerTask, 1000, 1000);
                                            }
                                            playButton.setImageResource(R.mipmap.icon_record_t_stop);
                                        } else {
                                            playButton.setImageResource(R.mipmap.card_start);
                                        }
                                        break;
                                    // At the end the timer and tip are cleared and playWhenReady
                                    // is dropped, so the next tap on play takes the prepare branch
                                    // again.
                                    case Player.STATE_ENDED:
                                        stopTimer();
                                        tipView.setText("");
                                        playButton.setImageResource(R.mipmap.card_start);
                                        player.setPlayWhenReady(false);
                                        break;
                                }
                            }

                            @Override
                            public void onRepeatModeChanged(int repeatMode) {

                            }

                            @Override
                            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                            }

                            @Override
                            public void onPlayerError(ExoPlaybackException error) {

                            }

                            @Override
                            public void onPositionDiscontinuity(int reason) {

                            }

                            @Override
                            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                            }

                            @Override
                            public void onSeekProcessed() {

                            }
                        });
                    }
                    // The data source factory from onCreate lets ExtractorMediaSource read both
                    // local file paths and http URLs parsed from audioPath.
                    mediaSource = new ExtractorMediaSource.Factory(
                            dataSourceFactory).
                            createMediaSource(Uri.parse(audioPath));

                    player.prepare(mediaSource);

                    player.setPlayWhenReady(true);
                }
                break;
        }
    }

    /**
     * Encodes the captured PCM into mp3Path off the main thread, then posts message 2 so
     * ActivityHandler swaps in the post-record controls. It expects exactly three strings (source,
     * target and time text); any other count does nothing and posts no message.
     */
    private class AudioConvertTask extends AsyncTask<String, Integer, Object> {
        AudioConvertTask() {
        }

        @Override
        protected Object doInBackground(String... convertParams) {
            // Both encoders take the source path and the mp3 target; the checkbox state at this
            // moment picks which one runs.
            if (convertParams.length == 3) {
                if (VoiceCardActivity.this.isOfflineSpeech()) {
                    AudioEncoderS.convertPCMtoMP3(convertParams[0], convertParams[1]);
                } else {
                    AudioEncoder.convertPCMtoMP3(convertParams[0], convertParams[1]);
                }
                Message msg = new Message();
                msg.what = 2;
                Bundle b = new Bundle();
                b.putString("time", convertParams[2]);
                msg.setData(b);
                handler.sendMessage(msg);
            }
            return null;
        }
    }

    /**
     * Target of every conversion: the audio root, then the user id folder when a user id is set,
     * then voice_card.mp3, built in onCreate.
     */
    private String mp3Path;

    /**
     * Only builds the Timer and its task; callers schedule the task themselves with a one-second
     * delay and period. When a timer already exists nothing is created, and a task is created only
     * together with a new timer.
     */
    private void startTimer() {
        if (this.timer == null) {
            this.timer = new Timer();
            if (this.timerTask == null) {
                this.timerTask = new TimerTask() {

                    @Override
                    public void run() {
                        // Runs on the Timer thread, so views are reached only through handler
                        // messages. On the 60th tick elapsedTime reaches 60000 and message 3 is
                        // sent instead of a time update, which makes the handler click the record
                        // button to end capture.
                        elapsedTime += 1000;
                        Message message = new Message();
                        if (elapsedTime >= 60 * 1000) {
                            message.what = 3;
                        } else {
                            message.what = 1;
                            Bundle bundle = new Bundle();
                            bundle.putLong("time", elapsedTime);
                            message.setData(bundle);
                        }
                        handler.sendMessage(message);
                    }
                };
            }
        }
    }

    /**
     * Cancels and drops both objects so startTimer can build new ones, then zeroes elapsedTime;
     * with no timer running it only zeroes elapsedTime.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        elapsedTime = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The launch extras are read first, because pageType, cardId and flag decide which panels,
        // title and requests are set up below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_card);
        Intent intent = getIntent();
        pageType = intent.getIntExtra("type", 0);
        cardId = intent.getStringExtra("card_id");
        flag = intent.getIntExtra("flag", 0);
        originalCardId = cardId;
        // The order matches the seed dialog rows; the row index plus one is the level sent to
        // card_seed.
        levelItems = new String[]{
                getString(R.string.hot_team),
                getString(R.string.hot_event),
                getString(R.string.hot_time),
                getString(R.string.hot_person)
        };
        mp3Path = AppConfig2.audioPath;
        // The user id folder is added to mp3Path only when a user id is set, whereas pcmPath below
        // includes the user id unconditionally.
        if (!AppUtils.isBlank(AppConfig2.userId)) {
            mp3Path = RequestFactory.concat(new StringBuilder().append(mp3Path), AppConfig2.userId, "/");
        }
        mp3Path = RequestFactory.concat(new StringBuilder(), mp3Path, "voice_card.mp3");
        // The encoder writes the mp3 only into an existing folder.
        new File(mp3Path).getParentFile().mkdirs();
        pcmPath = RequestFactory.concat(new StringBuilder().append(AppConfig2.audioPath), AppConfig2.userId, "/voice_card/temp_voice_card.pcm");
        pcmPath.replace(".pcm", ".wav");
        dataSourceFactory = new DefaultDataSourceFactory(this, getString(R.string.app_name));
        handler = new ActivityHandler(this);
        // The stored speech token and its expiry are loaded here; together they decide below
        // whether a new token is requested.
        tokenPreferences = getSharedPreferences(AppConfig2.tokenPrefsName, Context.MODE_PRIVATE);
        speechToken = tokenPreferences.getString(AppConfig2.tokenKey, "");
        tokenExpireTime = tokenPreferences.getLong(AppConfig2.tokenExpireKey, 0);
        // Listens on the local broadcast bus for two actions, of which onSessionRestart acts only
        // on ADDTO_ALBUM; onDestroy unregisters the receiver.
        receiver = new WytBroadcastReceiver(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralvelin.lanroza.ADDTO_ALBUM");
        filter.addAction("com.ralvelin.lanroza.RESAMPLER_CARD_AUDIO");
        broadcastManager.registerReceiver(receiver, filter);

        backButton = (ImageButton) findViewById(R.id.ibBack);
        backButton.setImageResource(R.mipmap.btn_back);
        backButton.setOnClickListener(this);
        extraButton = (Button) findViewById(R.id.btExtra);
        extraButton.setVisibility(View.GONE);
        toolbarView = findViewById(R.id.toolbar);
        toolbarView.setVisibility(View.GONE);
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.getPaint().setFakeBoldText(true);
        hintPanel = findViewById(R.id.view_hint);
        contentPanel = findViewById(R.id.view_content);
        recordPanel = findViewById(R.id.view_record);
        remakeLayout = (RelativeLayout) findViewById(R.id.rl_remake);
        // The four card panels all get 56% of the screen height, and their widths shrink by 40, 62
        // and 84 dp, making them progressively narrower.
        ViewGroup.LayoutParams layoutParams = remakeLayout.getLayoutParams();
        layoutParams.width = WytApplication.screenWidth - AppUtils.dpToPx(this, 40);
        layoutParams.height = WytApplication.screenHeight * 56 / 100;
        remakeLayout.setLayoutParams(layoutParams);
        ViewGroup.LayoutParams layoutParams2 = recordPanel.getLayoutParams();
        layoutParams2.width = WytApplication.screenWidth - AppUtils.dpToPx(this, 40);
        layoutParams2.height = WytApplication.screenHeight * 56 / 100;
        recordPanel.setLayoutParams(layoutParams2);
        ViewGroup.LayoutParams layoutParams3 = contentPanel.getLayoutParams();
        layoutParams3.width = WytApplication.screenWidth - AppUtils.dpToPx(this, 62);
        layoutParams3.height = WytApplication.screenHeight * 56 / 100;
        contentPanel.setLayoutParams(layoutParams3);
        ViewGroup.LayoutParams layoutParams4 = hintPanel.getLayoutParams();
        layoutParams4.width = WytApplication.screenWidth - AppUtils.dpToPx(this, 84);
        layoutParams4.height = WytApplication.screenHeight * 56 / 100;
        hintPanel.setLayoutParams(layoutParams4);
        // The type panel is 10 dp taller than the panels, and its height animates between this
        // base and 1.05 times it.
        typeLayout = findViewById(R.id.rl_type);
        ViewGroup.LayoutParams recordLayoutParams = typeLayout.getLayoutParams();
        recordLayoutParams.height = WytApplication.screenHeight * 56 / 100;
        recordLayoutParams.height += AppUtils.dpToPx(this, 10);
        typeLayout.setLayoutParams(recordLayoutParams);
        remakeView = (TextView) findViewById(R.id.tvRemake);
        remakeView.setOnClickListener(this);
        newGenView = (TextView) findViewById(R.id.tvNewGen);
        newGenView.setOnClickListener(this);
        freeInputView = (TextView) findViewById(R.id.tvFreeInput);
        freeInputView.setOnClickListener(this);
        tipLabel = (TextView) findViewById(R.id.tvTip);
        contentEdit = (EditText) findViewById(R.id.mImageView18);
        contentEdit.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Both long text fields take 70% of the content panel height and scroll inside it.
        contentEdit.setHeight(layoutParams3.height * 7 / 10);
        sourceEdit = (EditText) findViewById(R.id.mImageView26);
        remakeContentEdit = (EditText) findViewById(R.id.tvContent);
        remakeContentEdit.setMovementMethod(ScrollingMovementMethod.getInstance());
        remakeContentEdit.setHeight(layoutParams3.height * 7 / 10);
        remakeSourceEdit = (EditText) findViewById(R.id.tvSource);
        tipView = (TextView) findViewById(R.id.tv_tip);
        recordButton = (ImageView) findViewById(R.id.iv_stop);
        recordButton.setOnClickListener(this);
        reRecordButton = (ImageView) findViewById(R.id.iv_record);
        reRecordButton.setOnClickListener(this);
        sendButton = (ImageView) findViewById(R.id.iv_send);
        sendButton.setOnClickListener(this);
        scrollView = (MyScrollView) findViewById(R.id.scroll_view);
        playButton = (ImageView) findViewById(R.id.iv_play);
        playButton.setOnClickListener(this);
        startRecordLayout = (LinearLayout) findViewById(R.id.ll_start_record);
        recordGif = (ImageView) findViewById(R.id.iv_record_gif);

        // The keyboard pans the window instead of resizing the fixed-height panels, and it starts
        // hidden.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                        | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        scrollView.setOnScrollChangedListener(new ScrollSyncListener(this));

        // Type 1 with a card_id opens directly in the recording geometry: text panels hidden, and
        // the type panel at 1.05 times its base with no top margin, as the capture-start animation
        // leaves it. Type 1 without a card_id is free input; any other type is seed mode.
        if (pageType == 1) {
            remakeView.setVisibility(View.GONE);
            newGenView.setVisibility(View.GONE);
            tipLabel.setVisibility(View.GONE);
            contentEdit.setFocusable(true);
            contentEdit.setFocusableInTouchMode(true);
            sourceEdit.setFocusable(true);
            sourceEdit.setFocusableInTouchMode(true);
            if (!AppUtils.isBlank(cardId)) {
                freeInputView.setVisibility(View.GONE);
                hintPanel.setVisibility(View.GONE);
                contentPanel.setVisibility(View.GONE);
                if (flag == 0) {
                    titleView.setText(R.string.add_to_ablum);
                } else {
                    titleView.setText(R.string.edit_card);
                }
                final int passHeight = WytApplication.screenHeight * 56 / 100;
                int passHeight2 = AppUtils.dpToPx(VoiceCardActivity.this, 10) + passHeight;
                RelativeLayout.LayoutParams layoutParams5 = (RelativeLayout.LayoutParams) typeLayout.getLayoutParams();
                layoutParams5.height = (int) (passHeight2 * 1.05);
                layoutParams5.setMargins(AppUtils.dpToPx(this, 20), 0, AppUtils.dpToPx(this, 20), 0);
                typeLayout.setLayoutParams(layoutParams5);
                ViewGroup.LayoutParams layoutParams6 = recordPanel.getLayoutParams();
                layoutParams2.height = (int) (WytApplication.screenHeight * 56 / 100 * 1.05);
                recordPanel.setLayoutParams(layoutParams6);
            } else {
                freeInputView.setVisibility(View.VISIBLE);
                hintPanel.setVisibility(View.VISIBLE);
                contentPanel.setVisibility(View.VISIBLE);
                titleView.setText(R.string.edit_card);
            }
        } else {
            hintPanel.setVisibility(View.VISIBLE);
            contentPanel.setVisibility(View.VISIBLE);
            remakeView.setVisibility(View.VISIBLE);
            newGenView.setVisibility(View.VISIBLE);
            freeInputView.setVisibility(View.GONE);
            contentEdit.setFocusable(true);
            contentEdit.setFocusableInTouchMode(true);
            sourceEdit.setFocusable(true);
            sourceEdit.setFocusableInTouchMode(true);
            tipLabel.setVisibility(View.VISIBLE);
            titleView.setText(R.string.press_to_record);
        }

        contentEdit.setOnClickListener(this);
        sourceEdit.setOnClickListener(this);

        // The record button starts disabled when there is no text yet; the checkbox branch of
        // onClick can enable it.
        if (AppUtils.isBlank(contentEdit.getText().toString())) {
            recordButton.setOnClickListener(null);
            recordButton.setAlpha(0.3f);
            tipView.setAlpha(0.3f);
        }

        contentEdit.addTextChangedListener(new VoiceCardInputWatcher(this));
        // An existing card's details come from card_detail, seed mode asks card_seed at level 0,
        // and free input sends no request.
        if (pageType == 1) {
            if (!AppUtils.isBlank(cardId)) {
                FormBody.Builder builder = new FormBody.Builder();
                builder.add("user_id", AppConfig2.userId);
                builder.add("access_token", AppConfig2.accessToken);
                builder.add("card_id", cardId);
                requestBody = builder.build();

                this.request = RequestFactory.buildRequest(new Request.Builder(), requestBody, "card_detail");

                final Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(this.request);

                RequestCallback<String> back = new RequestCallback<>(new VoiceCardLoadCallback(this));
                call.enqueue(back);
            }
        } else {
            loadSeed();
        }
        audioRecorder = new AudioRecorder();
        offlineSpeechCheckBox = (CheckBox) findViewById(R.id.cb_offline_speech);
        offlineSpeechCheckBox.setOnClickListener(this);
        // The checkbox is hidden for an existing card, so that mode records only through
        // AudioRecorder.
        if (pageType == 1 && !AppUtils.isBlank(cardId))
            offlineSpeechCheckBox.setVisibility(View.GONE);
        else
            offlineSpeechCheckBox.setVisibility(View.VISIBLE);
        // A new token is fetched when the stored one is blank or its expiry has passed, using a
        // client-credentials query built from the configured key pair.
        if (tokenExpireTime < System.currentTimeMillis() || AppUtils.isBlank(speechToken)) {
            Request.Builder builder = new Request.Builder();
            builder.url(RequestFactory.newBuilder(AppConfig2.speechTokenUrl).append("?grant_type=client_credentials&client_id=")
                    .append(AppConfig2.speechApiKey).append("&client_secret=")
                    .append(AppConfig2.speechSecretKey).toString());
            this.request = builder.build();
            final Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(this.request);
            RequestCallback<String> back = new RequestCallback<>(new VoiceCardTokenCallback(this));
            call.enqueue(back);
        }
        AppHelper.setStatusBarColor2(this, 0xff5cbc7d, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.col_main_theme_color));
        // Cursor visibility follows the soft keyboard: shown while it is open, hidden when it
        // closes.
        SoftKeyBoardListener.setListener(this, new SoftKeyBoardListener.
                OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
                contentEdit.setCursorVisible(true);
                sourceEdit.setCursorVisible(true);
            }

            @Override
            public void keyBoardHide(int height) {
                contentEdit.setCursorVisible(false);
                sourceEdit.setCursorVisible(false);
            }
        });
        // One recognizer per activity. Its events come back to onEvent, and onDestroy cancels it
        // and removes the listener.
        if (asrManager == null) {
            asrManager = EventManagerFactory.create(this, "asr");
            asrManager.registerListener(this);
        }
    }

    @Override
    public void onSessionRestart(Context context, Intent intent) {
        // Only ADDTO_ALBUM is acted on, and it closes this screen; RESAMPLER_CARD_AUDIO and
        // actionless intents are ignored here.
        final String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case "com.ralvelin.lanroza.ADDTO_ALBUM":
                this.finish();
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                // Request code 0 is the album opened after an upload, and -1 is RESULT_OK; only
                // then is the added-to-album message shown, with a last argument of 1000.
                if (resultCode == -1) {
                    CommonUtils.showSneaker(VoiceCardActivity.this,
                            getString(R.string.msg_addto_album_ok), R.color.col_main_theme_color,
                            1000);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops each source that could touch views after destruction: timer, queued messages,
        // recognizer, animation and player, and finally the receiver.
        stopTimer();
        // a tick the timer queued before it stopped must not click this closed screen
        handler.removeCallbacksAndMessages(null);

        asrManager.send("asr.cancel", "{}", null, 0, 0);
        asrManager.unregisterListener(this);
        if (recordAnimation != null) {
            recordAnimation.stop();
        }
        if (player != null) {
            player.stop(true);
            player.release();
            player = null;
        }
        if (receiver != null && broadcastManager != null) {
            broadcastManager.unregisterReceiver(receiver);
        }
    }

    /**
     * Asks card_seed for a card at the current level. On code 0 with data, both text fields are
     * overwritten and seedCard is kept for origin_id checks and the remake overlay; failures
     * change nothing.
     */
    private void loadSeed() {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", AppConfig2.userId);
        builder.add("access_token", AppConfig2.accessToken);
        builder.add("level", String.valueOf(level));
        requestBody = builder.build();

        this.request = RequestFactory.buildRequest(new Request.Builder(), requestBody, "card_seed");

        final Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(this.request);

        RequestCallback<String> back = new RequestCallback<>(new VoiceCardCallback() {
            @Override
            public void onReqSuccess(Object data) {
                String result = (String) data;
                try {
                    TypeToken<JSONResult<VoiceCard>> typeToken = new VoiceCardSeedTypeToken(this);
                    Type type = typeToken.getType();
                    JSONResult<VoiceCard> jsonResult = new Gson().fromJson(result, type);
                    if (jsonResult != null && jsonResult.code == 0 && jsonResult.data != null) {
                        contentEdit.setText(jsonResult.data.content);
                        sourceEdit.setText(jsonResult.data.source);
                        seedCard = jsonResult.data;
                    }
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReqFailed(Object errorMsg) {
                String error = (String) errorMsg;
            }
        });
        call.enqueue(back);
    }

    /**
     * Handles recognizer events, of which only asr.partial is used. Each partial replaces the
     * content text with the joined results_recognition strings, so ["good ", "day"] becomes "good
     * day"; events with a non-zero error are skipped.
     */
    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        try {
            String result = "";
            switch (name) {
                case "asr.partial":
                    if (params != null) {
                        final JSONObject jsonObject = new JSONObject(params);
                        int errorCode = jsonObject.optInt("error");
                        if (errorCode == 0) {
                            JSONArray array = jsonObject.optJSONArray("results_recognition");
                            if (array != null) {
                                final int len = array.length();
                                for (int i = 0; i < len; i++) {
                                    result += (array.getString(i));
                                }
                                contentEdit.setText(result);
                            }
                        }
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key is consumed and does nothing. Leaving goes through the ibBack
        // button, which stops recording and playback first.
        if (keyCode == KeyEvent.KEYCODE_BACK) return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 3:
                // Index 1 of the requested array is RECORD_AUDIO, the only permission checked
                // here; a grant lets the next tap on the record button start capture.
                if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                    this.hasPermission = true;
                break;
        }
    }

    /**
     * A listener for the card_upload and card_seed replies, both parsed as a VoiceCard result.
     */
    abstract class VoiceCardCallback implements ResultListener {
    }

    /**
     * Receives messages from the timer thread and AudioConvertTask and applies them on the main
     * thread, where it was created. Message 1 updates the tip with elapsed time, 2 shows the
     * post-record controls and points audioPath at mp3Path, and 3 clicks the record button to end
     * capture at the limit.
     */
    private class ActivityHandler extends Handler {
        private WeakReference<Activity> activityRef;

        public ActivityHandler(Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages are acted on only while the weak reference still resolves to the activity.
            Activity mActivity = activityRef.get();
            if (mActivity != null) {
                switch (msg.what) {
                    case 1:
                        long l = msg.getData().getLong("time");
                        tipView.setText(AppUtils.formatTimestamp(l));
                        break;
                    case 2:
                        if (recordAnimation != null) {
                            recordAnimation.stop();
                        }
                        recordGif.setVisibility(View.GONE);
                        reRecordButton.setVisibility(View.VISIBLE);
                        sendButton.setVisibility(View.VISIBLE);
                        playButton.setVisibility(View.VISIBLE);
                        startRecordLayout.setVisibility(View.VISIBLE);
                        recordButton.setVisibility(View.GONE);
                        tipView.setText("");
                        // From here the play and send buttons use the newly encoded file; the
                        // "time" string carried by the message is not read.
                        audioPath = mp3Path;
                        break;
                    case 3:
                        recordButton.performClick();
                        break;
                }
            }
        }
    }
}
