/*
 * Shows one course as a header plus a list of lessons, downloads lesson audio, and for an opened
 * lesson runs a dictation panel: each word of the sentence becomes an input field that is checked
 * against the text, while the lesson audio plays only that sentence's span. onCreate reads the
 * course extra and opens the local tables, shows the stored lessons at once, then asks the server
 * for the course; the lesson list that follows replaces the stored lessons through setLessons and
 * sortLessons. The static lessons list and progressViews are rebuilt together, so a lesson and its
 * progress view share one index. Opening a lesson passes canOpenLesson, then a download if needed,
 * then a fresh "lesson" fetch, then openLesson, which reads stored sentences or fetches and stores
 * them before showLesson. Checked sentences get upload 0, and closing the panel or leaving the
 * screen sends the pending sentence, word and course rows to "data_upload".
 */
package com.lanroza.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.InputType;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lanroza.utils.DatabaseHelper;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.Achievement;
import com.ralvelin.lanroza.model.CourseDetails;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.Lesson;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.ralvelin.lanroza.model.Record;
import com.ralvelin.lanroza.model.Sentence;
import com.ralvelin.lanroza.model.User;
import com.ralvelin.lanroza.model.UserGrammar;
import com.ralvelin.lanroza.model.VoiceCard;
import com.ralvelin.lanroza.model.Words;
import com.ralvelin.lanroza.views.MyEditText;
import com.ralvelin.lanroza.views.UnderLineTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;
import cn.zalnera.RequestFactory;
import cn.zalnera.SpannableBuilder;
import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * One course: its lessons (downloaded one by one or in a batch), and for an opened lesson the
 * sentence-by-sentence dictation with the lesson audio stopping at each sentence's end. Extra
 * {@code course}: the CourseDetails. A locked lesson, or one of a course that must be bought and
 * offers no trial, opens PayActivity and never plays.
 */
