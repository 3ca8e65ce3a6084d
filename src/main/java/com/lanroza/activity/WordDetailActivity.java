/*
 * Shows one saved word with the lesson sentences that contain it, and lets the user re-mark,
 * correct and hear it. onCreate reads the WordBook extra, opens three table helpers on one local
 * database, and builds the header through refreshWordContent. It then fills the list that
 * SentenceAdapter plays as slices of each lesson's audio file, while a second player in the footer
 * plays a single voice URL. Re-marking writes the word table, broadcasts the change and uploads
 * all rows still flagged for upload. A good reply runs syncAfterUpload and then loadAchievements,
 * whose popup is animated by delayed uiHandler messages.
 */
package com.lanroza.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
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

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.Achievement;
import com.ralvelin.lanroza.model.ExternalWords;
import com.ralvelin.lanroza.model.JSONCommonResult;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.ralvelin.lanroza.model.Sentence;
import com.ralvelin.lanroza.model.User;
import com.ralvelin.lanroza.model.UserVoiceCard;
import com.ralvelin.lanroza.model.WordBook;
import com.lanroza.utils.ClickThrottle;
import com.lanroza.utils.DatabaseHelper;
import com.lanroza.utils.PreloadedDatabase;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.ralvelin.lanroza.views.alertview.AlertView;
import com.ralvelin.lanroza.views.alertview.OnItemClickListener;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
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
import com.irozon.sneaker.Sneaker;
import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.callback.ConfigItems;
import com.mylhyl.circledialog.callback.ConfigSubTitle;
import com.mylhyl.circledialog.callback.ConfigTitle;
import com.mylhyl.circledialog.params.ButtonParams;
import com.mylhyl.circledialog.params.ItemsParams;
import com.mylhyl.circledialog.params.SubTitleParams;
import com.mylhyl.circledialog.params.TitleParams;

import cn.zalnera.SpannableBuilder;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;
import cn.zalnera.TextHelper;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.RequestBody;
import okhttp3.Request;
import okhttp3.FormBody;

/**
 * One listener serves the mark label, the back button, the four header links, the feedback link,
 * the footer play button and the popup's submit button, and onClick tells them apart by view id.
 * Taps on the play buttons inside sentence rows go to SentenceAdapter's own onClick instead.
 */
public class WordDetailActivity extends AppCompatActivity implements View.OnClickListener {
    private Intent navIntent;
    private DataSource.Factory mediaDataSourceFactory;
    /**
     * The word on screen, read from the "detail" extra. The marking handler and the submit handler
     * change its fields in place and then send the same object inside local broadcasts, so
     * receivers get the updated values.
     */
    private WordBook wordBook; // detail
    /**
     * The int "type" extra the screen was opened with, 0 when absent; it is forwarded unchanged in
     * the UPDATE_WORD_ORIGINAL broadcast.
     */
    private int wordType;
    private int typeResId;
    /**
     * Label strings indexed by the word's type. refreshTypeLabel parses wordBook.type as the
     * index, so stored types must be 0, 1 or 2. The marking sheet lists the same three strings in
     * the same order, so the position the user picks is stored directly as the type.
     */
    private int typeResIds[] = {
            R.string.lotter_categorize,
            R.string.lotter_categorize_2,
            R.string.lotter_categorize_3
    };

    private ImageButton backButton;
    private Button toolbarButton;
    /**
     * Rows from the content table that match this word; onCreate turns each one into a Sentence
     * for the list.
     */
    private List<Map<String, Object>> contentRecords = new ArrayList<Map<String, Object>>();
    /**
     * Rows of the lesson table for the sentence being played; only the first row's course_id and
     * audio are read.
     */
    private List<Map<String, Object>> lessonRecords = new ArrayList<Map<String, Object>>();
    /**
     * contentDb, wordDb and lessonDb all open the database named by AppConfig2.dbName, each with a
     * different table definition, and all three stay null when that name is blank.
     */
    private DatabaseHelper contentDb;
    private DatabaseHelper lessonDb;
    private DatabaseHelper wordDb;
    /**
     * Scratch row map reused by several handlers. Each handler assigns a fresh HashMap before
     * filling it, so no keys carry over from an earlier use.
     */
    private Map<String, Object> tempRecord;
    private String courseId;
    private String audioUrl;
    private String[] audioParts;
    private String audioPath;
    private File audioFile;
    private ListView sentenceList;
    private SentenceAdapter sentenceAdapter;
    LinearLayout footerLayout;// footer
    TextView footerText; // footer text
    Button playButton; // footer play button
    private SimpleExoPlayer audioPlayer;
    private SimpleExoPlayer wordPlayer;
    private MediaSource mediaSource;
    /**
     * Millisecond window of the sentence being played. The adapter seeks to audioStartMs, and its
     * polling runnable pauses once the position reaches audioEndMs; an end of 0 means there is no
     * cutoff.
     */
    private int audioStartMs, audioEndMs;
    /**
     * Backing list for SentenceAdapter. onCreate fills it once, after the adapter is attached, and
     * nothing else in the file adds to it.
     */
    private List<Sentence> sentences = new ArrayList<Sentence>();
    private TextView typeLabel;

    private RequestBody requestBody;
    private Request request;

    /**
     * True when ps, ex_cn and ex_en are all blank; refreshWordContent then shows the feedback link
     * and sends an automatic report instead of showing phonetics and meaning.
     */
    private boolean hasNoDetails = false;

    SpannableBuilder styledText;
    private TextView wordTitleText;
    private TextView practiceText;
    private AnimationDrawable speakerAnim;
    private TextView feedbackText;
    private ImageView playIcon;
    private SQLiteDatabase dictDb;
    /**
     * Root folder for lesson audio: AppConfig2.audioPath, followed by the user id and a slash when
     * a user id is set.
     */
    private String audioBaseDir = "";
    private TextView translateOption0,translateOption1,translateOption2,translateOption3;

    private TextView emptyText;

    private User currentUser;
    PopupWindow anotherPopup;
    private EditText anotherInput;
    private Button submitButton;
    /**
     * Stays 0 until the manual feedback post gets a code-0 reply, then becomes 1, after which
     * further taps only show a notice.
     */
    private int feedbackSent = 0;

    /**
     * Achievement popup. loadAchievements creates it lazily and shares it between its word and
     * level branches; uiHandler message 4 dismisses it.
     */
    PopupWindow wordPopup;
    private ImageView starImage1, starImage2, starImage3;
    private RelativeLayout levelLayout, wordLayout;
    private TextView levelText, wordText;
    private AnimationSet animationSet;
    private Animation scaleAnim;
    private MediaPlayer rewardSound;
    private List<Achievement> achievements = new ArrayList<Achievement>();
    private Map<String, Object> userInfo;
    /**
     * uploadRecords holds the word-table rows flagged upload 0; uploadWords holds them reshaped
     * for the server, and uploadData is that list as JSON.
     */
    private List<Map<String, Object>> uploadRecords = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> uploadWords = new ArrayList<Map<String, Object>>();
    private String uploadData;
    private Map<String, Object> currentRecord = new HashMap<String, Object>();
    private Map<String, Object> uploadWordMap = new HashMap<String, Object>();
    /**
     * displayWord is the alternative form when one is set, otherwise the word; fullWord is the
     * word plus "/" and the alternative. refreshWordContent sets both.
     */
    private String displayWord = "";
    private String fullWord = "";

    List<UserVoiceCard> voiceCards = new ArrayList<UserVoiceCard>(); // for user voice card