public class CourseDetailActivity extends AppCompatActivity
        implements View.OnClickListener, WytBroadcastReceiver.ReceiverCallback {

    // The lessons of the open course, in display order; LessonDownLoadActivity lists the same list.
    static final List<Lesson> lessons = new ArrayList<>();

    /**
     * Outcome of the last check of the current sentence, held in resultState. showSentence resets
     * it to RESULT_NONE, initReport sets one of the other two, and markSentenceFinished counts a
     * finish only on RESULT_CORRECT.
     */
    static final int RESULT_NONE = 0;
    static final int RESULT_CORRECT = 1;
    static final int RESULT_WRONG = 2;

    /**
     * Phases of the recordings sync, held in syncState. updateViews and checkRecords offer the
     * sync link only in STATE_IDLE, and a click on the link starts a SyncTask unless the state is
     * STATE_SYNCING. The last stored recording sets STATE_SYNCED, and onSyncFailed goes back to
     * STATE_IDLE so the link can be used again.
     */
    static final int STATE_IDLE = 0;
    static final int STATE_SYNCING = 1;
    static final int STATE_SYNCED = 2;

    /**
     * Request code of LessonDownLoadActivity; onActivityResult matches it to redraw the rows after
     * downloads.
     */
    private static final int REQUEST_DOWNLOAD = 1;

    // course
    CourseDetails courseInfo;
    /**
     * Rows of the Course table keyed by course_id. It stays null when AppConfig2.dbName is blank,
     * so each writer checks it first or, like addToShelf, runs only after onCreate has set it.
     */
    DatabaseHelper courseStore;
    Map<String, Object> courseMap;

    // lessons
    List<Lesson> lessonItems = lessons;
    // One progress view per lesson, at the lesson's position; a row shows the one of its lesson.
    List<DonutProgress> progressViews = new ArrayList<>();
    /**
     * The lesson and sentence tables live in the same database as courseStore. Both are null
     * without a database name; the lessons then come only from the server and the sentences are
     * fetched each time a lesson opens.
     */
    DatabaseHelper lessonStore;
    DatabaseHelper sentenceStore;
    /**
     * Scratch map of column values reused by storeLesson and LoadCallback; it is replaced before
     * each row is written.
     */
    Map<String, Object> extras;
    RequestBody formBody;
    Request request;
    /**
     * Sentences of the open lesson. openLesson or the sentence_list reply replaces the whole list,
     * and showLesson sorts it by start time.
     */
    List<Sentence> sentences = new ArrayList<>();
    /**
     * The sentence on screen, always sentences.get(sentenceIndex) once showSentence has run.
     */
    Sentence sentence;
    LessonAdapter adapter;
    /**
     * Lesson shown in the panel. LoadCallback compares its own lesson with this field and drops a
     * reply for a lesson that is no longer current.
     */
    Lesson currentLesson;
    /**
     * Index of the shown sentence, clamped by showSentence to the range 0..size-1.
     */
    int sentenceIndex;

    // uploads
    Map<String, Object> params;
    /**
     * Id of the last opened lesson; uploadSentences sends only this lesson's pending rows.
     */
    String lessonId;
    /**
     * Word rows with upload 0, as found by the last uploadWords call.
     */
    List<Map<String, Object>> pendingItems;
    DatabaseHelper textDb;
    List<Map<String, Object>> uploadedCourses;

    // records sync
    List<Record> records;
    Record currentRecord;
    View syncBar;
    TextView syncText;
    Drawable syncIcon;
    UnderLineTextView linkView;
    SpannableBuilder spannable;
    /**
     * Starts idle, so the sync link can show as soon as hasAudio becomes 1.
     */
    int syncState = STATE_IDLE;
    int syncStep;
    /**
     * Count of recordings stored so far; the progress text shows it next to records.size().
     */
    int downloadedCount;
    /**
     * Folder for this user's files of the course. For example, with an audio path P, user u7 and
     * course c3 it is P + "u7/c3"; without a user it is P + "c3". Lesson audio and the
     * Sentence_<id>.mp3 recordings are kept here.
     */
    String audioDir;
    Message message;
    Bundle messageData;
    /**
     * Runs on the main looper, so code on another thread can report a stored recording by sending
     * a Message. The message's what and its "sentence_id" data go to onRecordDownloaded.
     */
    Handler messageHandler;

    // playback
    SimpleExoPlayer player;
    ProgressBar progressBar;
    /**
     * Playback positions in milliseconds. stopPosition is the end of the sentence, where
     * PlaybackProgressUpdater pauses; 0 means play to the end. pausedPosition is where the last
     * pause happened; 0 makes togglePlay replay the sentence.
     */
    int currentPosition;
    int savedPosition;
    int stopPosition;
    int pausedPosition;
    /**
     * True between startProgress and a pause or the end of the media; setPlayDrawable picks the
     * button icon from it.
     */
    boolean isPlaying;
    /**
     * Main-thread handler for the progress updates, the delayed list redraw and the hiding of the
     * sync bar; onDestroy clears every task queued on it.
     */
    Handler handler = new Handler();
    Runnable progressRunnable;
    /**
     * Source the player was last prepared with; prepareSource skips preparing the same source
     * again.
     */
    private String playerSource;
    /**
     * Its icon follows isPlaying through setPlayDrawable.
     */
    private ImageView playButton;

    // dictation
    ViewGroup inputContainer;
    MyEditText currentEditText;
    boolean answeredCorrectly;
    // 1 once the answer of a field was revealed by the hint
    int promptState;
    // 1: each field is checked when it loses focus; 0: only the check button checks
    int checkMode = 1;
    // 0: every word is a field; 1: the sentence's visible_words are shown, the others are fields
    int lessonMode;
    /**
     * Reset by every showSentence, so a check never carries over to another sentence.
     */
    int resultState = RESULT_NONE;
    /**
     * Hidden on each new sentence and on "next"; initReport(0) shows it with the result.
     */
    View feedbackBar;
    TextView feedbackText;
    UnderLineTextView feedbackAction;
    SpannableBuilder spanBuilder;
    /**
     * One Words per token of the sentence, at the same index as its field in inputContainer;
     * initReport pairs them by that index.
     */
    private List<Words> words = new ArrayList<>();

    // long-press options
    String finishedCount;
    String currentSentenceId;
    Intent sendIntent;
    CourseDetails lessonData;
    String recordAudio;
    String duration;
    String sentenceContent;
    /**
     * Playback speed times 1000, read from preferences. For example "1.5" gives 1500, which
     * startProgress turns back into a speed of 1.5. speedLabel names 1500, 2000 and 2500, and
     * shows any other value as normal speed.
     */
    int speedMillis = 1000;
    TextView speedText;

    // misc
    int hasAudio;
    /**
     * Grammar notes keyed by sentence_id. showLesson replaces the map for each lesson, and the
     * grammar button shows only when the current sentence has an entry.
     */
    Map<String, UserGrammar> grammarMap = new HashMap<>();
    /**
     * The grammar popup; onDestroy dismisses it together with tagPopup.
     */
    PopupWindow popupWindow;
    PopupWindow tagPopup;
    /**
     * Answer word of the field that was long-pressed, used by the hint and the add-word actions of
     * tagPopup.
     */
    String selectedTag;
    String selectedText;
    ListView listView;
    View titleView;

    private ProgressBar loadingView;
    private ImageView coverView;
    private TextView infoView;
    private TextView priceView;
    private TextView buyButton;
    private View lessonPanel;
    private TextView panelTitle;
    private TextView sentenceText;
    private TextView modeButton;
    private TextView grammarButton;
    private TextView teacherSaidButton;
    private TextView guideButton;
    /**
     * Shows a newly made voice card with its waveform; showLesson hides it for each opened lesson.
     */
    private WaveformPanel waveformPanel;
    private LocalBroadcastManager broadcastManager;
    private WytBroadcastReceiver receiver;
    private CourseDetailHelper detailHelper;
    /**
     * Time in milliseconds when the panel opened, and 0 while it is closed. closeLesson adds the
     * elapsed seconds to learnedSeconds, and saveCourse adds those to the course total and then
     * clears them.
     */
    private long learnStart;
    private int learnedSeconds;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_detail);

        // Without the course extra the screen ends before any view or store is set up, so later
        // callbacks that check for null, such as onResume, do nothing.
        courseInfo = getIntent().getParcelableExtra("course");
        if (courseInfo == null) {
            finish();
            return;
        }
        // Built before addToShelf and before any lesson path is asked for, because every audio and
        // recording path starts from it.
        audioDir = AppConfig2.audioPath + (AppUtils.isBlank(AppConfig2.userId) ? "" : AppConfig2.userId + "/")
                + courseInfo.course_id;

        SharedPreferences prefs = getSharedPreferences(AppConfig2.prefsPrefix + "_" + AppConfig2.prefsSuffix, 0);
        // Speed string times 1000; "2" gives 2000. A missing preference counts as "1", which gives
        // 1000.
        speedMillis = (int) (Float.parseFloat(prefs.getString(AppConfig2.speedKey, "1")) * 1000.0f);
        lessonMode = prefs.getInt("lesson_mode", 0);

        // The local tables are opened only when a database name is set. Otherwise the stores stay
        // null and every method that uses one returns early.
        if (!AppUtils.isBlank(AppConfig2.dbName)) {
            courseStore = new DatabaseHelper(this, AppConfig2.dbName, null, 1, AppConfig2.getTableSchema());
            courseStore.createTables();
            lessonStore = new DatabaseHelper(this, AppConfig2.dbName, null, 1, AppConfig2.getLessonTableDef());
            sentenceStore = new DatabaseHelper(this, AppConfig2.dbName, null, 1, AppConfig2.getContentTableDef());
            textDb = new DatabaseHelper(this, AppConfig2.dbName, null, 1, AppConfig2.getWordTableDef());
            // Runs after courseStore is set, because it reads and writes the Course table.
            addToShelf();
        }

        ImageButton backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(this);
        titleView = findViewById(R.id.title_view);
        ((TextView) titleView).setText(courseInfo.name);
        // The title starts fully transparent; the activity is handed to CourseDetailScrollListener
        // below.
        titleView.setAlpha(0f);
        findViewById(R.id.download_button).setOnClickListener(this);
        findViewById(R.id.sort_button).setOnClickListener(this);
        loadingView = (ProgressBar) findViewById(R.id.loading_view);

        syncBar = findViewById(R.id.sync_bar);
        syncText = (TextView) findViewById(R.id.sync_text);
        linkView = (UnderLineTextView) findViewById(R.id.link_view);
        linkView.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.lesson_list);
        View header = LayoutInflater.from(this).inflate(R.layout.course_detail_header, listView, false);
        coverView = (ImageView) header.findViewById(R.id.course_cover);
        infoView = (TextView) header.findViewById(R.id.course_info);
        priceView = (TextView) header.findViewById(R.id.course_price);
        buyButton = (TextView) header.findViewById(R.id.buy_button);
        buyButton.setOnClickListener(this);
        // The header is added as not selectable, yet it still takes the first list position, so
        // LessonHandler subtracts the header count to get a lesson index.
        listView.addHeaderView(header, null, false);
        // Created before loadLocalLessons, because setLessons and sortLessons call
        // adapter.notifyDataSetChanged.
        adapter = new LessonAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new LessonHandler());
        listView.setOnScrollListener(new CourseDetailScrollListener(this));
        listView.setVerticalScrollBarEnabled(false);

        lessonPanel = findViewById(R.id.lesson_panel);
        panelTitle = (TextView) findViewById(R.id.panel_title);
        findViewById(R.id.panel_close).setOnClickListener(this);
        sentenceText = (TextView) findViewById(R.id.sentence_text);
        sentenceText.setOnLongClickListener(new CourseDetailLongClickListener(this));
        inputContainer = (ViewGroup) findViewById(R.id.input_container);
        feedbackBar = findViewById(R.id.feedback_bar);
        feedbackText = (TextView) findViewById(R.id.feedback_text);
        feedbackAction = (UnderLineTextView) findViewById(R.id.feedback_action);
        feedbackAction.setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.play_progress);
        // A long press on the progress bar opens AudioPlayerActivity for the whole lesson file;
        // with no lesson open it returns false and does not consume the press.
        progressBar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The plain player of the lesson audio, which pauses at each sentence end.
                if (currentLesson == null) {
                    return false;
                }
                Intent intent = new Intent(CourseDetailActivity.this, AudioPlayerActivity.class);
                intent.putExtra("audio_path", lessonAudioPath(currentLesson));
                intent.putExtra("lesson_id", currentLesson.lesson_id);
                startActivity(intent);
                return true;
            }
        });
        playButton = (ImageView) findViewById(R.id.play_button);
        playButton.setOnClickListener(this);
        findViewById(R.id.prev_button).setOnClickListener(this);
        findViewById(R.id.next_button).setOnClickListener(this);
        findViewById(R.id.check_button).setOnClickListener(this);
        speedText = (TextView) findViewById(R.id.speed_text);
        speedText.setText(speedLabel());
        speedText.setOnLongClickListener(new CourseDetailSpeedLongClickListener(this));
        modeButton = (TextView) findViewById(R.id.mode_button);
        modeButton.setOnClickListener(this);
        grammarButton = (TextView) findViewById(R.id.grammar_button);
        grammarButton.setOnClickListener(this);
        findViewById(R.id.follow_read_button).setOnClickListener(this);
        findViewById(R.id.backup_button).setOnClickListener(this);
        teacherSaidButton = (TextView) findViewById(R.id.teacher_said_button);
        teacherSaidButton.setOnClickListener(this);
        guideButton = (TextView) findViewById(R.id.guide_button);
        guideButton.setOnClickListener(this);
        findViewById(R.id.card_button).setOnClickListener(this);
        waveformPanel = new WaveformPanel(this, findViewById(R.id.voice_card_panel));

        // The progress loop that startProgress posts and pausePlayback removes.
        progressRunnable = new PlaybackProgressUpdater(this);
        messageHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Turns each message into a call to onRecordDownloaded with the message's what and
                // the "sentence_id" string from its data bundle.
                onRecordDownloaded(msg.what, msg.getData().getString("sentence_id"));
            }
        };

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Receives the four actions below through onSessionRestart; onDestroy unregisters it.
        receiver = new WytBroadcastReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralvelin.lanroza.UPDATE_LESSON_DOWNLOAD");
        filter.addAction("com.ralvelin.lanroza.LESSON_TEACHER_SAID");
        filter.addAction("com.ralvelin.lanroza.USER_BUY_COURSE");
        filter.addAction("com.ralvelin.lanroza.USER_VIP_COURSE_UPDATE");
        broadcastManager.registerReceiver(receiver, filter);

        detailHelper = new CourseDetailHelper();
        // The static list may still hold another course's lessons, so it is emptied with the
        // progress views before the stored lessons of this course are loaded.
        lessons.clear();
        progressViews.clear();
        loadLocalLessons();
        // The spinner stays until the lesson_list reply arrives, or its request fails.
        loadingView.setVisibility(View.VISIBLE);
        // The course reply fetches the lessons (onDataLoaded).
        loadCourse();
        // A null lesson id asks whether the user has recordings anywhere in the course.
        detailHelper.checkRecords(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from a purchase or a download: what may be played is drawn again.
        if (adapter != null) {
            // The adapter is null when onCreate ended early for a missing course, so the check
            // keeps onResume from drawing views that were never found.
            updateViews();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (broadcastManager != null && receiver != null) {
            broadcastManager.unregisterReceiver(receiver);
        }
        // Drops the pending progress loop, the delayed redraw and the sync bar timer, so none of
        // them runs after the screen is gone.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            // The player exists only once something has played, so it is released only if it was
            // made.
            player.release();
            player = null;
        }
        CommonUtils.dismissPopup(popupWindow);
        CommonUtils.dismissPopup(tagPopup);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open lesson panel, which also stops playback and sends the pending
        // rows; only a second back leaves the screen.
        if (lessonPanel.getVisibility() == View.VISIBLE) {
            closeLesson();
            return;
        }
        // Writes the learning time and last visit to the course row before the screen closes.
        saveCourse();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                onBackPressed();
                break;
            case R.id.download_button:
                startActivityForResult(new Intent(this, LessonDownLoadActivity.class), REQUEST_DOWNLOAD);
                break;
            case R.id.sort_button:
                // Lesson order: 0 oldest first, 1 newest first, 2 downloaded first.
                courseInfo.vmode = (courseInfo.vmode + 1) % 3;
                if (courseStore != null) {
                    params = new HashMap<>();
                    params.put("course_id", courseInfo.course_id);
                    params.put("vmode", courseInfo.vmode);
                    courseStore.updateRow(params, "course_id");
                }
                sortLessons();
                break;
            case R.id.buy_button:
                openPay();
                break;
            case R.id.link_view:
                // A click during a running sync does nothing, so two syncs never download at the
                // same time.
                if (syncState != STATE_SYNCING) {
                    new SyncTask().start();
                }
                break;
            case R.id.panel_close:
                closeLesson();
                break;
            case R.id.play_button:
                togglePlay();
                break;
            case R.id.prev_button:
                // showSentence clamps the index, so "previous" on the first sentence shows and
                // plays it again.
                showSentence(sentenceIndex - 1);
                break;
            case R.id.next_button:
            case R.id.feedback_action:
                feedbackBar.setVisibility(View.GONE);
                // A sentence whose fields are all right counts as finished before moving on.
                boolean done = sentence != null && allFieldsCorrect();
                if (done) {
                    // The silent check sets resultState to RESULT_CORRECT here, which is what lets
                    // markSentenceFinished count one more finish.
                    initReport(1);
                    markSentenceFinished();
                }
                if (done && sentenceIndex >= sentences.size() - 1) {
                    CommonUtils.showSneaker(this, getString(R.string.course_lesson_done), R.color.colorWhite);
                    closeLesson();
                } else if (done || v.getId() == R.id.next_button) {
                    showSentence(sentenceIndex + 1);
                }
                break;
            case R.id.check_button:
                // The visible check fills the feedback bar with the result.
                initReport(0);
                // A wrong check is kept (its wrong words) for upload; a right one counts on "next".
                if (resultState == RESULT_WRONG) {
                    markSentenceFinished();
                }
                break;
            case R.id.mode_button:
                // Switches between dictation (0) and fill-in (1), stores the choice, and rebuilds
                // the current sentence's fields in the new mode.
                lessonMode = lessonMode == 0 ? 1 : 0;
                getSharedPreferences(AppConfig2.prefsPrefix + "_" + AppConfig2.prefsSuffix, 0).edit()
                        .putInt("lesson_mode", lessonMode).apply();
                showSentence(sentenceIndex);
                break;
            case R.id.grammar_button:
                showGrammar();
                break;
            case R.id.follow_read_button:
                startFollowRead();
                break;
            case R.id.backup_button:
                // Opens BackupRecordActivity for the lesson's recordings.
                startPlayback();
                break;
            case R.id.teacher_said_button:
                // Opens the recording of the teacher's guide for the open lesson; the button shows
                // only for the course editor.
                if (currentLesson != null) {
                    Intent intent = new Intent(this, RecordTeacherSaidActivity.class);
                    intent.putExtra("lesson_id", currentLesson.lesson_id);
                    intent.putExtra("course_id", courseInfo.course_id);
                    startActivity(intent);
                }
                break;
            case R.id.guide_button:
                // Plays the whole guide audio with no stop point; nothing happens for a lesson
                // without one.
                if (currentLesson != null && !AppUtils.isBlank(currentLesson.guide_audio)) {
                    playUri(currentLesson.guide_audio);
                }
                break;
            case R.id.card_button:
                makeVoiceCard();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // LessonDownLoadActivity answers 1 when a download made progress.
        if (requestCode == REQUEST_DOWNLOAD && resultCode == 1) {
            refresh();
        }
    }

    @Override
    public void onSessionRestart(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case "com.ralvelin.lanroza.UPDATE_LESSON_DOWNLOAD":
                // Index of the downloaded lesson in lessonItems; the default -1 and out-of-range
                // values skip the flag but still redraw.
                int position = intent.getIntExtra("position", -1);
                if (position > -1 && position < lessonItems.size()) {
                    lessonItems.get(position).cached = "1";
                }
                refresh();
                break;
            case "com.ralvelin.lanroza.LESSON_TEACHER_SAID":
                String id = intent.getStringExtra("lesson_id");
                // Every lesson with that id gets the new guide audio, then the guide button of the
                // open panel is updated.
                for (Lesson lesson : lessonItems) {
                    if (lesson.lesson_id != null && lesson.lesson_id.equals(id)) {
                        lesson.guide_audio = intent.getStringExtra("guide_audio");
                    }
                }
                updatePanelButtons();
                break;
            case "com.ralvelin.lanroza.USER_BUY_COURSE":
                // The purchase is kept in memory and in the course row, then the course is fetched
                // again so the lock icons and the buy button follow it.
                courseInfo.paid = "1";
                if (courseStore != null) {
                    params = new HashMap<>();
                    params.put("course_id", courseInfo.course_id);
                    params.put("paid", 1);
                    courseStore.updateRow(params, "course_id");
                }
                reloadCourse();
                break;
            case "com.ralvelin.lanroza.USER_VIP_COURSE_UPDATE":
                reloadCourse();
                break;
        }
    }

    // ---------------------------------------------------------------- course

    void postForm(String endpoint, RequestBody body, ResultListener listener) {
        // Sends the form asynchronously to the named endpoint; RequestCallback passes the reply to
        // the listener's onReqSuccess or onReqFailed.
        OKHttpClientFactory.getAsyncHttpClient().newCall(RequestFactory.buildRequest(new Request.Builder(), body, endpoint))
                .enqueue(new RequestCallback(listener));
    }

    /**
     * Starts a form that already holds the user id and access token; each server call here except
     * the visit count starts from it.
     */
    FormBody.Builder userForm() {
        return new FormBody.Builder()
                .add("user_id", AppConfig2.userId)
                .add("access_token", AppConfig2.accessToken);
    }

    /**
     * Puts the course on the home shelf (the Course table) the first time it is opened.
     */
    private void addToShelf() {
        // Looks for an existing row with this course_id; a course already on the shelf is left
        // unchanged.
        params = new HashMap<>();
        params.put("course_id", courseInfo.course_id);
        List<Map<String, Object>> rows = courseStore.selectTwoFields(params, "course_id", null);
        if (rows != null && rows.size() > 0) {
            return;
        }
        // One timestamp in milliseconds serves as the shelf sort key, the start time and the last
        // visit, so a newly added course has all three equal.
        long now = System.currentTimeMillis();
        params.put("category_id", courseInfo.category_id);
        params.put("sort", now);
        params.put("lang", courseInfo.lang);
        params.put("level", courseInfo.level);
        // Null text fields are stored as empty strings; paid is stored as 1 or 0.
        params.put("name", courseInfo.name == null ? "" : courseInfo.name);
        params.put("name_alias", courseInfo.name_alias == null ? "" : courseInfo.name_alias);
        params.put("cover", courseInfo.cover == null ? "" : courseInfo.cover);
        params.put("cname", courseInfo.cname == null ? "" : courseInfo.cname);
        params.put("nickname", courseInfo.nickname);
        params.put("remark", courseInfo.remark);
        params.put("start_time", now);
        params.put("last_play", now);
        params.put("vmode", courseInfo.vmode);
        params.put("paid", "1".equals(courseInfo.paid) ? 1 : 0);
        params.put("is_vip", courseInfo.is_vip);
        params.put("editor", courseInfo.editor);
        courseStore.insertRow(params);
        // Tells other screens that a course row was added to the shelf.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.ralvelin.lanroza.ADD_COURSE"));
    }

    private void loadCourse() {
        // The reply goes to CourseDetailLoadCallback, which is given this activity.
        postForm("course", userForm().add("course_id", courseInfo.course_id).build(),
                new CourseDetailLoadCallback(this));
    }

    /**
     * Fetches the course again after an upload or a purchase; its reply redraws the screen.
     */
    void reloadCourse() {
        // No request is made once the screen is closing, so no reply can arrive for a finished
        // activity.
        if (isFinishing()) {
            return;
        }
        loadCourse();
    }

    void hideProgress() {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * A fresh course detail changes what may be played, so the lessons are fetched again.
     */
    void onDataLoaded() {
        // The lesson list is always fetched after the course, never alongside it.
        loadLessons();
    }

    boolean userIsVip() {
        User user = User.getCurrentUser();
        // With no current user the result is false.
        return user != null && user.getIs_vip() > 0;
    }

    boolean isVipCourse() {
        return "1".equals(courseInfo.is_vip);
    }

    double price() {
        try {
            // A blank or malformed price counts as 0. For example "12.5" gives 12.5, while "abc"
            // gives 0 and the course is treated as free.
            return AppUtils.isBlank(courseInfo.product_price) ? 0 : Double.parseDouble(courseInfo.product_price);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * True while the user has no right to the whole course: not bought, and either priced or a
     * VIP course without a VIP membership.
     */
    boolean needsPurchase() {
        // Example: an unpaid VIP course needs a purchase only for a user without VIP, while an
        // unpaid normal course needs one only when its price is above 0.
        if ("1".equals(courseInfo.paid)) {
            return false;
        }
        return isVipCourse() ? !userIsVip() : price() > 0;
    }

    /**
     * A locked lesson never opens; otherwise a lesson opens with the right to the course, or as a
     * trial when the course allows one.
     */
    boolean canOpenLesson(Lesson lesson) {
        // The lesson's own lock is checked before any course right, so a locked lesson stays
        // closed even for a paid course.
        if ("1".equals(lesson.locked)) {
            return false;
        }
        // Example: a course that must be bought but has can_try "1" still opens its unlocked
        // lessons.
        return !needsPurchase() || "1".equals(courseInfo.can_try);
    }

    void openPay() {
        Intent intent = new Intent(this, PayActivity.class);
        // A VIP course sends the user to the VIP membership payment, and any other course to
        // buying this course. The course itself goes along as "data" in both cases.
        if (isVipCourse()) {
            intent.putExtra("pay_step", 1);
            intent.putExtra("pay_type", "vip");
            intent.putExtra("pay_action", "vip_course");
        } else {
            intent.putExtra("pay_step", 4);
            intent.putExtra("pay_type", "course");
            intent.putExtra("pay_action", "course");
        }
        intent.putExtra("data", courseInfo);
        startActivity(intent);
    }

    private String speedLabel() {
        // Only 1500, 2000 and 2500 have their own labels; any other value shows the normal-speed
        // label.
        switch (speedMillis) {
            case 1500:
                return getString(R.string.speed_1_5);
            case 2000:
                return getString(R.string.speed_2);
            case 2500:
                return getString(R.string.speed_2_5);
            default:
                return getString(R.string.speed_1);
        }
    }

    /**
     * Draws the header (cover, names, price or VIP mark, buy button) and the lesson rows.
     */
    void updateViews() {
        ((TextView) titleView).setText(courseInfo.name);
        // The cover is loaded only when a URL is set; otherwise the image view keeps whatever it
        // shows.
        if (!AppUtils.isBlank(courseInfo.cover)) {
            ImageLoader.getInstance().displayImage(courseInfo.cover, coverView);
        }
        SpannableBuilder builder = new SpannableBuilder();
        // The first line is the name in 18sp dark text. Each of alias, nickname, remark and note
        // that is not blank adds a grey line below it.
        builder.appendWithSpans(courseInfo.name == null ? "" : courseInfo.name,
                new ForegroundColorSpan(ContextCompat.getColor(this, R.color.color_333333)),
                new AbsoluteSizeSpan(AppUtils.spToPx(this, 18f)));
        if (!AppUtils.isBlank(courseInfo.name_alias)) {
            builder.append("\n");
            builder.appendWithSpans(courseInfo.name_alias, new ForegroundColorSpan(ContextCompat.getColor(this, R.color.color_555555)));
        }
        if (!AppUtils.isBlank(courseInfo.nickname)) {
            builder.append("\n");
            builder.appendWithSpans(courseInfo.nickname, new ForegroundColorSpan(ContextCompat.getColor(this, R.color.color_555555)));
        }
        if (!AppUtils.isBlank(courseInfo.remark)) {
            builder.append("\n");
            builder.appendWithSpans(courseInfo.remark, new ForegroundColorSpan(ContextCompat.getColor(this, R.color.color_555555)));
        }
        if (!AppUtils.isBlank(courseInfo.note)) {
            builder.append("\n");
            builder.appendWithSpans(courseInfo.note, new ForegroundColorSpan(ContextCompat.getColor(this, R.color.color_555555)));
        }
        infoView.setText(builder);

        // The first matching case wins: paid, then VIP, then a price with the yen sign, then free.
        // So a VIP course shows "VIP" even if it has a price.
        if ("1".equals(courseInfo.paid)) {
            priceView.setText(R.string.course_paid);
        } else if (isVipCourse()) {
            priceView.setText("VIP");
        } else if (price() > 0) {
            // Html.fromHtml turns the "&yen;" entity into the yen sign, which is put in front of
            // the raw price text.
            priceView.setText(Html.fromHtml("&yen;") + courseInfo.product_price);
        } else {
            priceView.setText(R.string.course_free);
        }
        // The buy button shows only while needsPurchase is true, labelled to join VIP for a VIP
        // course and to buy otherwise.
        if (needsPurchase()) {
            buyButton.setVisibility(View.VISIBLE);
            buyButton.setText(isVipCourse() ? R.string.course_join_vip : R.string.course_buy);
        } else {
            buyButton.setVisibility(View.GONE);
        }
        // Draws the sync link when the server reported recordings and no sync has started yet.
        if (hasAudio == 1 && syncState == STATE_IDLE) {
            showSyncLink();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Redraws the lesson rows (posted by CourseDetailRefreshRunnable after a list load).
     */
    void refresh() {
        adapter.notifyDataSetChanged();
    }

    // ---------------------------------------------------------------- lessons

    private Lesson toLesson(Map<String, Object> row) {
        Lesson lesson = new Lesson();
        // Each column value is turned into a string, and a missing column stays null.
        lesson.lesson_id = str(row.get("lesson_id"));
        lesson.course_id = str(row.get("course_id"));
        lesson.size = str(row.get("size"));
        lesson.duration = str(row.get("duration"));
        lesson.showtime = str(row.get("showtime"));
        lesson.audio = str(row.get("audio"));
        lesson.title = str(row.get("title"));
        lesson.break_time = str(row.get("break_time"));
        lesson.cached = str(row.get("cached"));
        lesson.need_backup = str(row.get("need_backup"));
        lesson.locked = str(row.get("locked"));
        lesson.guide_audio = str(row.get("guide_audio"));
        lesson.guide_text = str(row.get("guide_text"));
        return lesson;
    }

    private static String str(Object value) {
        // Turns a database value into a string; for example the integer 1 becomes "1".
        return value == null ? null : value.toString();
    }

    private void loadLocalLessons() {
        // Without a lesson table the list stays empty until the server replies.
        if (lessonStore == null) {
            return;
        }
        params = new HashMap<>();
        params.put("course_id", courseInfo.course_id);
        List<Map<String, Object>> rows = lessonStore.selectTwoFields(params, "course_id", null);
        List<Lesson> local = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            local.add(toLesson(row));
        }
        // Stored lessons go through the same path as server lessons, so they are sorted and get
        // progress views too.
        setLessons(local);
    }

    void setLessons(List<Lesson> list) {
        // lessons is the same object as lessonItems, so the adapter sees the new content.
        lessons.clear();
        lessons.addAll(list);
        sortLessons();
    }

    @SuppressWarnings("unchecked")
    void sortLessons() {
        // Orders the lessons with LessonComparator for the course's vmode.
        Collections.sort(lessons, new LessonComparator(courseInfo.vmode));
        // Each lesson keeps its own progress view, so a row shows the right bar after scrolling.
        progressViews.clear();
        for (Lesson lesson : lessons) {
            DonutProgress progress = new DonutProgress(this);
            progress.setStartingDegree(270);
            // A lesson without maxprogress gets a maximum of 100. Every view starts hidden.
            progress.setMax(lesson.maxprogress > 0 ? lesson.maxprogress : 100);
            progress.setProgress(lesson.progress);
            progress.setVisibility(View.GONE);
            progressViews.add(progress);
        }
        adapter.notifyDataSetChanged();
    }

    private void loadLessons() {
        // The reply goes to LessonLoader, which stores the lessons and replaces the list.
        postForm("lesson_list", userForm().add("course_id", courseInfo.course_id).build(), new LessonLoader());
    }

    boolean isCached(Lesson lesson) {
        // A lesson counts as on the device when its cached flag is "1" and either it has no audio
        // URL or the file exists. For example, cached "1" with a deleted file counts as not
        // downloaded.
        return "1".equals(lesson.cached) && (AppUtils.isBlank(lesson.audio) || new File(lessonAudioPath(lesson)).exists());
    }

    String lessonAudioPath(Lesson lesson) {
        // The file name is taken from the audio URL and placed in audioDir; a null URL is treated
        // as an empty string.
        return audioDir + "/" + CommonUtils.getUrlName(lesson.audio == null ? "" : lesson.audio);
    }

    void startDownload(int position, LessonRowHolder holder) {
        Lesson lesson = lessonItems.get(position);
        // A lesson without an audio URL has nothing to download.
        if (AppUtils.isBlank(lesson.audio)) {
            return;
        }
        if (!CommonUtils.isNetworkAvailable(this)) {
            CommonUtils.showSneaker(this, getString(R.string.network_err_tip), R.color.bluewood);
            return;
        }
        // The task carries the list position as its tag and writes straight to the lesson's file
        // path (the false means the path is the file, not a folder). CourseLessonDownloadListener
        // is given the row holder that started the download.
        BaseDownloadTask task = FileDownloader.getImpl().create(lesson.audio);
        task.setTag(Integer.valueOf(position));
        task.setPath(lessonAudioPath(lesson), false);
        task.setListener(new CourseLessonDownloadListener(holder));
        task.start();
    }

    /**
     * The lesson rows: title, date and length, and a status icon (download, downloaded, or the
     * price/VIP mark of a lesson that may not be played).
     */
    class LessonAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return lessonItems.size();
        }

        @Override
        public Object getItem(int position) {
            return lessonItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are plain positions, so they change whenever the lessons are sorted again.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LessonRowHolder holder;
            // Reuses a scrolled-out row and its holder when the list offers one, and inflates a
            // new row only otherwise.
            if (convertView == null) {
                convertView = LayoutInflater.from(CourseDetailActivity.this).inflate(R.layout.course_lesson_item, parent, false);
                holder = new LessonRowHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (LessonRowHolder) convertView.getTag();
            }
            holder.bind(position);
            return convertView;
        }
    }

    /**
     * Holds the views of one lesson row; the same holder is reused for different lessons as rows
     * are recycled.
     */
    class LessonRowHolder implements View.OnClickListener {
        final CourseDetailActivity activity = CourseDetailActivity.this;
        final TextView titleView;
        final TextView infoView;
        final FrameLayout progressBox;
        final ImageView statusIcon;
        /**
         * Updated on each bind, so a click acts on the lesson the row shows now.
         */
        int position;

        LessonRowHolder(View view) {
            titleView = (TextView) view.findViewById(R.id.lesson_title);
            infoView = (TextView) view.findViewById(R.id.lesson_info);
            progressBox = (FrameLayout) view.findViewById(R.id.lesson_progress_box);
            statusIcon = (ImageView) view.findViewById(R.id.lesson_status);
            statusIcon.setOnClickListener(this);
        }

        void bind(int position) {
            this.position = position;
            Lesson lesson = lessonItems.get(position);
            titleView.setText(lesson.title);
            SpannableBuilder builder = new SpannableBuilder();
            // The info line holds the show date and then the length. A duration that fails to
            // parse is shown as it was stored.
            if (!AppUtils.isBlank(lesson.showtime)) {
                builder.append(AppUtils.formatDateFromSeconds(lesson.showtime) + "  ");
            }
            if (!AppUtils.isBlank(lesson.duration)) {
                try {
                    builder.append(AppUtils.formatTimestamp(AppUtils.parseDurationMillis(lesson.duration)));
                } catch (RuntimeException e) {
                    builder.append(lesson.duration);
                }
            }
            infoView.setText(builder);

            // A DonutProgress can have only one parent, and the row may be a recycled one. So the
            // row's old view is removed and the lesson's own view is taken from its previous row
            // before it is added here.
            progressBox.removeAllViews();
            // Protects against a list that is longer than progressViews.
            if (position < progressViews.size()) {
                DonutProgress progress = progressViews.get(position);
                if (progress.getParent() != null) {
                    ((ViewGroup) progress.getParent()).removeView(progress);
                }
                // A downloaded lesson never shows its progress ring.
                if (isCached(lesson)) {
                    progress.setVisibility(View.GONE);
                }
                // The -1 values make the ring fill the whole box.
                progressBox.addView(progress, new FrameLayout.LayoutParams(-1, -1));
            }

            // The lock check comes first, so a lesson the user may not open shows the VIP or price
            // icon even when its file is on the device.
            if (!canOpenLesson(lesson)) {
                statusIcon.setImageResource(isVipCourse() ? R.drawable.icon_vip : R.drawable.icon_cost);
                titleView.setTextColor(ContextCompat.getColor(activity, R.color.lesson_download_status));
            } else if (isCached(lesson)) {
                statusIcon.setImageResource(R.drawable.download_status_ok);
                titleView.setTextColor(ContextCompat.getColor(activity, R.color.lesson_title_color));
            } else {
                statusIcon.setImageResource(R.drawable.download_status_ready);
                titleView.setTextColor(ContextCompat.getColor(activity, R.color.lesson_title_color));
            }
        }

        @Override
        public void onClick(View v) {
            Lesson lesson = lessonItems.get(position);
            // A click on the icon opens the payment for a lesson the user may not open, or starts
            // the download; a lesson already on the device does nothing here.
            if (!canOpenLesson(lesson)) {
                openPay();
            } else if (!isCached(lesson)) {
                startDownload(position, this);
            }
        }
    }

    /**
     * Opening a lesson from its row.
     */
    final class LessonHandler implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Example: with one header, list position 1 is lesson 0. Clicks on the header or past
            // the end are ignored.
            int index = position - listView.getHeaderViewsCount();
            if (index < 0 || index >= lessonItems.size()) {
                return;
            }
            // The tag set by LessonAdapter.getView is the row's holder, which the download
            // listener needs.
            new LessonAction(index, (LessonRowHolder) view.getTag()).run();
        }

        /**
         * Opening one lesson: the access rules first, then the download of a lesson not yet on
         * the device, otherwise the lesson itself.
         */
        final class LessonAction implements Runnable {
            final int position;
            final LessonRowHolder holder;

            LessonAction(int position, LessonRowHolder holder) {
                this.position = position;
                this.holder = holder;
            }

            @Override
            public void run() {
                // The checks run in order: access first, then download, and only a lesson that is
                // on the device opens.
                Lesson lesson = lessonItems.get(position);
                if (!canOpenLesson(lesson)) {
                    openPay();
                } else if (!isCached(lesson)) {
                    startDownload(position, holder);
                } else {
                    new ActionListener().onAction(lesson);
                }
            }

            /**
             * Continues with a downloaded lesson: stops what plays, then refreshes the lesson.
             */
            final class ActionListener {

                void onAction(Lesson lesson) {
                    // Playback stops before the lesson is fetched again, so nothing keeps playing
                    // under the panel.
                    pausePlayback();
                    new LessonTask(lesson).run();
                }

                /**
                 * Fetches the lesson (lock, guide) again and opens it; offline it opens as stored.
                 */
                final class LessonTask implements Runnable {
                    final Lesson lesson;

                    LessonTask(Lesson lesson) {
                        this.lesson = lesson;
                    }

                    @Override
                    public void run() {
                        // Asks the server for the lesson again before it opens.
                        postForm("lesson", userForm().add("lesson_id", lesson.lesson_id).build(), new LessonCallback());
                    }

                    final class LessonCallback implements ResultListener {

                        @Override
                        public void onReqSuccess(Object result) {
                            String json = (String) result;
                            if (!AppUtils.isBlank(json)) {
                                try {
                                    // Only the lock and guide fields are taken from the reply; a
                                    // reply that cannot be used leaves the lesson as stored.
                                    JSONResult<Lesson> jsonResult = new Gson().fromJson(json, new LessonResultType(this).getType());
                                    if (jsonResult != null && jsonResult.code == 0 && jsonResult.data != null) {
                                        lesson.locked = jsonResult.data.locked;
                                        lesson.guide_audio = jsonResult.data.guide_audio;
                                        lesson.guide_text = jsonResult.data.guide_text;
                                    }
                                } catch (JsonParseException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The refreshed lock decides. A lesson locked since the list loaded
                            // gets its row redrawn and sends the user to pay instead.
                            if (canOpenLesson(lesson)) {
                                openLesson(lesson);
                            } else {
                                refresh();
                                openPay();
                            }
                        }

                        @Override
                        public void onReqFailed(Object msg) {
                            // When the request fails the lesson opens as stored, so an offline
                            // user can still study downloaded lessons.
                            openLesson(lesson);
                        }
                    }
                }
            }
        }
    }

    /**
     * The reply of "lesson_list": the lessons are stored (keeping what is known on the device:
     * downloaded, guide audio) and replace the list.
     */
    final class LessonLoader implements ResultListener {

        @Override
        public void onReqSuccess(Object result) {
            String json = (String) result;
            if (!AppUtils.isBlank(json)) {
                try {
                    JSONResult<List<Lesson>> jsonResult = new Gson().fromJson(json, new LessonListTypeToken(this).getType());
                    if (jsonResult != null && jsonResult.code == 0 && jsonResult.data != null) {
                        // Indexes the lessons currently shown by id, so the device's downloaded
                        // flag can be carried over to the server's copies.
                        Map<String, Lesson> known = new HashMap<>();
                        for (Lesson lesson : lessons) {
                            known.put(lesson.lesson_id, lesson);
                        }
                        for (Lesson lesson : jsonResult.data) {
                            Lesson old = known.get(lesson.lesson_id);
                            // Only a "1" is carried over; any other cached value from the server
                            // stays as it came.
                            if (old != null && "1".equals(old.cached)) {
                                lesson.cached = "1";
                            }
                            // A lesson without a course id gets this course's id, so the stored
                            // row can be found by course later.
                            if (lesson.course_id == null) {
                                lesson.course_id = courseInfo.course_id;
                            }
                            // Each lesson is written to the table, then the server list replaces
                            // the shown one.
                            storeLesson(lesson);
                        }
                        setLessons(jsonResult.data);
                    }
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
            }
            // The spinner hides whether or not the reply could be used. The rows are drawn again
            // 300 ms later by CourseDetailRefreshRunnable.
            hideProgress();
            handler.postDelayed(new CourseDetailRefreshRunnable(CourseDetailActivity.this), 300);
        }

        @Override
        public void onReqFailed(Object msg) {
            // On failure only the spinner hides, and the stored lessons stay on screen.
            hideProgress();
        }
    }

    private void storeLesson(Lesson lesson) {
        // Without a lesson table nothing is stored.
        if (lessonStore == null) {
            return;
        }
        extras = new HashMap<>();
        extras.put("lesson_id", lesson.lesson_id);
        extras.put("course_id", lesson.course_id);
        extras.put("lang", courseInfo.lang);
        extras.put("size", lesson.size);
        extras.put("duration", lesson.duration);
        extras.put("showtime", lesson.showtime);
        // Null texts become "", and the cached and locked flags become 1 or 0. upsert keyed on
        // lesson_id updates an existing row, so a reloaded list does not add a second row for a
        // lesson.
        extras.put("audio", lesson.audio == null ? "" : lesson.audio);
        extras.put("title", lesson.title == null ? "" : lesson.title);
        extras.put("break_time", lesson.break_time);
        extras.put("cached", "1".equals(lesson.cached) ? 1 : 0);
        extras.put("need_backup", lesson.need_backup);
        extras.put("locked", "1".equals(lesson.locked) ? 1 : 0);
        extras.put("guide_audio", lesson.guide_audio == null ? "" : lesson.guide_audio);
        extras.put("guide_text", lesson.guide_text == null ? "" : lesson.guide_text);
        lessonStore.upsert(extras, "lesson_id");
    }

    // ---------------------------------------------------------------- one lesson

    private Sentence toSentence(Map<String, Object> row) {
        Sentence s = new Sentence();
        // Mirrors the sentence columns; missing ones stay null.
        s.sentence_id = str(row.get("sentence_id"));
        s.lesson_id = str(row.get("lesson_id"));
        s.lang = str(row.get("lang"));
        s.content = str(row.get("content"));
        s.trans_cn = str(row.get("trans_cn"));
        s.start = str(row.get("start"));
        s.end = str(row.get("end"));
        s.finished = str(row.get("finished"));
        s.upload = str(row.get("upload"));
        s.visible_words = str(row.get("visible_words"));
        s.one_words = str(row.get("one_words"));
        s.error_indices = str(row.get("error_indices"));
        s.update_time = str(row.get("update_time"));
        s.record_audio = str(row.get("record_audio"));
        return s;
    }

    void openLesson(Lesson lesson) {
        // lessonId is kept apart from currentLesson for the uploads that closeLesson starts.
        currentLesson = lesson;
        lessonId = lesson.lesson_id;
        sentences = new ArrayList<>();
        // Stored sentences are used when there are any; only a lesson with none is fetched from
        // the server.
        if (sentenceStore != null) {
            params = new HashMap<>();
            params.put("lesson_id", lesson.lesson_id);
            for (Map<String, Object> row : sentenceStore.selectTwoFields(params, "lesson_id", null)) {
                sentences.add(toSentence(row));
            }
        }
        if (sentences.isEmpty()) {
            postForm("sentence_list", userForm().add("lesson_id", lesson.lesson_id).build(), new LoadCallback(lesson));
        } else {
            showLesson();
        }
        // A learning visit is counted on the server; its reply is not needed.
        RequestBody visit = new FormBody.Builder().add("uid", AppConfig2.userId).add("type", "2")
                .add("course_id", courseInfo.course_id).add("lesson_id", lesson.lesson_id).build();
        OKHttpClientFactory.getAsyncHttpClient().newCall(RequestFactory.buildRequest(new Request.Builder(), visit, "statis_post"))
                .enqueue(new CourseDetailCallback(this));
    }

    /**
     * The reply of "sentence_list" for an opened lesson whose sentences are not yet stored.
     */
    final class LoadCallback implements ResultListener {
        final Lesson lesson;

        LoadCallback(Lesson lesson) {
            this.lesson = lesson;
        }

        @Override
        public void onReqSuccess(Object result) {
            String json = (String) result;
            // A blank reply, or one for a lesson that is no longer current, is dropped without any
            // message.
            if (AppUtils.isBlank(json) || currentLesson != lesson) {
                return;
            }
            try {
                JSONResult<List<Sentence>> jsonResult = new Gson().fromJson(json, new CourseSentenceListToken(this).getType());
                if (jsonResult != null && jsonResult.code == 0 && jsonResult.data != null) {
                    // The fetched sentences replace the list and are each inserted with upload 1,
                    // so they are not pending upload until checked.
                    sentences = jsonResult.data;
                    for (Sentence s : sentences) {
                        if (sentenceStore != null) {
                            extras = new HashMap<>();
                            extras.put("sentence_id", s.sentence_id);
                            extras.put("lesson_id", s.lesson_id);
                            extras.put("content", s.content);
                            extras.put("trans_cn", s.trans_cn == null ? "" : s.trans_cn);
                            extras.put("start", s.start);
                            extras.put("end", s.end);
                            extras.put("visible_words", s.visible_words);
                            extras.put("one_words", s.one_words);
                            extras.put("upload", 1);
                            sentenceStore.insertRow(extras);
                        }
                    }
                    // The panel opens only with a usable reply; otherwise the server's message
                    // shows, if it sent one.
                    showLesson();
                } else if (jsonResult != null && !AppUtils.isBlank(jsonResult.msg)) {
                    CommonUtils.showSneaker(CourseDetailActivity.this, jsonResult.msg, R.color.alert);
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReqFailed(Object msg) {
            // A failed request shows the network tip and leaves the panel closed.
            CommonUtils.showSneaker(CourseDetailActivity.this, getString(R.string.network_err_tip), R.color.bluewood);
        }
    }

    private void showLesson() {
        // Sorted by start time in milliseconds, which also puts sentences with an unparsable start
        // first (they count as 0).
        Collections.sort(sentences, new Comparator<Sentence>() {
            @Override
            public int compare(Sentence a, Sentence b) {
                return Long.compare(millis(a.start), millis(b.start));
            }
        });
        panelTitle.setText(currentLesson.title);
        lessonPanel.setVisibility(View.VISIBLE);
        // The learning time counts from here until closeLesson.
        learnStart = System.currentTimeMillis();
        feedbackBar.setVisibility(View.GONE);
        waveformPanel.hide();
        updatePanelButtons();
        // Opens at the first sentence not yet finished. For example, finished counts 2, 1, 0, 0
        // start at index 2. When every sentence is finished it starts at the last one.
        int first = 0;
        while (first < sentences.size() - 1 && parseInt(sentences.get(first).finished) > 0) {
            first++;
        }
        showSentence(first);
        // Grammar notes are cleared for the new lesson; CourseDetailMapCallback handles the reply.
        grammarMap = new HashMap<>();
        postForm("lesson_grammar", userForm().add("lesson_id", currentLesson.lesson_id).build(), new CourseDetailMapCallback(this));
        // Asks for recordings of this lesson only.
        detailHelper.checkRecords(currentLesson.lesson_id);
    }

    void updatePanelButtons() {
        if (currentLesson == null) {
            return;
        }
        // The teacher's guide button shows only when the signed-in user is the course's editor.
        boolean editor = !AppUtils.isBlank(courseInfo.editor) && courseInfo.editor.equals(AppConfig2.userId);
        teacherSaidButton.setVisibility(editor ? View.VISIBLE : View.GONE);
        guideButton.setVisibility(AppUtils.isBlank(currentLesson.guide_audio) ? View.GONE : View.VISIBLE);
        modeButton.setText(lessonMode == 0 ? R.string.course_mode_dictation : R.string.course_mode_fill);
        // The grammar button shows only for a sentence that has a note in grammarMap.
        grammarButton.setVisibility(sentence != null && grammarMap != null && grammarMap.containsKey(sentence.sentence_id)
                ? View.VISIBLE : View.GONE);
    }

    private void closeLesson() {
        pausePlayback();
        CommonUtils.hideKeyboard(this, inputContainer);
        // Adds the elapsed seconds; for example 95 500 ms gives 95. Setting learnStart to 0 keeps
        // a second close from counting the time again.
        if (learnStart > 0) {
            learnedSeconds += (int) ((System.currentTimeMillis() - learnStart) / 1000);
            learnStart = 0;
        }
        lessonPanel.setVisibility(View.GONE);
        // Sends this lesson's checked sentences and all pending words, then redraws the rows.
        uploadSentences();
        uploadWords();
        refresh();
    }

    static long millis(String time) {
        if (AppUtils.isBlank(time)) {
            return 0;
        }
        try {
            // Accepts both forms: a time with colons goes to AppUtils.parseDurationMillis, and a
            // plain number counts as seconds, so "12.5" gives 12500. Blank or malformed values
            // give 0.
            return time.contains(":") ? AppUtils.parseDurationMillis(time) : (long) (Double.parseDouble(time) * 1000);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static int parseInt(String value) {
        try {
            // Parses through float, so "3.0" gives 3 and "2.7" gives 2; blank or malformed values
            // give 0.
            return AppUtils.isBlank(value) ? 0 : (int) Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Shows sentence i as a row of fields: punctuation and (in fill-in mode) the visible words are
     * given, every other word is a field to type. The audio of the sentence plays once.
     */
    void showSentence(int index) {
        // With no sentences nothing is shown or played.
        if (sentences.isEmpty()) {
            return;
        }
        // Example: with 5 sentences, -1 becomes 0 and 5 becomes 4.
        index = Math.max(0, Math.min(index, sentences.size() - 1));
        sentenceIndex = index;
        sentence = sentences.get(index);
        promptState = 0;
        resultState = RESULT_NONE;
        feedbackBar.setVisibility(View.GONE);
        CommonUtils.dismissPopup(tagPopup);

        SpannableBuilder builder = new SpannableBuilder();
        // The counter reads like "3/12", followed by a tick when the sentence was finished before.
        builder.appendWithSpans((index + 1) + "/" + sentences.size(),
                new ForegroundColorSpan(ContextCompat.getColor(this, R.color.theme_color)));
        if (parseInt(sentence.finished) > 0) {
            builder.append("  ✓");
        }
        sentenceText.setText(builder);

        Set<Integer> visible = new HashSet<>();
        // In fill-in mode visible_words lists token indexes, such as "0, 2,5", which become {0, 2,
        // 5}. A part that does not parse counts as index 0.
        if (lessonMode == 1 && !AppUtils.isBlank(sentence.visible_words)) {
            for (String part : sentence.visible_words.split(",")) {
                visible.add(parseInt(part.trim()));
            }
        }
        // Tokens are split on whitespace. Null content gives no fields, while empty content gives
        // one empty token, which becomes a given field.
        String[] tokens = sentence.content == null ? new String[0] : sentence.content.trim().split("\\s+");
        inputContainer.removeAllViews();
        words = new ArrayList<>();
        for (int i = 0; i < tokens.length; i++) {
            Words word = new Words();
            word.content = tokens[i];
            // Strips leading and trailing characters that are neither letters nor digits: "Hello,"
            // gives "Hello", and "--" gives "", which makes the token punctuation.
            word.word = tokens[i].replaceAll("^[^\\p{L}\\p{N}]+|[^\\p{L}\\p{N}]+$", "");
            word.is_sign = word.word.isEmpty();
            words.add(word);
            MyEditText field = new MyEditText(this);
            field.setSingleLine(true);
            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            field.setGravity(Gravity.CENTER);
            // A given field shows its token and is not focusable. Its empty tag tells the checks
            // to skip it, and its input_content is already the word.
            if (word.is_sign || visible.contains(i)) {
                field.setText(tokens[i]);
                field.setTag("");
                field.setFocusable(false);
                field.setTextColor(ContextCompat.getColor(this, R.color.color_333333));
                word.input_content = word.word;
            } else {
                // The tag holds the answer. The width is at least 2 ems, so "because" (7 letters)
                // gets 7/2+1 = 4 ems and "I" gets 2.
                field.setTag(word.word);
                field.setMinEms(Math.max(2, word.word.length() / 2 + 1));
                field.setBackgroundResource(R.drawable.bg_input_normal);
                field.setTextColor(ContextCompat.getColor(this, R.color.input_text_normal));
                // The text watcher, focus listener and long-press popup are attached only to
                // fields the user types into.
                field.addTextChangedListener(new CourseInputTextWatcher(this, word.word, field, i, tokens.length));
                field.setOnFocusChangeListener(new CourseWordFocusListener(this, field, word.word, word));
                field.setOnLongClickListener(new PopupTagLongClickListener(this, field));
            }
            inputContainer.addView(field);
        }
        updatePanelButtons();
        // Every shown sentence plays once from its start.
        playSentence();
    }

    boolean allFieldsCorrect() {
        for (int i = 0; i < inputContainer.getChildCount(); i++) {
            MyEditText field = (MyEditText) inputContainer.getChildAt(i);
            String answer = field.getTag().toString();
            // Fields with an empty tag are skipped, and the rest are compared ignoring case, so
            // "hello" matches "Hello". A sentence without fields counts as all correct.
            if (!answer.equals("") && !field.getText().toString().equalsIgnoreCase(answer)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks every field of the sentence: wrong words are marked on their Words and their indexes
     * kept on the sentence. Mode 0 shows the outcome in the feedback bar, mode 1 is silent.
     */
    void initReport(int mode) {
        if (sentence == null) {
            return;
        }
        StringBuilder errors = new StringBuilder();
        // Stops at the shorter of the field count and words, because the two are paired by index.
        for (int i = 0; i < inputContainer.getChildCount() && i < words.size(); i++) {
            MyEditText field = (MyEditText) inputContainer.getChildAt(i);
            String answer = field.getTag().toString();
            if (answer.equals("")) {
                continue;
            }
            Words word = words.get(i);
            word.input_content = field.getText().toString();
            word.is_error = !word.input_content.equalsIgnoreCase(answer);
            if (word.is_error) {
                if (errors.length() > 0) {
                    errors.append(",");
                }
                // Wrong word indexes are joined with commas, for example "1,4"; an empty string
                // means all right.
                errors.append(i);
            }
        }
        sentence.error_indices = errors.toString();
        // RESULT_CORRECT only when no index was recorded.
        resultState = errors.length() == 0 ? RESULT_CORRECT : RESULT_WRONG;
        if (mode == 0) {
            feedbackBar.setVisibility(View.VISIBLE);
            if (resultState == RESULT_CORRECT) {
                feedbackBar.setBackgroundColor(ContextCompat.getColor(this, R.color.feedback_correct_bg));
                feedbackText.setText(R.string.answer_correct);
            } else {
                feedbackBar.setBackgroundColor(ContextCompat.getColor(this, R.color.mBgError));
                // On a wrong check the bar shows the full sentence as the answer.
                feedbackText.setText(sentence.content);
            }
            feedbackText.setTextColor(ContextCompat.getColor(this, R.color.feedback_text));
            feedbackAction.setText(R.string.tip_got_it);
            feedbackAction.setUnderLineColor(ContextCompat.getColor(this, R.color.feedback_text));
        }
    }

    /**
     * Stores the check of the current sentence: a correct one counts one more finish; either way
     * the row waits for upload.
     */
    void markSentenceFinished() {
        if (sentence == null) {
            return;
        }
        // Only a correct check raises the finish count; for example "2" becomes "3".
        if (resultState == RESULT_CORRECT) {
            sentence.finished = String.valueOf(parseInt(sentence.finished) + 1);
        }
        // Either outcome marks the row for upload with a timestamp in seconds. The stored row
        // keeps finished, the error indexes and that time.
        sentence.upload = "0";
        sentence.update_time = String.valueOf(System.currentTimeMillis() / 1000);
        if (sentenceStore != null) {
            params = new HashMap<>();
            params.put("sentence_id", sentence.sentence_id);
            params.put("finished", parseInt(sentence.finished));
            params.put("error_indices", sentence.error_indices == null ? "" : sentence.error_indices);
            params.put("upload", 0);
            params.put("update_time", sentence.update_time);
            sentenceStore.updateRow(params, "sentence_id");
        }
        // The lesson counts as done once every sentence has a finish count above 0.
        boolean lessonDone = true;
        for (Sentence s : sentences) {
            if (parseInt(s.finished) <= 0) {
                lessonDone = false;
                break;
            }
        }
        // The achievement check runs only when this right answer completes the lesson.
        if (lessonDone && resultState == RESULT_CORRECT) {
            postForm("user_achievement", userForm().add("v", "2").add("info", "all").build(), new AchievementCallback());
        }
    }

    /**
     * Gathers what the options of the current sentence need: its id, text, finish count and the
     * user's recording of it.
     */
    void refreshState() {
        // Playback pauses before the options open. Without a sentence, only the course and the
        // cleared recording fields are set.
        pausePlayback();
        lessonData = courseInfo;
        recordAudio = null;
        duration = null;
        if (sentence == null) {
            return;
        }
        currentSentenceId = sentence.sentence_id;
        sentenceContent = sentence.content;
        finishedCount = sentence.finished;
        // The user's recording of a sentence is the file Sentence_<id>.mp3 in audioDir;
        // recordAudio and duration stay null without it.
        File record = new File(audioDir + "/Sentence_" + sentence.sentence_id + ".mp3");
        if (record.exists()) {
            recordAudio = record.getPath();
            duration = String.valueOf(recordSeconds(record));
        }
    }

    private int recordSeconds(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration metadata is in milliseconds and is rounded to seconds, so 2600 gives 3.
            // A missing or unreadable duration gives 0.
            return value == null ? 0 : Math.round(Long.parseLong(value) / 1000f);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                // The retriever is always released, even after a failure; an error while releasing
                // is ignored.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The "back up record" option: opens the backup of the lesson's recordings.
     */
    void startPlayback() {
        if (currentLesson == null) {
            return;
        }
        Intent intent = new Intent(this, BackupRecordActivity.class);
        intent.putExtra("lesson_id", currentLesson.lesson_id);
        intent.putExtra("course_id", courseInfo.course_id);
        intent.putExtra("title", currentLesson.title);
        // The lesson's sentences go along as JSON, built by sentenceMaps.
        intent.putExtra("records", new Gson().toJson(sentenceMaps()));
        startActivity(intent);
    }

    private List<Map<String, String>> sentenceMaps() {
        // Each sentence becomes a map of its id, text, translation, start, end and record_audio
        // flag, in the list's current order.
        List<Map<String, String>> list = new ArrayList<>();
        for (Sentence s : sentences) {
            Map<String, String> map = new HashMap<>();
            map.put("sentence_id", s.sentence_id);
            map.put("content", s.content);
            map.put("trans_cn", s.trans_cn);
            map.put("start", s.start);
            map.put("end", s.end);
            map.put("record_audio", s.record_audio);
            list.add(map);
        }
        return list;
    }

    private void startFollowRead() {
        if (currentLesson == null) {
            return;
        }
        // Playback pauses so the lesson audio does not play under FollowReadActivity, which gets
        // the local file path.
        pausePlayback();
        Intent intent = new Intent(this, FollowReadActivity.class);
        intent.putExtra("lesson", currentLesson);
        intent.putExtra("course", courseInfo);
        intent.putExtra("audio", lessonAudioPath(currentLesson));
        intent.putExtra("sentences", new Gson().toJson(sentenceMaps()));
        startActivity(intent);
    }

    /**
     * The long-press popup of a field: reveal its answer, or put the word into the word book.
     */
    void initTagPopup() {
        View view = LayoutInflater.from(this).inflate(R.layout.popup_course_tag, null);
        tagPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tagPopup.setOutsideTouchable(true);
        view.findViewById(R.id.tag_hint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tagPopup.dismiss();
                // Fills the first field with this answer that is not already right. promptState 1
                // records that a hint was used, and setText also runs that field's text watcher.
                for (int i = 0; i < inputContainer.getChildCount(); i++) {
                    MyEditText field = (MyEditText) inputContainer.getChildAt(i);
                    if (field.getTag().toString().equals(selectedTag)
                            && !field.getText().toString().equalsIgnoreCase(selectedTag)) {
                        promptState = 1;
                        field.setText(selectedTag);
                        break;
                    }
                }
            }
        });
        view.findViewById(R.id.tag_add_word).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tagPopup.dismiss();
                // Adds the long-pressed field's answer to the word book in the course's language.
                addWord(CourseDetailActivity.this, textDb, selectedTag, courseInfo.lang);
            }
        });
    }

    /**
     * Puts a word into the word book (the Word table) unless it is there; FollowReadActivity too.
     */
    static void addWord(AppCompatActivity activity, DatabaseHelper wordStore, String text, String lang) {
        // Nothing is stored without a word table or with a blank word.
        if (wordStore == null || AppUtils.isBlank(text)) {
            return;
        }
        Map<String, Object> values = new HashMap<>();
        values.put("text", text);
        // The lookup is by text alone, so a word already stored in another language is not added
        // again. The confirmation shows in both cases.
        List<Map<String, Object>> rows = wordStore.selectTwoFields(values, "text", null);
        if (rows == null || rows.isEmpty()) {
            values.put("lang", lang);
            // New words are stored with type 0 and upload 0, so uploadWords sends them next time.
            values.put("update_time", System.currentTimeMillis() / 1000);
            values.put("type", 0);
            values.put("upload", 0);
            wordStore.insertRow(values);
        }
        CommonUtils.showSneaker(activity, activity.getString(R.string.course_word_added), R.color.colorWhite);
    }

    private void showGrammar() {
        // Does nothing unless the current sentence has a grammar note.
        if (sentence == null || grammarMap == null || !grammarMap.containsKey(sentence.sentence_id)) {
            return;
        }
        UserGrammar grammar = grammarMap.get(sentence.sentence_id);
        View view = LayoutInflater.from(this).inflate(R.layout.popup_grammar, null);
        ((TextView) view.findViewById(R.id.popup_title)).setText(grammar.grammar_title);
        ((TextView) view.findViewById(R.id.popup_subtitle)).setText(grammar.content);
        ((TextView) view.findViewById(R.id.popup_hint)).setText(grammar.grammar_detail);
        view.findViewById(R.id.favorite_layout).setVisibility(View.GONE);
        view.findViewById(R.id.close_popup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        view.setOnTouchListener(new CourseDetailTouchListener(this));
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(new CourseDetailDismissListener(this));
        // The window is dimmed to half opacity while the popup shows; CourseDetailDismissListener
        // is set to handle its dismissal.
        CommonUtils.setWindowAlpha(0.5f, getWindow());
        popupWindow.showAtLocation(lessonPanel, Gravity.BOTTOM, 0, 0);
    }

    // ---------------------------------------------------------------- playback

    private void ensurePlayer() {
        if (player != null) {
            return;
        }
        // The player is made once, on first use, and onDestroy releases it.
        player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector());
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // At the end of the media the player stops and the button shows play again.
                if (playbackState == Player.STATE_ENDED) {
                    player.setPlayWhenReady(false);
                    isPlaying = false;
                    setPlayDrawable();
                }
            }
        });
    }

    private void prepareSource(String source) {
        ensurePlayer();
        // The same source is not prepared again, so moving between sentences of one lesson only
        // seeks.
        if (source.equals(playerSource)) {
            return;
        }
        playerSource = source;
        // Strings starting with "http" or "file:" are parsed as URIs; anything else is treated as
        // a local file path.
        Uri uri = source.startsWith("http") || source.startsWith("file:") ? Uri.parse(source) : Uri.fromFile(new File(source));
        player.prepare(new ExtractorMediaSource.Factory(new DefaultDataSourceFactory(this, getString(R.string.app_name)))
                .createMediaSource(uri));
    }

    /**
     * Plays the current sentence from its start; PlaybackProgressUpdater pauses at its end.
     */
    void playSentence() {
        if (sentence == null || currentLesson == null) {
            return;
        }
        String local = lessonAudioPath(currentLesson);
        // Plays the downloaded file if it exists, or the local path when there is no URL;
        // otherwise it streams the lesson URL.
        prepareSource(new File(local).exists() || AppUtils.isBlank(currentLesson.audio) ? local : currentLesson.audio);
        // Example: start "12.5" and end "15" seek to 12500 ms and pause at 15000 ms.
        stopPosition = (int) millis(sentence.end);
        pausedPosition = 0;
        player.seekTo(millis(sentence.start));
        startProgress();
    }

    /**
     * Plays a whole file or URL (the teacher's guide, a voice card) without stop point.
     */
    void playUri(String source) {
        prepareSource(source);
        // A stop position of 0 lets the whole source play.
        stopPosition = 0;
        pausedPosition = 0;
        player.seekTo(0);
        startProgress();
    }

    private void startProgress() {
        // The speed picked by CourseDetailSpeedLongClickListener (in thousandths) applies from here.
        player.setPlaybackParameters(new PlaybackParameters(speedMillis / 1000f, 1f));
        player.setPlayWhenReady(true);
        isPlaying = true;
        setPlayDrawable();
        // Any queued update is removed before posting, so only one progress loop runs at a time.
        handler.removeCallbacks(progressRunnable);
        handler.post(progressRunnable);
    }

    private void togglePlay() {
        if (isPlaying) {
            pausePlayback();
        } else if (player != null && pausedPosition > 0 && (stopPosition == 0 || pausedPosition < stopPosition)) {
            player.seekTo(pausedPosition);
            startProgress();
        } else {
            playSentence();
        }
    }

    void pausePlayback() {
        // The position is saved only when the player was actually playing, so pausing twice keeps
        // the first position.
        if (player != null && player.getPlayWhenReady()) {
            player.setPlayWhenReady(false);
            pausedPosition = (int) player.getCurrentPosition();
        }
        isPlaying = false;
        handler.removeCallbacks(progressRunnable);
        setPlayDrawable();
    }

    void setPlayDrawable() {
        playButton.setImageResource(isPlaying ? R.drawable.icon_ctrl_pause : R.drawable.icon_ctrl_play);
    }

    // ---------------------------------------------------------------- uploads

    private void uploadSentences() {
        // Nothing is sent without a sentence table or before a lesson was opened.
        if (sentenceStore == null || AppUtils.isBlank(lessonId)) {
            return;
        }
        Map<String, Object> where = new HashMap<>();
        where.put("upload", 0);
        where.put("lesson_id", lessonId);
        // Selects the rows of this lesson that still wait for upload.
        List<Map<String, Object>> rows = sentenceStore.selectTwoFields(where, "upload", "lesson_id");
        if (rows == null || rows.isEmpty()) {
            return;
        }
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Map<String, Object> item = new HashMap<>();
            item.put("sentence_id", row.get("sentence_id"));
            item.put("lesson_id", row.get("lesson_id"));
            item.put("finished", row.get("finished"));
            item.put("error_indices", row.get("error_indices"));
            // The server gets update_time under the key "time".
            item.put("time", row.get("update_time"));
            data.add(item);
        }
        // Sentences go as JSON with t "s"; CourseDetailSentenceCallback handles the reply.
        postForm("data_upload", userForm().add("t", "s").add("data", new Gson().toJson(data)).build(),
                new CourseDetailSentenceCallback(this));
    }

    private void uploadWords() {
        if (textDb == null) {
            return;
        }
        params = new HashMap<>();
        params.put("upload", 0);
        // All word rows waiting for upload are sent, whatever lesson or language they came from.
        pendingItems = textDb.selectTwoFields(params, "upload", null);
        if (pendingItems == null || pendingItems.isEmpty()) {
            return;
        }
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> row : pendingItems) {
            Map<String, Object> item = new HashMap<>();
            item.put("word", row.get("text"));
            item.put("type", row.get("type"));
            item.put("lang", row.get("lang"));
            item.put("another", row.get("another"));
            item.put("time", row.get("update_time"));
            data.add(item);
        }
        // Words go with t "w"; CourseDetailUploadCallback handles the reply.
        postForm("data_upload", userForm().add("t", "w").add("data", new Gson().toJson(data)).build(),
                new CourseDetailUploadCallback(this));
    }

    /**
     * Keeps the learning time and last visit on the course row and sends the rows not yet sent.
     */
    private void saveCourse() {
        if (courseStore == null) {
            return;
        }
        params = new HashMap<>();
        params.put("course_id", courseInfo.course_id);
        List<Map<String, Object>> rows = courseStore.selectTwoFields(params, "course_id", null);
        // Example: a stored total of 600 plus 95 learned seconds stores 695. A missing row counts
        // from 0.
        int total = rows.isEmpty() ? 0 : parseInt(str(rows.get(0).get("total")));
        params.put("total", total + learnedSeconds);
        // last_play is stored in milliseconds, and upload 0 marks the row for sending.
        params.put("last_play", System.currentTimeMillis());
        params.put("upload", 0);
        courseStore.updateRow(params, "course_id");
        // Cleared so the same seconds are never added twice.
        learnedSeconds = 0;

        params = new HashMap<>();
        params.put("upload", 0);
        // Every course row waiting for upload is sent, not only this course's.
        List<Map<String, Object>> pending = courseStore.selectTwoFields(params, "upload", null);
        if (pending.isEmpty()) {
            return;
        }
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> row : pending) {
            Map<String, Object> item = new HashMap<>();
            item.put("course_id", row.get("course_id"));
            item.put("last_play", row.get("last_play"));
            item.put("total", row.get("total"));
            data.add(item);
        }
        // Course rows go with t "c"; CourseSubmitCallback is given this activity.
        postForm("data_upload", userForm().add("t", "c").add("data", new Gson().toJson(data)).build(),
                new CourseSubmitCallback(this));
    }

    /**
     * The course rows were sent: the home shelf redraws its learning totals.
     */
    void onUploadComplete() {
        // Broadcast so the home shelf can redraw its learning totals.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.ralvelin.lanroza.UPDATE_COURSE_TOTAL"));
    }

    // ---------------------------------------------------------------- records sync

    /**
     * Checks whether the user keeps recordings of this course (or lesson) on the server: if so
     * the sync link shows.
     */
    final class CourseDetailHelper {
        final CourseDetailActivity activity = CourseDetailActivity.this;

        void checkRecords(String lessonId) {
            // With a lesson id the check covers that lesson; with null it covers the whole course.
            FormBody.Builder form = userForm().add("course_id", courseInfo.course_id);
            if (lessonId != null) {
                form.add("lesson_id", lessonId);
            }
            postForm("record_list", form.build(), new CourseDetailCheckCallback(this) {
                @Override
                public void onReqSuccess(Object data) {
                    // The base callback handles the reply first; after it, the link shows if
                    // hasAudio is 1 and no sync has started.
                    super.onReqSuccess(data);
                    if (hasAudio == 1 && syncState == STATE_IDLE) {
                        showSyncLink();
                    }
                }
            });
        }
    }

    private void showSyncLink() {
        syncBar.setVisibility(View.VISIBLE);
        // Clears any text and icon left from an earlier sync state.
        syncText.setText("");
        syncText.setCompoundDrawables(null, null, null, null);
        linkView.setText(R.string.sync_records);
    }

    /**
     * Downloads the user's recordings of the course into audioDir (CourseRecordsCallback).
     */
    final class SyncTask {
        final CourseDetailActivity courseActivity = CourseDetailActivity.this;

        void start() {
            // Asks for all of the course's recordings; CourseRecordsCallback gets the task to work
            // with.
            postForm("record_list", userForm().add("course_id", courseInfo.course_id).build(), new CourseRecordsCallback(this));
        }
    }

    /**
     * what 4: one recording is stored; what 3: the last one is.
     */
    private void onRecordDownloaded(int what, String sentenceId) {
        // Marks the sentence whose recording was stored, so BackupRecordActivity and follow-read
        // see it through record_audio.
        for (Sentence s : sentences) {
            if (s.sentence_id != null && s.sentence_id.equals(sentenceId)) {
                s.record_audio = "1";
            }
        }
        // After the last recording the bar reads done and hides 2 seconds later. Otherwise it
        // shows how many of the records are stored, using 0 as the total while records is null.
        if (what == 3) {
            syncState = STATE_SYNCED;
            syncText.setText(R.string.sync_done);
            linkView.setText("");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    syncBar.setVisibility(View.GONE);
                }
            }, 2000);
        } else {
            syncText.setText(getString(R.string.sync_progress, downloadedCount, records == null ? 0 : records.size()));
        }
    }

    void onSyncFailed() {
        // Back to idle with a red bar, and the link offers the sync again.
        syncState = STATE_IDLE;
        syncBar.setVisibility(View.VISIBLE);
        syncBar.setBackgroundColor(ContextCompat.getColor(this, R.color.mBgError));
        syncText.setText(R.string.sync_failed);
        linkView.setText(R.string.sync_records);
    }

    // ---------------------------------------------------------------- achievements, voice card

    /**
     * After a finished lesson: shows the first sentence achievement with stars the user has not
     * been shown yet.
     */
    final class AchievementCallback implements ResultListener {

        @Override
        public void onReqSuccess(Object result) {
            String json = (String) result;
            if (AppUtils.isBlank(json)) {
                return;
            }
            try {
                JSONResult<List<Achievement>> jsonResult = new Gson().fromJson(json, new AchievementListTypeToken(this).getType());
                // A reply without a usable list shows nothing.
                if (jsonResult == null || jsonResult.code != 0 || jsonResult.data == null) {
                    return;
                }
                List<String> flags = new ArrayList<>();
                if (jsonResult.info != null && jsonResult.info.get("flags") != null) {
                    // The flags of already shown achievements come as one string; for example
                    // "S3,W1" gives the entries S3 and W1.
                    flags = Arrays.asList(jsonResult.info.get("flags").toString().split(","));
                }
                for (Achievement achievement : jsonResult.data) {
                    // An "S" achievement with 3 stars is shown only if "S3" is not among the
                    // flags.
                    if ("S".equals(achievement.prefix) && achievement.stars > 0
                            && !flags.contains(achievement.prefix + achievement.stars)) {
                        CommonUtils.showSneaker(CourseDetailActivity.this,
                                getString(R.string.course_achievement, achievement.name, achievement.stars), R.color.colorWhite);
                        // Marked as shown (the flag the word screen saves too); that reply carries no list.
                        postForm("user_achievement_popup", userForm().add("flag", achievement.prefix + achievement.stars).build(), this);
                        // At most one achievement is shown per check.
                        break;
                    }
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReqFailed(Object msg) {
        }
    }

    /**
     * Makes a voice card of the current sentence, with the user's recording of it when there is
     * one; the new card then shows with its waveform.
     */
    private void makeVoiceCard() {
        if (sentence == null) {
            return;
        }
        // A multipart form carries the user, the sentence text and the course name as the card's
        // source.
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("user_id", AppConfig2.userId)
                .addFormDataPart("access_token", AppConfig2.accessToken)
                .addFormDataPart("content", sentence.content == null ? "" : sentence.content)
                .addFormDataPart("source", courseInfo.name == null ? "" : courseInfo.name);
        File record = new File(audioDir + "/Sentence_" + sentence.sentence_id + ".mp3");
        // When the user recorded the sentence, the file and its length in seconds are added;
        // otherwise the card is made without audio.
        if (record.exists()) {
            builder.addFormDataPart("duration", String.valueOf(recordSeconds(record)));
            builder.addFormDataPart("file", record.getName(), RequestBody.create(AppConfig2.mediaType, record));
        }
        postForm("card_upload", builder.build(), new VoiceCardHandler());
    }

    final class VoiceCardHandler implements ResultListener {

        @Override
        public void onReqSuccess(Object result) {
            String json = (String) result;
            if (AppUtils.isBlank(json)) {
                return;
            }
            try {
                JSONResult<VoiceCard> jsonResult = new Gson().fromJson(json, new VoiceCardType(this).getType());
                // Only a reply with a card id counts as success. Other screens are then told by
                // broadcast, and the waveform panel loads the new card.
                if (jsonResult != null && jsonResult.code == 0 && jsonResult.data != null
                        && !AppUtils.isBlank(jsonResult.data.card_id)) {
                    CommonUtils.showSneaker(CourseDetailActivity.this, getString(R.string.course_card_made), R.color.colorWhite);
                    LocalBroadcastManager.getInstance(CourseDetailActivity.this)
                            .sendBroadcast(new Intent("com.ralvelin.lanroza.CREATE_CARD_OK"));
                    waveformPanel.loader.load(jsonResult.data.card_id);
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReqFailed(Object msg) {
        }
    }
}