    /**
     * Handles every click registered with this activity. The marking sheet, the feedback menu and
     * the word player are built on first use inside their own cases. The submit case uses
     * anotherInput, which exists only after the add-alternative popup has been opened once.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textWordBook:// Click on marked button
                AlertView alertView = new AlertView.Builder().setContext(this)
                        .setStyle(AlertView.Style.ActionSheet)
                        .setTitle("标记")
                        .setMessage(null)
                        .setCancelText(getString(R.string.lotter_cancel))
                        .setOthers(
                                new String[]{
                                        getString(R.string.lotter_categorize),
                                        getString(R.string.lotter_categorize_2),
                                        getString(R.string.lotter_categorize_3)
                                }
                        )
                        .setOnItemClickListener(new OnItemClickListener() {
                            @Override
                            public void onItemClick(Object o, int position) {
                                // Positions 0 to 2 are the three labels; only those change the
                                // row, so dismissing the sheet leaves everything as it was.
                                if (position > -1) { // Cancel is -1

                                    // Seconds since the epoch, cast to int, stored as update_time
                                    // both in the database row and on wordBook so the two agree.
                                    int currentTimeStamp = (int) (System.currentTimeMillis() / 1000);
                                    tempRecord = new HashMap<String, Object>();
                                    tempRecord.put("text", wordBook.text);
                                    tempRecord.put("type", position);
                                    tempRecord.put("upload", 0);
                                    tempRecord.put("update_time", currentTimeStamp);
                                    // updateRow is given "text" as the key column, so this word's
                                    // row gets the new type and is flagged upload 0, meaning it
                                    // waits for upload.
                                    wordDb.updateRow(tempRecord, "text");
                                    wordBook.type = String.valueOf(position);
                                    wordBook.update_time = String.valueOf(currentTimeStamp);
                                    wordBook.upload = "0";
                                    // Called after wordBook.type has been set, so the label shows
                                    // the new choice straight away.
                                    refreshTypeLabel();

                                    // send broadcast
                                    Intent localIntent = new Intent("com.ralvelin.lanroza.UPDATE_WORD_TYPE");
                                    // Receivers get the chosen type under "type" and the updated
                                    // WordBook under "content".
                                    Bundle extras = new Bundle();
                                    extras.putInt("type", position);
                                    extras.putParcelable("content", wordBook);
                                    localIntent.putExtras(extras);
                                    LocalBroadcastManager.getInstance(WordDetailActivity.this).sendBroadcast(localIntent);

                                    // update state & upload data
                                    String dataStr = "";
                                    // Every row still flagged 0 is sent, not just this word, so
                                    // marks made while offline or after a failed request go up
                                    // together with this one.
                                    if (wordDb != null) {
                                        tempRecord = new HashMap<String, Object>();
                                        tempRecord.put("upload", 0);
                                        uploadRecords = wordDb.selectTwoFields(
                                                tempRecord,
                                                "upload",
                                                null
                                        );
                                        if(uploadRecords != null&&uploadRecords.size()>0){
                                            uploadWords = new ArrayList<Map<String, Object>>();
                                            for (int i = 0; i < uploadRecords.size(); i++) {
                                                currentRecord = uploadRecords.get(i);
                                                uploadWordMap = new HashMap<String, Object>();
                                                uploadWordMap.put("word", currentRecord.get("text"));
                                                uploadWordMap.put("type", currentRecord.get("type"));
                                                uploadWordMap.put("lang", currentRecord.get("lang"));
                                                uploadWordMap.put("another", currentRecord.get("another"));
                                                // update_time is read back as text and parsed with
                                                // Long.valueOf, so each pending row needs a numeric
                                                // update_time.
                                                uploadWordMap.put("time", Long.valueOf(currentRecord.get("update_time").toString()));
                                                uploadWords.add(uploadWordMap);
                                            }
                                        }
                                        // convert to JSON
                                        Gson gson = new Gson();
                                        // Gson turns the list of maps into a JSON array of objects
                                        // with the keys word, type, lang, another and time, e.g.
                                        // [{"word":"run","type":1,...,"time":123}].
                                        dataStr = gson.toJson(uploadWords);
                                    }
                                    uploadData = dataStr;

                                    // upload data
                                    FormBody.Builder formBuilder = new FormBody.Builder();
                                    // The post carries the current user's id and access token, t
                                    // set to "w", and the JSON array as data.
                                    formBuilder.add("user_id", currentUser.getUser_id());
                                    formBuilder.add("access_token", currentUser.getAccess_token());
                                    formBuilder.add("t", "w");
                                    formBuilder.add("data", uploadData);
                                    requestBody = formBuilder.build();
                                    Request.Builder requestBuilder = new Request.Builder();
                                    requestBuilder.url(TextHelper.wrap("data_upload"));
                                    requestBuilder.post(requestBody);
                                    request = requestBuilder.build();
                                    Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                                    // Holds the exact list that was sent, because a later click
                                    // can replace the uploadRecords field before this reply
                                    // arrives.
                                    final List<Map<String, Object>> sentRecords = uploadRecords;
                                    call.enqueue(new RequestCallback<>(new ResultListener() {
                                        @Override
                                        public void onReqSuccess(Object o) {
                                            String response = (String) o;
                                            // Only a non-blank reply whose parsed code is 0 counts
                                            // as success; any other reply leaves the rows flagged
                                            // 0.
                                            if (!AppUtils.isBlank(response)) {
                                                JSONResult uploadResult;
                                                new JSONCommonResult();
                                                uploadResult = JSONCommonResult.fromJsonString(response);
                                                if (uploadResult != null && uploadResult.code == 0) {
                                                    // The rows sent are each marked uploaded with a new
                                                    // timestamp, matched by text; a row marked after the
                                                    // request left stays pending for the next upload.
                                                    if (sentRecords != null && sentRecords.size() > 0) {
                                                        // update status
                                                        for (int j = 0; j < sentRecords.size(); j++) {
                                                            tempRecord = new HashMap<String, Object>();
                                                            tempRecord.put("upload", 1);
                                                            tempRecord.put("text", sentRecords.get(j).get("text"));
                                                            tempRecord.put("update_time", System.currentTimeMillis() / 1000);
                                                            wordDb.updateRow(tempRecord, "text");
                                                        }
                                                    }
                                                    // Sync achievement
                                                    syncAfterUpload();
                                                }
                                            }
                                        }

                                        // On failure nothing changes locally, so the rows stay
                                        // flagged 0 and are sent again with the next mark.
                                        @Override
                                        public void onReqFailed(Object o) {
                                        }
                                    }));
                                }
                            }
                        })
                        .build();
                alertView.show();
                break;
            // The four header links open DocumentActivity in "trans" mode for displayWord in the
            // word's language; they differ only in the "from" value, 0 to 3 by button.
            case R.id.fab_1:
                navIntent = new Intent(WordDetailActivity.this, DocumentActivity.class);
                navIntent.putExtra("type", "trans");
                navIntent.putExtra("content", displayWord);
                navIntent.putExtra("from", 0);
                navIntent.putExtra("lang", wordBook.lang);
                startActivity(navIntent);
                break;
            case R.id.fab_2:
                navIntent = new Intent(WordDetailActivity.this, DocumentActivity.class);
                navIntent.putExtra("type", "trans");
                navIntent.putExtra("content", displayWord);
                navIntent.putExtra("from", 1);
                navIntent.putExtra("lang", wordBook.lang);
                startActivity(navIntent);
                break;
            case R.id.fab_3:
                navIntent = new Intent(WordDetailActivity.this, DocumentActivity.class);
                navIntent.putExtra("type", "trans");
                navIntent.putExtra("content", displayWord);
                navIntent.putExtra("from", 2);
                navIntent.putExtra("lang", wordBook.lang);
                startActivity(navIntent);
                break;
            case R.id.fab_4:
                navIntent = new Intent(WordDetailActivity.this, DocumentActivity.class);
                navIntent.putExtra("type", "trans");
                navIntent.putExtra("content", displayWord);
                navIntent.putExtra("from", 3);
                navIntent.putExtra("lang", wordBook.lang);
                startActivity(navIntent);
                break;
            // Stops the speaker animation and both players before finishing, so no audio keeps
            // playing; onDestroy later releases the players.
            case R.id.imageButtonBack:
                if(speakerAnim != null){
                    speakerAnim.stop();
                }
                if (audioPlayer != null) {
                    audioPlayer.stop();
                }
                if (wordPlayer != null) {
                    wordPlayer.stop();
                }
                finish();
                break;
            case R.id.wordFeedback:
                // Two menu actions: enter an alternative form of the word, or report a missing
                // meaning.
                String[] feedbackMenuList = {
                        getString(R.string.word_menu_add_original),
                        getString(R.string.word_menu_feedback)
                };
                new CircleDialog.Builder()
                        .setTitle(getString(R.string.check_out))
                        .configTitle(new ConfigTitle() {
                            @Override
                            public void onConfig(TitleParams params) {
                                params.textColor = getResources().getColor(R.color.colorSecondaryText);
                                params.textSize = AppUtils.spToPx(WordDetailActivity.this, 14);
                            }
                        })
                        .setSubTitle("")
                        .configSubTitle(new ConfigSubTitle() {

                            @Override
                            public void onConfig(SubTitleParams params) {
                                // An empty subtitle one pixel high with a line colour acts as a
                                // divider under the title.
                                params.height = 1;
                                params.backgroundColor = getResources().getColor(com.shadow.lib.R.color.line3);
                            }
                        })
                        .setItems(
                                feedbackMenuList,
                                new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // Case 0 and case 1 follow the order of feedbackMenuList:
                                        // the alternative-form popup, then the manual report.
                                        switch ((int) id) {
                                            case 0:
                                                // add customized original story
                                                if (anotherPopup == null) {
                                                    // init popup and showing
                                                    LayoutInflater mLayoutInflater = getLayoutInflater();
                                                    // The popup is built on the first tap and then
                                                    // reused; fillAnotherInput refills the field either
                                                    // way, so it always starts from the current
                                                    // displayWord.
                                                    View anotherPopupView = mLayoutInflater.inflate(R.layout.layout_word_another_input, null, false);
                                                    anotherPopup = new PopupWindow(anotherPopupView);
                                                    anotherPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                                                    anotherPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                                                    anotherPopup.setFocusable(true);
                                                    anotherPopup.setTouchable(true);
                                                    anotherPopup.setOutsideTouchable(true);
                                                    // Lets the soft keyboard open with the popup and
                                                    // resizes the window, so the field and submit button
                                                    // stay above the keyboard.
                                                    anotherPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
                                                    anotherPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                                                    anotherPopupView.setOnTouchListener(new WordTouchListener(WordDetailActivity.this));

                                                    anotherInput = (EditText) anotherPopupView.findViewById(R.id.input_ABWB);
                                                    submitButton = (Button) anotherPopupView.findViewById(R.id.submitButton);
                                                    // The submit button routes back into this activity's
                                                    // onClick, under the submitButton case.
                                                    submitButton.setOnClickListener(WordDetailActivity.this);

                                                    fillAnotherInput();
                                                } else {
                                                    fillAnotherInput();
                                                }
                                                // show
                                                if (anotherPopup != null && !anotherPopup.isShowing()) {
                                                    // Shown at the bottom, anchored to feedbackText; the
                                                    // keyboard is toggled and the field takes focus so
                                                    // the user can type at once.
                                                    anotherPopup.showAtLocation(feedbackText, Gravity.BOTTOM, 0, 0);
                                                    CommonUtils.toggleKeyboard(WordDetailActivity.this);
                                                    anotherInput.requestFocus();
                                                }
                                                break;
                                            case 1:
                                                // feedbackSent changes only after a code-0 reply, so
                                                // while a request is still in flight, or after one
                                                // has failed, another tap sends a new one.
                                                if (feedbackSent == 0) {
                                                    FormBody.Builder formBuilder = new FormBody.Builder();
                                                    formBuilder.add("type", "1");
                                                    // The info text is fullWord followed by a fixed
                                                    // suffix; the automatic report in refreshWordContent
                                                    // uses a similar text tagged [AUTO].
                                                    formBuilder.add("info", fullWord + " - 缺少释义");
                                                    formBuilder.add("app_type", "2");
                                                    formBuilder.add("user_id", AppConfig2.userId);
                                                    formBuilder.add("version", AppConfig2.appVersion);
                                                    requestBody = formBuilder.build();
                                                    Request.Builder requestBuilder = new Request.Builder();
                                                    requestBuilder.url(TextHelper.wrap("feedback"));
                                                    requestBuilder.post(requestBody);
                                                    request = requestBuilder.build();
                                                    Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                                                    call.enqueue(new RequestCallback<>(new ResultListener() {
                                                        @Override
                                                        public void onReqSuccess(Object o) {
                                                            String response = (String) o;
                                                            if (!AppUtils.isBlank(response)) {
                                                                Gson gson = null;
                                                                try {
                                                                    final Type resultType = new TypeToken<JSONResult<Object>>() {
                                                                    }.getType();
                                                                    gson = new Gson();
                                                                    JSONResult<Object> result = gson.fromJson(response, resultType);
                                                                    // A reply that fails to parse is printed and
                                                                    // ignored, and feedbackSent stays 0.
                                                                    if (result != null && result.code == 0) {
                                                                        showSneakerMessage(getString(R.string.feedback_thanks), R.color.colorPrimary);
                                                                        feedbackSent = 1;
                                                                    }
                                                                } catch (JsonParseException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }

                                                        @Override
                                                        public void onReqFailed(Object o) {

                                                        }
                                                    }));
                                                } else {
                                                    showSneakerMessage(getString(R.string.feedback_thanks_already), R.color.colorAccent);
                                                }
                                                break;
                                        }
                                    }
                                })
                        .configItems(new ConfigItems() {
                            @Override
                            public void onConfig(ItemsParams params) {
                                String[] menuListName = (String[]) params.items;
                                params.textColor = getResources().getColor(R.color.colorPrimary);
                                params.textSize = AppUtils.spToPx(WordDetailActivity.this, 18);
                            }
                        })
                        .setNegative(getString(R.string.lotter_cancel), null)
                        .configNegative(new ConfigButton() {
                            @Override
                            public void onConfig(ButtonParams params) {
                                params.textColor = getResources().getColor(R.color.colorPrimary);
                                params.textSize = AppUtils.spToPx(WordDetailActivity.this, 18);
                            }
                        })
                        .show(getSupportFragmentManager());
                break;
            case R.id.submitButton:
                // save another text
                String anotherText = anotherInput.getText().toString();
                // A blank entry is rejected with a notice; otherwise the row is updated, the
                // dictionary consulted and the screen refreshed.
                if (!AppUtils.isBlank(anotherText)) {
                    // update local database
                    tempRecord = new HashMap<String, Object>();
                    // The row is keyed by text. The alternative is saved with upload 0 and a
                    // seconds timestamp, so the next upload sends it; wordBook.another changes
                    // too, which makes it the new displayWord.
                    tempRecord.put("text", wordBook.text);
                    tempRecord.put("another", anotherText);
                    tempRecord.put("upload", 0);
                    tempRecord.put("update_time", (int) (System.currentTimeMillis() / 1000));
                    wordDb.updateRow(tempRecord, "text");
                    wordBook.another = anotherText;

                    // read
                    PreloadedDatabase.fileName = wordBook.lang + ".db3";
                    // The dictionary file is chosen by the word's language, e.g. lang "en" opens
                    // en.db3 under PreloadedDatabase.dataDir. fileName is a static field, so the
                    // value set here is what other readers of it see afterwards.
                    dictDb = SQLiteDatabase.openOrCreateDatabase(
                            PreloadedDatabase.dataDir + "/"
                                    + PreloadedDatabase.fileName,
                            null
                    );

                    // The entry is lowercased and bound as a query parameter, so typing "Ran"
                    // finds a row whose word is "ran"; quotes in the entry need no escaping.
                    String anotherTextLowerCase = anotherText.toLowerCase(); // convert to lowercase for matching
                    String SelectData = "SELECT * FROM Word WHERE word = ?";
                    Cursor cu = dictDb.rawQuery(SelectData, new String[]{anotherTextLowerCase});
                    ExternalWords dictResult = null;
                    //遍历出表里的每一条数据
                    if (cu != null) {
                        int dataAmount = cu.getCount();
                        if (cu.moveToFirst()) {
                            // When several rows match, each one overwrites dictResult, so the last
                            // row read is the one used.
                            do {
                                ExternalWords oneDict = new ExternalWords();
                                oneDict.word = cu.getString(cu.getColumnIndex("word"));
                                oneDict.ps = cu.getString(cu.getColumnIndex("ps"));
                                oneDict.ps_kk = cu.getString(cu.getColumnIndex("ps_kk"));
                                oneDict.ex_cn = cu.getString(cu.getColumnIndex("ex_cn"));
                                oneDict.ex_en = cu.getString(cu.getColumnIndex("ex_en"));
                                dictResult = oneDict;
                            } while (cu.moveToNext());
                        }
                    }
                    // With no match, the phonetics and meanings keep their previous values and
                    // only the alternative form changes.
                    if (dictResult != null) {
                        wordBook.ps = dictResult.ps;
                        wordBook.ps_kk = dictResult.ps_kk;
                        wordBook.ex_cn = dictResult.ex_cn;
                        wordBook.ex_en = dictResult.ex_en;
                    }
                    // The dictionary is closed before the screen refresh; refreshWordContent then
                    // rebuilds the header from the updated wordBook.
                    dictDb.close();
                    // dismiss
                    CommonUtils.dismissPopup(anotherPopup);
                    // refresh
                    refreshWordContent();
                    // Rows are redrawn after the header has been rebuilt.
                    sentenceAdapter.notifyDataSetChanged();
                    Intent wordIntent = new Intent();
                    wordIntent.setAction("com.ralvelin.lanroza.UPDATE_WORD_ORIGINAL");
                    // The broadcast carries the type this screen was opened with, not the word's
                    // marker type; opened from search ("from" 1), the word's own list is updated.
                    wordIntent.putExtra("type", wordType);
                    // Receivers also get the opener's "from" extra, 0 when absent, and the updated
                    // WordBook under "data".
                    wordIntent.putExtra("from", getIntent().getIntExtra("from", 0));
                    wordIntent.putExtra("data", wordBook);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(wordIntent);
                } else {
                    showSneakerMessage(getString(R.string.word_input_warning), R.color.colorAccent);
                }
                break;
            case R.id.btnPlaySentence:
                // pause lesson player
                if (audioPlayer != null && audioPlayer.getPlayWhenReady()) {
                    // Pauses the sentence player and sets currentSentenceId to "0", so no row
                    // keeps a playing icon while the footer voice plays.
                    audioPlayer.setPlayWhenReady(false);
                    sentenceAdapter.currentSentenceId = "0";
                    sentenceAdapter.notifyDataSetChanged();
                }

                // init word player
                if (wordPlayer == null) {
                    // The word player and the activity's data source factory are made on the first
                    // footer tap and reused afterwards; the adapter keeps a separate factory in
                    // its own field.
                    wordPlayer = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector());
                    mediaDataSourceFactory = new DefaultDataSourceFactory(this, getString(R.string.app_name));
                    wordPlayer.addListener(new Player.EventListener() {
                        @Override
                        public void onTimelineChanged(Timeline timeline, @Nullable Object o, int i) {

                        }

                        @Override
                        public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {

                        }

                        @Override
                        public void onLoadingChanged(boolean b) {

                        }

                        @Override
                        public void onPlayerStateChanged(boolean playWhenReady, int state) {
                            // READY swaps the footer icon for the animated speaker and starts it;
                            // ENDED clears playWhenReady, shows the silent icon and stops the
                            // animation. speakerAnim is shared with the sentence rows, so it
                            // refers to whichever icon started it last.
                            switch (state) {
                                case ExoPlayer.STATE_IDLE:
                                    wordPlayer.setPlayWhenReady(false);
                                    break;
                                case ExoPlayer.STATE_BUFFERING:
                                    break;
                                case ExoPlayer.STATE_READY :
                                    playIcon.setImageResource(R.drawable.speaker_playing);
                                    speakerAnim = (AnimationDrawable) playIcon.getDrawable(); // 得到动画实例
                                    speakerAnim.start();
                                    break;
                                case ExoPlayer.STATE_ENDED :
                                    wordPlayer.setPlayWhenReady(false);
                                    playIcon.setImageResource(R.drawable.speaker_silent);
                                    speakerAnim.stop();
                                    break;
                            }
                        }

                        @Override
                        public void onRepeatModeChanged(int i) {

                        }

                        @Override
                        public void onShuffleModeEnabledChanged(boolean b) {

                        }

                        @Override
                        public void onPlayerError(ExoPlaybackException e) {

                        }

                        @Override
                        public void onPositionDiscontinuity(int i) {

                        }

                        @Override
                        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                        }

                        @Override
                        public void onSeekProcessed() {
                        }
                    });
                }
                // Play
                if (v.getTag() != null) {
                    // The URL comes from the play button's tag; with no tag or a blank one the tap
                    // only pauses the sentence player and plays nothing.
                    String voiceUrl = (String) v.getTag();
                    if (!AppUtils.isBlank(voiceUrl)) {
                        mediaSource = new ExtractorMediaSource.Factory(mediaDataSourceFactory).createMediaSource(Uri.parse(voiceUrl));
                        wordPlayer.prepare(mediaSource);
                        wordPlayer.setPlayWhenReady(true);
                    }
                }
                break;
            case R.id.btnWordPractice:
                // Opens practice with type 1, step 1 and fullWord as content, e.g. "run/ran" when
                // an alternative form is set.
                Intent practiseIntent = new Intent(WordDetailActivity.this, InteractionActivity.class);
                practiseIntent.putExtra("type", 1);
                practiseIntent.putExtra("step", 1);
                practiseIntent.putExtra("content", fullWord); // 单词
                startActivity(practiseIntent);
                break;
        }
    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_word_detail);

        // get  data
        wordBook = (WordBook) getIntent().getParcelableExtra("detail");
        // wordBook must be non-null here: the lines below and refreshWordContent read its fields
        // without checks.
        Intent intent = getIntent();
        wordType = intent.getIntExtra("type", 0);
        int adapterPosition = getIntent().getIntExtra("position", 0);
        currentUser = User.getCurrentUser();

        // Example: audioPath "/a/" and user id "42" give "/a/42/"; with no user id the base is
        // audioPath alone.
        audioBaseDir = AppConfig2.audioPath;
        if (!AppUtils.isBlank(AppConfig2.userId)) {
            audioBaseDir += AppConfig2.userId + "/";
        }

        // createTables is called on each helper before it is queried, so the three tables exist
        // even on a fresh database.
        if (!AppUtils.isBlank(AppConfig2.dbName)) {
            // executive database operations
            contentDb = new DatabaseHelper(this,
                    AppConfig2.dbName,
                    null,
                    1,
                    AppConfig2.getContentTableDef()
            );
            contentDb.createTables();
            String headWord = "";
            // A space in the text or in the alternative form clears headWord, so only single words
            // are passed as the second search term: text "look up" gives "", text "run" gives
            // "run".
            if((wordBook.another != null && wordBook.another.indexOf(" ") != -1) || wordBook.text.indexOf(" ") != -1){
                headWord = "";
            }else{
                headWord = wordBook.text;
            }

            // Single quotes are doubled as in SQL string literals, e.g. "don't" becomes "don''t".
            // The alternative form gets the same escaping on the next line, so it must be
            // non-null.
            if (!AppUtils.isBlank(headWord)) headWord = headWord.replace("'", "''");

            // searchMatch receives the column "content", the escaped alternative, the head word,
            // and "finished" with "1"; the rows it returns become the sentence list.
            contentRecords = contentDb.searchMatch("content",
                    wordBook.another.replace("'", "''"),
                    headWord,
                    "finished",
                    "1"
            );

            // for customized records (word)
            wordDb = new DatabaseHelper(this,
                    AppConfig2.dbName,
                    null,
                    1,
                    AppConfig2.getWordTableDef()
            );
            wordDb.createTables();

            // for lesson information
            lessonDb = new DatabaseHelper(this,
                    AppConfig2.dbName,
                    null,
                    1,
                    AppConfig2.getLessonTableDef()
            );
            lessonDb.createTables();
        }

        backButton = (ImageButton) findViewById(R.id.imageButtonBack);
        backButton.setOnClickListener(this);
        toolbarButton = (Button) findViewById(R.id.toolbarButton);
        toolbarButton.setVisibility(View.GONE);

        // The mark label doubles as a button: it is sized to 68 by 26 dp with a 6 dp right margin,
        // and a click opens the marking sheet.
        typeLabel = (TextView) findViewById(R.id.textWordBook);
        typeLabel.setVisibility(View.VISIBLE);
        typeLabel.setTextSize(14);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) typeLabel.getLayoutParams();
        layoutParams.width = AppUtils.dpToPx(this, 68);
        layoutParams.height = AppUtils.dpToPx(this, 26);
        layoutParams.setMargins(0, 0, AppUtils.dpToPx(this, 6), 0);
        typeLabel.setLayoutParams(layoutParams);
        typeLabel.setOnClickListener(this);
        // Needs wordBook loaded; sets the label for the word's current type.
        refreshTypeLabel();

        // init listView
        sentenceList = (ListView) findViewById(R.id.listview_basic_json);
        // Header and footer are inflated with the list as parent but not attached, so their layout
        // params are resolved against it; they are added to the list further down.
        LinearLayout headerLayout = (LinearLayout) getLayoutInflater().inflate(
                R.layout.layout_word_header,
                sentenceList,
                false);
        wordTitleText = (TextView) headerLayout.findViewById(R.id.wordTitle);
        practiceText = (TextView) headerLayout.findViewById(R.id.btnWordPractice);
        feedbackText = (TextView) headerLayout.findViewById(R.id.wordFeedback);

        TextView f_word = (TextView) headerLayout.findViewById(R.id.word_en_part);
        TextView f_custom = (TextView) headerLayout.findViewById(R.id.word_text2);
        TextView f_google = (TextView) headerLayout.findViewById(R.id.open_text);
        TextView f_baidu = (TextView) headerLayout.findViewById(R.id.listened_sentence);

        emptyText = (TextView) headerLayout.findViewById(R.id.result_empty_text);

        footerLayout = (LinearLayout) getLayoutInflater().inflate(
                R.layout.layout_word_detail_footer,
                sentenceList,
                false);
        // The footer starts hidden; its play button and icon drive the word player.
        footerLayout.setVisibility(View.GONE);
        footerText = (TextView) footerLayout.findViewById(R.id.guidePlayText);
        playIcon = (ImageView) footerLayout.findViewById(R.id.btnPlaySentenceIcon);
        playButton = (Button) footerLayout.findViewById(R.id.btnPlaySentence); // play footer button
        // set click
        playButton.setOnClickListener(this);
        practiceText.setOnClickListener(this);

        translateOption0 = (TextView) headerLayout.findViewById(R.id.fab_1);
        translateOption1 = (TextView) headerLayout.findViewById(R.id.fab_2);
        translateOption2 = (TextView) headerLayout.findViewById(R.id.fab_3);
        translateOption3 = (TextView) headerLayout.findViewById(R.id.fab_4);
        translateOption0.setOnClickListener(this);
        translateOption1.setOnClickListener(this);
        translateOption2.setOnClickListener(this);
        translateOption3.setOnClickListener(this);

        // Must run before the card request below, because it sets displayWord, which that request
        // sends as "word".
        refreshWordContent();


        // show voice cards
        FormBody.Builder formBuilder = new FormBody.Builder();
        // Asks the server for this word's voice cards; the reply is handed to
        // WordDetailCardCallback.
        formBuilder.add("user_id", AppConfig2.userId);
        formBuilder.add("access_token", AppConfig2.accessToken);
        formBuilder.add("word", displayWord);
        requestBody = formBuilder.build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(TextHelper.wrap("word_card_list"));
        requestBuilder.post(requestBody);
        request = requestBuilder.build();
        Call call2 = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        call2.enqueue(new RequestCallback<>(new WordDetailCardCallback(WordDetailActivity.this)));

        // Header and footer are added before setAdapter, which older Android versions require for
        // ListView.
        sentenceList.addHeaderView(headerLayout);
        sentenceList.addFooterView(footerLayout);
        sentenceAdapter = new SentenceAdapter(this);
        sentenceList.setAdapter(sentenceAdapter);

        // add sentences to list
        if (contentRecords != null && contentRecords.size() > 0) {
            // The empty notice lives in the header and shows only when no content rows came back.
            // Missing columns fall back to "0" for ids, times, lang and flags, and to "" for text
            // fields.
            emptyText.setVisibility(View.GONE);
            for (int i = 0; i < contentRecords.size(); i++) {
                tempRecord = contentRecords.get(i);
                Sentence s = new Sentence();
                s.sentence_id = (tempRecord.get("sentence_id") == null) ? "0" : tempRecord.get("sentence_id").toString();
                s.lesson_id = (tempRecord.get("lesson_id") == null) ? "0" : tempRecord.get("lesson_id").toString();
                s.content = (tempRecord.get("content") == null) ? "" : tempRecord.get("content").toString();
                s.start = (tempRecord.get("start") == null) ? "0" : tempRecord.get("start").toString();
                s.end = (tempRecord.get("end") == null) ? "0" : tempRecord.get("end").toString();
                s.visible_words = (tempRecord.get("visible_words") == null) ? "" : tempRecord.get("visible_words").toString();
                s.one_words = (tempRecord.get("one_words") == null) ? "" : tempRecord.get("one_words").toString();
                s.lang = (tempRecord.get("lang") == null) ? "0" : tempRecord.get("lang").toString();
                s.finished = (tempRecord.get("finished") == null) ? "0" : tempRecord.get("finished").toString();
                s.upload = (tempRecord.get("upload") == null) ? "0" : tempRecord.get("upload").toString();
                s.error_indices = (tempRecord.get("error_indices") == null) ? "" : tempRecord.get("error_indices").toString();
                sentences.add(s);
            }
        }else{
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches all achievements plus user info and opens at most one popup per call. info.flags,
     * split on commas, lists what was already shown, e.g. "W1,L2". The first "W" entry with stars
     * above 0 whose prefix plus stars, e.g. "W2", is missing from flags opens the popup and ends
     * the scan. Only when no entry qualifies is the level checked the same way against "L" plus
     * the level. Each popup ends with message 4 at 3.5 s.
     */
    private void loadAchievements() {
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("user_id", AppConfig2.userId);
        formBuilder.add("access_token", AppConfig2.accessToken);
        formBuilder.add("v", "2");
        formBuilder.add("info", "all");
        requestBody = formBuilder.build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(TextHelper.wrap("user_achievement"));
        requestBuilder.post(requestBody);
        request = requestBuilder.build();
        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        call.enqueue(new RequestCallback<>(new ResultListener() {
            @Override
            public void onReqSuccess(Object o) {
                String response = (String) o;
                if (!AppUtils.isBlank(response)) {
                    Gson gson = null;
                    try {
                        // The TypeToken keeps the generic List<Achievement> type, so Gson builds
                        // Achievement objects for data.
                        final Type resultType = new TypeToken<JSONResult<List<Achievement>>>() {}.getType();
                        gson = new Gson();
                        JSONResult<List<Achievement>> result = gson.fromJson(response, resultType);

                        if(result != null && result.code == 0){
                            String flagStr = "";
                            String[] flags = new String[] {};

                            if (result.info != null) {
                                userInfo = result.info;
                                flagStr = (userInfo.get("flags") == null) ? "" : userInfo.get("flags").toString();
                                if (!AppUtils.isBlank(flagStr)) {
                                    flags = flagStr.split(",");
                                }
                            }
                            if (result.data != null) {
                                achievements = result.data;
                                int i;
                                for (i = 0; i < achievements.size(); i++) {
                                    Achievement a = achievements.get(i);
                                    // Each entry's prefix must be non-null. flags stays an empty
                                    // array when info or its flags value is missing, and then any
                                    // "W" entry with stars qualifies.
                                    if (a.prefix.equals("W") && !Arrays.asList(flags).contains(a.prefix + a.stars) && a.stars > 0) {
                                        // Show popup
                                        if (wordPopup == null) {
                                            // init popup and showing
                                            LayoutInflater mLayoutInflater = getLayoutInflater();
                                            // Built once and reused; both branches inflate the
                                            // same layout and look up the same views.
                                            View mp = mLayoutInflater.inflate(R.layout.layout_achievement_popup, null);
                                            wordPopup = new PopupWindow(mp);

                                            // 设置宽度
                                            wordPopup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
                                            // 设置高度
                                            wordPopup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
                                            wordPopup.setFocusable(true);
                                            wordPopup.setOutsideTouchable(true);
                                            mp.setOnTouchListener(new WordDetailTouchListener(WordDetailActivity.this));
                                            // imageview init
                                            ImageView star1 = (ImageView) mp.findViewById(R.id.level1);
                                            starImage1 = (ImageView) mp.findViewById(R.id.level2);
                                            ImageView star3 = (ImageView) mp.findViewById(R.id.level3);
                                            starImage2 = (ImageView) mp.findViewById(R.id.level4);
                                            ImageView star5 = (ImageView) mp.findViewById(R.id.level5);
                                            starImage3 = (ImageView) mp.findViewById(R.id.level6);
                                            levelLayout = (RelativeLayout) mp.findViewById(R.id.level);
                                            wordLayout = (RelativeLayout) mp.findViewById(R.id.word);
                                            ImageView circle = (ImageView) mp.findViewById(R.id.circle);
                                            levelText = (TextView) mp.findViewById(R.id.levelText);
                                            wordText = (TextView) mp.findViewById(R.id.wordText);

                                        }
                                        // show
                                        if (wordPopup != null && !wordPopup.isShowing()) {
                                            // Centred, anchored to the back button; skipped when
                                            // the popup is already up.
                                            wordPopup.showAtLocation(backButton, Gravity.CENTER, 0, 0);
                                        }

                                        // animation
                                        wordLayout.setVisibility(View.GONE);
                                        // Word branch: wordLayout is hidden and message 0 at 0.5 s
                                        // reveals levelLayout, then one star fades in each 0.5 s.
                                        // Example: 2 stars schedule messages 0, 1 and 2 at 500,
                                        // 1000 and 1500 ms.
                                        wordText.setText(R.string.congratulations_ABWB);
                                        if (a.stars == 1) {
                                            uiHandler.sendEmptyMessageDelayed(0, 500);
                                            uiHandler.sendEmptyMessageDelayed(1, 1000);
                                        } else if (a.stars == 2) {
                                            uiHandler.sendEmptyMessageDelayed(0, 500);
                                            uiHandler.sendEmptyMessageDelayed(1, 1000);
                                            uiHandler.sendEmptyMessageDelayed(2, 1500);
                                        } else if (a.stars == 3) {
                                            uiHandler.sendEmptyMessageDelayed(0, 500);
                                            uiHandler.sendEmptyMessageDelayed(1, 1000);
                                            uiHandler.sendEmptyMessageDelayed(2, 1500);
                                            uiHandler.sendEmptyMessageDelayed(3, 2000);
                                        }

                                        // save to server
                                        Message message = Message.obtain();
                                        // Message 4 carries the prefix and star count and fires at
                                        // 3500 ms, after the longest star sequence, which ends at
                                        // 2000 ms.
                                        message.what = 4;
                                        Bundle dataBundle = new Bundle();
                                        dataBundle.putString("type", a.prefix);
                                        dataBundle.putInt("stars", a.stars);
                                        message.setData(dataBundle);
                                        uiHandler.sendMessageDelayed(message, 3500);
                                        break;
                                    }
                                }

                                // ABWB matching finished
                                if (i >= achievements.size()) {
                                    // load user information (level)
                                    if (result != null) {
                                        // i equals the list size only when the loop found nothing
                                        // to show, so the level popup never opens in the same call
                                        // as a word popup.
                                        if (result != null && result.info != null) {
                                            int flagLevel = 0;
                                            userInfo = result.info;
                                            // level may arrive as a decimal such as "3.0", so it
                                            // is parsed through Float and truncated to 3; a
                                            // missing level gives 0, which shows nothing.
                                            flagLevel = (userInfo.get("level") == null) ? 0 : (int) Float.parseFloat(userInfo.get("level").toString());

                                            if (!Arrays.asList(flags).contains("L" + flagLevel) && flagLevel > 0) {
                                                if (wordPopup == null) {
                                                    // init popup and showing
                                                    LayoutInflater mLayoutInflater = getLayoutInflater();
                                                    View mp = mLayoutInflater.inflate(R.layout.layout_achievement_popup, null);
                                                    wordPopup = new PopupWindow(mp);

                                                    // 设置宽度
                                                    wordPopup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
                                                    // 设置高度
                                                    wordPopup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
                                                    wordPopup.setFocusable(true);
                                                    wordPopup.setOutsideTouchable(true);
                                                    mp.setOnTouchListener(new WordDetailTouchListener(WordDetailActivity.this));
                                                    // imageview init
                                                    ImageView star1 = (ImageView) mp.findViewById(R.id.level1);
                                                    starImage1 = (ImageView) mp.findViewById(R.id.level2);
                                                    ImageView star3 = (ImageView) mp.findViewById(R.id.level3);
                                                    starImage2 = (ImageView) mp.findViewById(R.id.level4);
                                                    ImageView star5 = (ImageView) mp.findViewById(R.id.level5);
                                                    starImage3 = (ImageView) mp.findViewById(R.id.level6);
                                                    levelLayout = (RelativeLayout) mp.findViewById(R.id.level);
                                                    wordLayout = (RelativeLayout) mp.findViewById(R.id.word);
                                                    ImageView circle = (ImageView) mp.findViewById(R.id.circle);
                                                    levelText = (TextView) mp.findViewById(R.id.levelText);
                                                    wordText = (TextView) mp.findViewById(R.id.wordText);

                                                }
                                                // show
                                                if (wordPopup != null && !wordPopup.isShowing()) {
                                                    wordPopup.showAtLocation(backButton, Gravity.CENTER, 0, 0);
                                                }
                                                // animation
                                                levelLayout.setVisibility(View.GONE);
                                                uiHandler.sendEmptyMessageDelayed(5, 500);
                                                levelText.setText("" + flagLevel);

                                                // save to server
                                                Message message = Message.obtain();
                                                message.what = 4;
                                                Bundle dataBundle = new Bundle();
                                                dataBundle.putString("type", "L");
                                                dataBundle.putInt("stars", flagLevel);
                                                message.setData(dataBundle);
                                                uiHandler.sendMessageDelayed(message, 3500);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JsonParseException e) {
                        // A malformed reply is printed and ignored, so no popup appears.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onReqFailed(Object o) {

            }
        }));
    }

    /**
     * Created as a field of the activity, so it runs on the main thread and its cases may touch
     * views. Messages 0, 1 to 3, and 5 animate the popup; 4 saves a flag and closes it; 6 redraws
     * the sentence rows.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Fades levelLayout in from transparent while shrinking it from double size to
                // normal around its centre, both over 500 ms and started together.
                case 0:
                    levelLayout.setVisibility(View.VISIBLE);
                    animationSet = new AnimationSet(true);
                    AlphaAnimation alphaAnim = new AlphaAnimation(0, 1);
                    alphaAnim.setDuration(500);
                    alphaAnim.setRepeatMode(Animation.REVERSE);
                    animationSet.addAnimation(alphaAnim);
                    // 缩放动画
                    scaleAnim = new ScaleAnimation(2, 1, 2, 1,
                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnim.setDuration(500);
                    scaleAnim.setRepeatMode(Animation.REVERSE);
                    scaleAnim.setStartOffset(0);
                    scaleAnim.setInterpolator(WordDetailActivity.this, android.R.anim.decelerate_interpolator);
                    animationSet.addAnimation(scaleAnim);
                    levelLayout.startAnimation(animationSet);
                    break;
                case 1:
                    starImage1.setVisibility(View.VISIBLE);
                    AlphaAnimation alphaAnim1 = new AlphaAnimation(0, 1);
                    alphaAnim1.setDuration(500);
                    alphaAnim1.setRepeatMode(Animation.REVERSE);
                    starImage1.startAnimation(alphaAnim1);
                    // The reward sound plays with the first star; MediaPlayer.create returns null
                    // when it cannot create a player, hence the check.
                    rewardSound = MediaPlayer.create(WordDetailActivity.this, R.raw.reward);
                    if (rewardSound != null) {
                        rewardSound.start();
                    }
                    break;
                case 2:
                    starImage2.setVisibility(View.VISIBLE);
                    AlphaAnimation alphaAnim2 = new AlphaAnimation(0, 1);
                    alphaAnim2.setDuration(500);
                    alphaAnim2.setRepeatMode(Animation.REVERSE);
                    starImage2.startAnimation(alphaAnim2);
                    break;
                case 3:
                    starImage3.setVisibility(View.VISIBLE);
                    AlphaAnimation alphaAnim3 = new AlphaAnimation(0, 1);
                    alphaAnim3.setDuration(500);
                    alphaAnim3.setRepeatMode(Animation.REVERSE);
                    starImage3.startAnimation(alphaAnim3);
                    break;
                // Closing step: hides both layouts and posts the flag, e.g. type "W" with 2 stars
                // gives "W2", the same format loadAchievements looks for in flags. It then
                // dismisses the popup and releases the sound created by message 1 or 5.
                case 4:
                    levelLayout.setVisibility(View.GONE);
                    wordLayout.setVisibility(View.GONE);

                    // save achievement
                    String flag = msg.getData().getString("type");
                    int stars = msg.getData().getInt("stars");
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    formBuilder.add("user_id", AppConfig2.userId);
                    formBuilder.add("access_token", AppConfig2.accessToken);
                    formBuilder.add("flag", (flag + stars));
                    requestBody = formBuilder.build();
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(TextHelper.wrap("user_achievement_popup"));
                    requestBuilder.post(requestBody);
                    request = requestBuilder.build();
                    Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                    // Both the reply and a failure are ignored.
                    call.enqueue(new RequestCallback<>(new ResultListener() {
                        @Override
                        public void onReqSuccess(Object o) {
                        }

                        @Override
                        public void onReqFailed(Object o) {
                        }
                    }));

                    CommonUtils.dismissPopup(wordPopup);
                    if(rewardSound != null){
                        rewardSound.release();
                    }
                    break;
                // Same fade and scale as message 0, applied to wordLayout, together with the
                // reward sound.
                case 5:
                    wordLayout.setVisibility(View.VISIBLE);
                    animationSet = new AnimationSet(true);
                    AlphaAnimation alphaAnim5 = new AlphaAnimation(0, 1);
                    alphaAnim5.setDuration(500);
                    alphaAnim5.setRepeatMode(Animation.REVERSE);
                    animationSet.addAnimation(alphaAnim5);
                    // 缩放动画
                    scaleAnim = new ScaleAnimation(2, 1, 2, 1,
                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnim.setDuration(500);
                    scaleAnim.setRepeatMode(Animation.REVERSE);
                    scaleAnim.setStartOffset(0);
                    scaleAnim.setInterpolator(WordDetailActivity.this, android.R.anim.decelerate_interpolator);
                    animationSet.addAnimation(scaleAnim);
                    wordLayout.startAnimation(animationSet);
                    rewardSound = MediaPlayer.create(WordDetailActivity.this, R.raw.reward);
                    if (rewardSound != null) {
                        rewardSound.start();
                    }
                    break;
                case 6:
                    // Redraws the rows so the play icons follow the current sentence.
                    sentenceAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * Shows a self-hiding banner with the text as title, a star icon, and the given colour
     * resource as background.
     */
    private void showSneakerMessage(String text, int colorPrimaryDark) {
        Sneaker.with(this)
                .setTitle(text, R.color.colorText)
                .setMessage("")
                .autoHide(true)
                .setIcon(R.drawable.ic_star_white_48dp, R.color.colorText, false)
                .sneak(colorPrimaryDark);
    }

    /**
     * A blank type is written back as "0" before parsing, so a word with no type shows the first
     * label. When type is null the previous typeResId is shown again.
     */
    private void refreshTypeLabel() {
        if (wordBook.type != null) {
            if (wordBook.type.equals("")) {
                wordBook.type = "0";
            }
            typeResId = typeResIds[Integer.parseInt(wordBook.type)];
        }
        typeLabel.setText(typeResId);
    }

    private void refreshWordContent(){


        // Example: word "run" with another "ran" gives displayWord "ran" and fullWord "run/ran";
        // with another blank both are "run". A blank word leaves fullWord at its previous value.
        displayWord = AppUtils.isBlank(wordBook.another) ? wordBook.word : wordBook.another;
        if (!AppUtils.isBlank(wordBook.word)) {
            fullWord = wordBook.word; // default use word
            if(!AppUtils.isBlank(wordBook.another)){
                fullWord += "/" + wordBook.another;
            }

        }
        // ps_kk is not checked, so a word that has only ps_kk still counts as having no details.
        hasNoDetails = AppUtils.isBlank(wordBook.ps) && AppUtils.isBlank(wordBook.ex_cn) && AppUtils.isBlank(wordBook.ex_en) ? true : false;

        styledText = new SpannableBuilder();
        // The displayed word leads the title in bold at 23 sp.
        if(!AppUtils.isBlank(displayWord)){
            styledText.append(displayWord,
                    new StyleSpan(Typeface.BOLD),
                    new AbsoluteSizeSpan(
                            AppUtils.spToPx(WordDetailActivity.this, 23))
            );
        }


        // With no details the title holds only the word, and feedbackText becomes a 12 sp link
        // that opens the feedback menu through onClick.
        if (hasNoDetails) {
            wordTitleText.setText(styledText);
            // show more detail
            feedbackText.setVisibility(View.VISIBLE);
            styledText = new SpannableBuilder();
            styledText.append(getString(R.string.more_information),
                    new AbsoluteSizeSpan(
                            AppUtils.spToPx(WordDetailActivity.this, 12))
                    , new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary))
            );
            feedbackText.setText(styledText);
            feedbackText.setOnClickListener(this);

            // auto feedback
            int wordPos = -1;
            // A word already in AppConfig2.explainedWords is not reported again. A word is added
            // only after a code-0 reply, so a failed post is retried the next time the header is
            // built for it.
            if (AppConfig2.explainedWords != null && AppConfig2.explainedWords.size() > 0) {
                for (int j = 0; j < AppConfig2.explainedWords.size(); j++) {
                    if (AppConfig2.explainedWords.get(j).equals(fullWord)) {
                        wordPos = j;
                        break;
                    }
                }
            }
            if (wordPos == -1) {
                FormBody.Builder formBuilder = new FormBody.Builder();
                formBuilder.add("type", "1");
                formBuilder.add("info", fullWord + "- 缺少释义[AUTO]");
                formBuilder.add("app_type", "2");
                formBuilder.add("user_id", AppConfig2.userId);
                formBuilder.add("version", AppConfig2.appVersion);
                requestBody = formBuilder.build();
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(TextHelper.wrap("feedback"));
                requestBuilder.post(requestBody);
                request = requestBuilder.build();
                Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                call.enqueue(new RequestCallback<>(new ResultListener() {
                    @Override
                    public void onReqSuccess(Object o) {
                        String response = (String) o;
                        if (!AppUtils.isBlank(response)) {
                            Gson gson = null;
                            try {
                                final Type resultType = new TypeToken<JSONResult<Object>>() {
                                }.getType();
                                gson = new Gson();
                                JSONResult<Object> result = gson.fromJson(response, resultType);
                                if (result != null && result.code == 0) {
                                    AppConfig2.explainedWords.add(fullWord);
                                }
                            } catch (JsonParseException e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    @Override
                    public void onReqFailed(Object o) {

                    }
                }));
            }

        } else {
            // Details layout: a line break, ps in one bracketed form, ps_kk four spaces later in
            // another on the same line, then ex_cn on a new line, all at 14 sp. ex_en only affects
            // hasNoDetails and is not displayed.
            feedbackText.setVisibility(View.GONE);
            if (!AppUtils.isBlank(wordBook.ps)) {
                styledText.append("\n");
                styledText.append(
                                    "英[" + wordBook.ps + "]",
                                     new AbsoluteSizeSpan(
                                             AppUtils.spToPx(WordDetailActivity.this, 14))
                                );
            }
            if (!AppUtils.isBlank(wordBook.ps_kk)) {
                styledText.append(
                        "    美[" + wordBook.ps_kk + "]",
                        new AbsoluteSizeSpan(
                                AppUtils.spToPx(WordDetailActivity.this, 14))
                );
            }
            if (!AppUtils.isBlank(wordBook.ex_cn)) {
                styledText.append("\n");
                styledText.append(wordBook.ex_cn,
                        new AbsoluteSizeSpan(
                                AppUtils.spToPx(WordDetailActivity.this, 14))
                );
            }
            wordTitleText.setText(styledText);
        }
    }

    private void fillAnotherInput() {
        // Prefills the popup field with displayWord and puts the cursor at its end, so the user
        // edits the current form instead of retyping it.
        if (AppUtils.isBlank(displayWord)) {
            anotherInput.setText("");
        } else {
            anotherInput.setText(displayWord);
            anotherInput.setSelection(displayWord.length());
        }
    }

    /**
     * Second step after a successful word upload. A code-0 reply with data re-runs
     * loadAchievements, so a newly earned star count can pop up, and broadcasts
     * UPDATE_USER_LEVEL_ACHIEVEMENT for other screens.
     */
    private void syncAfterUpload() {
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("user_id", currentUser.getUser_id());
        formBuilder.add("access_token", currentUser.getAccess_token());
        requestBody = formBuilder.build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(TextHelper.wrap("data_upload_after"));
        requestBuilder.post(requestBody);
        request = requestBuilder.build();
        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        call.enqueue(new RequestCallback<>(new ResultListener() {
            @Override
            public void onReqSuccess(Object o) {
                String response = (String) o;
                if (!AppUtils.isBlank(response)) {
                    Type type = new TypeToken<JSONResult<Map<String, Object>>>() {
                    }.getType();
                    JSONResult<Map<String, Object>> result = new Gson().fromJson(response, type);
                    if (result.code == 0 && result.data != null) {
                        loadAchievements();
                        Intent localIntent = new Intent("com.ralvelin.lanroza.UPDATE_USER_LEVEL_ACHIEVEMENT");
                        LocalBroadcastManager.getInstance(WordDetailActivity.this).sendBroadcast(localIntent);
                    }
                }
            }

            @Override
            public void onReqFailed(Object o) {
            }
        }));
    }

    /**
     * Stops and releases both players and stops the speaker animation when the screen goes away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (speakerAnim != null) {
            speakerAnim.stop();
        }
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.release();
        }
        if (wordPlayer != null) {
            wordPlayer.stop();
            wordPlayer.release();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Lists the activity's sentences and plays each one as a slice of its lesson audio. It sets up
     * the activity's audioPlayer in its constructor when absent. It reads and writes activity
     * fields such as sentences, audioStartMs, audioEndMs, speakerAnim and tempRecord.
     */
    private class SentenceAdapter extends BaseAdapter  implements View.OnClickListener {

        private Context context;
        /**
         * These two fields shadow the activity's mediaSource and mediaDataSourceFactory; code
         * inside the adapter uses its own copies.
         */
        private MediaSource mediaSource;
        private LayoutInflater inflater;
        private DataSource.Factory mediaDataSourceFactory;
        private Handler mHandler;
        /**
         * Id of the sentence last started. getView shows the playing icon only on that row, and
         * the footer handler resets it to "0".
         */
        private String currentSentenceId;

        /**
         * The latest polling task posted on mHandler, kept so the IDLE and ENDED states can remove
         * it.
         */
        Runnable checkPlayingRunnable;

        public SentenceAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            // The player is created only when absent, and its listener is attached at the same
            // time.
            if (audioPlayer == null) {
                audioPlayer = ExoPlayerFactory.newSimpleInstance(context, new DefaultTrackSelector());
                mediaDataSourceFactory = new DefaultDataSourceFactory(context, getString(R.string.app_name));
                audioPlayer.addListener(new Player.EventListener() {
                    @Override
                    public void onTimelineChanged(Timeline timeline, @Nullable Object o, int i) {

                    }

                    @Override
                    public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {

                    }

                    @Override
                    public void onLoadingChanged(boolean b) {

                    }

                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int state) {
                        // READY redraws the rows and starts polling; IDLE and ENDED clear
                        // playWhenReady and remove the polling task.
                        switch (state) {
                            case ExoPlayer.STATE_IDLE:
                                audioPlayer.setPlayWhenReady(false);
                                if(checkPlayingRunnable != null){
                                    if(mHandler != null){
                                        mHandler.removeCallbacks(checkPlayingRunnable);
                                    }
                                }
                                break;
                            case ExoPlayer.STATE_BUFFERING:
                                break;
                            case ExoPlayer.STATE_READY :
                                // The redraw lets the tapped row switch to the playing icon once
                                // its audio is ready.
                                WordDetailActivity.this.sentenceAdapter.notifyDataSetChanged();
                                if(mHandler == null){
                                    mHandler = new Handler();
                                }
                                mHandler.post(checkPlayingRunnable = new Runnable() {
                                    public void run() {
                                        // Checks every 10 ms while playing and pauses at the
                                        // sentence end. Example: audioEndMs 5200 and position 5210
                                        // pause playback; once playWhenReady is false the task
                                        // stops reposting itself.
                                        if(audioPlayer != null && audioPlayer.getPlayWhenReady()){

                                            if (audioEndMs > 0 && audioPlayer.getCurrentPosition() >= (audioEndMs)) {
                                                audioPlayer.setPlayWhenReady(false);
                                            }
                                            mHandler.postDelayed(this, 10);
                                        }

                                    }
                                });
                                break;
                            case ExoPlayer.STATE_ENDED :
                                audioPlayer.setPlayWhenReady(false);
                                if(checkPlayingRunnable != null){
                                    if(mHandler != null){
                                        mHandler.removeCallbacks(checkPlayingRunnable);
                                    }
                                }
                                break;
                        }
                    }

                    @Override
                    public void onRepeatModeChanged(int i) {

                    }

                    @Override
                    public void onShuffleModeEnabledChanged(boolean b) {

                    }

                    @Override
                    public void onPlayerError(ExoPlaybackException e) {

                    }

                    @Override
                    public void onPositionDiscontinuity(int i) {

                    }

                    @Override
                    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                    }

                    @Override
                    public void onSeekProcessed() {
                    }
                });
            }
        }

        @Override
        public int getCount() {
            // Row count is the sentence count; ListView places the header and footer around these
            // rows.
            return sentences == null ? 0 : sentences.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows read sentences directly by position, so no item object is exposed.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            // Inflates a row only when no recycled view is given; the ViewHolder stored in the tag
            // saves repeated lookups on reuse.
            if (convertView == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.layout_word_detail_row, parent, false);
                holder.contentText = (TextView) view.findViewById(R.id.voiceText);
                holder.playIcon = (ImageView) view.findViewById(R.id.listened_item_play);
                holder.playButton = (Button) view.findViewById(R.id.listened_item_play_v);
                holder.divider = view.findViewById(R.id.division);
                view.setTag(holder); // allow tag to every view
            } else {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }

            Sentence sentence = sentences.get(position);
            holder.contentText.setText(sentence.content);
            // The sentence travels on the button's tag, which is how onClick learns what to play.
            // Listener and tag are set on every bind because views are recycled.
            holder.playButton.setOnClickListener(this);
            holder.playButton.setTag(sentence); // allow tag to every view

            // Silent unless this row's sentence is the current one and the player is set to play;
            // in that case speakerAnim takes this row's icon animation.
            if (currentSentenceId != sentence.sentence_id ||
                    (audioPlayer == null || !audioPlayer.getPlayWhenReady())
            ) {
                // default silent
                holder.playIcon.setImageResource(R.drawable.speaker_silent);
            } else {
                holder.playIcon.setImageResource(R.drawable.speaker_playing);
                speakerAnim = (AnimationDrawable) holder.playIcon.getDrawable(); // 得到动画实例
                speakerAnim.start();
            }

            // set divier line's visibility
            if (position == getCount() - 1) {
                // last row
                holder.divider.setVisibility(View.GONE);

            } else {
                // The last row hides its divider and the others show it, set on every bind because
                // a recycled row keeps its earlier state.
                holder.divider.setVisibility(View.VISIBLE);
            }

            return view;
        }

        @Override
        public void onClick(View v) {
            // A row tap first silences the footer: it stops speakerAnim, pauses the word player
            // and restores the footer's silent icon.
            int vId = v.getId();
            switch (vId) {
                case R.id.listened_item_play_v:
                    // stop word player
                    if(speakerAnim != null){
                        speakerAnim.stop();
                    }
                    if (wordPlayer != null && wordPlayer.getPlayWhenReady()) {
                        wordPlayer.setPlayWhenReady(false);
                        playIcon.setImageResource(R.drawable.speaker_silent);
                    }

                    Sentence sentence = (Sentence) v.getTag();
                    // The tap goes on only when ClickThrottle.allow returns true for this sentence
                    // id.
                    if(ClickThrottle.allow(sentence.sentence_id)) {
                        // pause player
                        if (audioPlayer != null) {
                            // Pausing first stops the previous slice from sounding while the new
                            // source is prepared.
                            audioPlayer.setPlayWhenReady(false);
                        }

                        tempRecord = new HashMap<String, Object>();
                        // The sentence's lesson row supplies course_id and the audio URL, both
                        // read with toString, so they must be non-null. Only the first matching
                        // row is used, and with none the tap does nothing more.
                        tempRecord.put("lesson_id", sentence.lesson_id);
                        lessonRecords = lessonDb.selectTwoFields(
                                tempRecord,
                                "lesson_id",
                                null
                        );
                        if (lessonRecords != null && lessonRecords.size() > 0) {
                            courseId = lessonRecords.get(0).get("course_id").toString();
                            audioUrl = lessonRecords.get(0).get("audio").toString();
                            if (!AppUtils.isBlank(audioUrl)) {
                                // Only the file name of the audio URL is kept and looked up
                                // locally: audio "a/b/l12.mp3", course "7" and base "/a/42/" give
                                // "/a/42/7/l12.mp3".
                                audioParts = audioUrl.split("/");
                                audioPath = audioBaseDir + courseId + "/" + audioParts[audioParts.length - 1];
                                audioFile = new File(audioPath);
                                mediaSource = new ExtractorMediaSource.Factory(mediaDataSourceFactory).createMediaSource(Uri.parse(audioPath));
                                audioPlayer.prepare(mediaSource);

                                // start and end are converted to milliseconds. playWhenReady is
                                // set before seekTo, and currentSentenceId is set last, so the
                                // redraw on READY marks this row.
                                audioStartMs = AppUtils.parseDurationMillis(sentence.start).intValue();
                                audioEndMs = AppUtils.parseDurationMillis(sentence.end).intValue();
                                audioPlayer.setPlayWhenReady(true);
                                audioPlayer.seekTo(audioStartMs);
                                currentSentenceId = sentence.sentence_id;
                            }
                        }
                    }
                    break;
            }
        }


        /**
         * Cached child views of one row, stored in the row's tag.
         */
        class ViewHolder {
            TextView contentText;
            ImageView playIcon;
            Button playButton;
            View divider;
        }
    }
}
