/*
 * Plays a lesson's audio through ExoPlayer while a sentence list follows it, and records the user
 * reading each sentence. Sentences are string maps parsed from JSON, and
 * CourseDetailActivity.millis turns their start and end times into the millisecond values
 * currentPosition and endPosition. select(), the play button and SentenceAdapter's binding all
 * read and write currentPosition, endPosition and currentIndex. play() posts
 * FollowReadProgressRunnable on the shared handler. A recording goes from AudioRecorder through a
 * background MP3 conversion into audioDir, then is posted back to mark the sentence and rebuild
 * the list of recordings.
 */
package com.lanroza.activity;

import android.Manifest;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lanroza.utils.DatabaseHelper;
import com.lanroza.utils.SoftKeyboardWatcher;
import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.CourseDetails;
import com.ralvelin.lanroza.model.Lesson;
import com.ralvelin.lanroza.views.AudioRecorder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.AudioEncoder;
import cn.zalnera.CommonUtils;
import cn.zalnera.SpannableBuilder;

/**
 * Follow-read of one lesson: the lesson audio plays through its sentences (mode 1) or one
 * sentence at a time (mode 2) while the list follows it; the user records each sentence after
 * the speaker and hears the recordings back. Extras: {@code lesson} (Lesson), {@code course}
 * (CourseDetails), {@code audio} (the lesson audio file) and {@code sentences} (a JSON list of
 * sentence maps: sentence_id, content, trans_cn, start, end).
 */
public class FollowReadActivity extends AppCompatActivity implements View.OnClickListener {

    private static final int REQUEST_RECORD = 3;

    /**
     * Set to null in onDestroy; showPlaying checks for that.
     */
    SimpleExoPlayer player;
    /**
     * select() sets this to a sentence's start in ms, and SentenceAdapter makes current the row
     * whose range holds it.
     */
    int currentPosition;
    // 1: plays on through the sentences; 2: stops at the end of the sentence
    int playMode = 1;
    /**
     * End of the current sentence in ms. In mode 2 the play button compares the pause point with
     * it to tell a finished sentence from one paused midway.
     */
    int endPosition;
    /**
     * Where playback stopped, taken from the player on pause and set to the sentence start by
     * select().
     */
    long pausePosition;
    int currentIndex;
    SentenceAdapter adapter;
    RecyclerView recyclerView;
    /**
     * Created with the activity on the main thread. It carries the progress runnable and the
     * posted MP3 results, and onDestroy clears everything queued on it.
     */
    Handler handler = new Handler();
    /**
     * The word popup; addWord reads its text field.
     */
    PopupWindow popup;

    private CourseDetails course;
    private List<Map<String, String>> sentences = new ArrayList<>();
    private ReadAdapter readAdapter;
    /**
     * The sentences whose MP3 file exists on disk, in sentence order; loadReads replaces the list.
     */
    private List<Map<String, String>> reads = new ArrayList<>();
    private FollowReadProgressRunnable progressRunnable;
    private ImageView playButton;
    private TextView modeButton;
    private TextView recordButton;
    private AudioRecorder recorder;
    /**
     * While true, select() ignores taps and the record button stops the recording instead of
     * starting one.
     */
    private boolean recording;
    /**
     * The sentence the recording started on. Stopping saves to it rather than to whatever
     * currentIndex holds then.
     */
    private Map<String, String> recordSentence;
    /**
     * For example, userId u1 and course c9 give audioPath + "u1/c9". With no user it is audioPath
     * + "c9".
     */
    private String audioDir;
    private MediaPlayer recordPlayer;
    /**
     * Both helpers open the same database with different table definitions. They stay null when
     * dbName is blank, and their writes are then skipped.
     */
    private DatabaseHelper sentenceStore;
    private DatabaseHelper wordStore;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow_read);
        Lesson lesson = getIntent().getParcelableExtra("lesson");
        course = getIntent().getParcelableExtra("course");
        String json = getIntent().getStringExtra("sentences");
        if (!AppUtils.isBlank(json)) {
            try {
                // Bad JSON or a null result leaves the empty list, so there is nothing to select
                // or record.
                List<Map<String, String>> list = new Gson().fromJson(json, new FollowReadMapListToken(this).getType());
                if (list != null) {
                    sentences = list;
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }
        // Recordings are kept per user and per course, so different users on one device get
        // different folders.
        audioDir = AppConfig2.audioPath + (AppUtils.isBlank(AppConfig2.userId) ? "" : AppConfig2.userId + "/")
                + (course == null ? "" : course.course_id);
        if (!AppUtils.isBlank(AppConfig2.dbName)) {
            sentenceStore = new DatabaseHelper(this, AppConfig2.dbName, null, 1, AppConfig2.getContentTableDef());
            wordStore = new DatabaseHelper(this, AppConfig2.dbName, null, 1, AppConfig2.getWordTableDef());
        }

        findViewById(R.id.back_button).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_text)).setText(lesson == null ? "" : lesson.title);
        playButton = (ImageView) findViewById(R.id.play_button);
        playButton.setOnClickListener(this);
        modeButton = (TextView) findViewById(R.id.mode_button);
        modeButton.setOnClickListener(this);
        recordButton = (TextView) findViewById(R.id.record_button);
        recordButton.setOnClickListener(this);
        // Sets the mode label before the list is shown.
        showMode();

        recyclerView = (RecyclerView) findViewById(R.id.sentence_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SentenceAdapter();
        recyclerView.setAdapter(adapter);

        RecyclerView readList = (RecyclerView) findViewById(R.id.read_list);
        readList.setLayoutManager(new LinearLayoutManager(this));
        readAdapter = new ReadAdapter();
        readList.setAdapter(readAdapter);
        // Runs after readAdapter exists, because loadReads notifies it.
        loadReads();

        SoftKeyboardWatcher watcher = new SoftKeyboardWatcher(findViewById(R.id.follow_read_root), this);
        watcher.addListener(new FollowReadListener(this));

        progressRunnable = new FollowReadProgressRunnable(this);
        recorder = new AudioRecorder();
        player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector());
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (playbackState == Player.STATE_ENDED) {
                    // At the end, play-when-ready is dropped so the icon shows play; the next tap
                    // seeks to 0 in onClick.
                    player.setPlayWhenReady(false);
                    showPlaying();
                }
            }
        });
        String audio = getIntent().getStringExtra("audio");
        if (!AppUtils.isBlank(audio)) {
            // The local file is used when it exists. Otherwise the lesson's audio URL is streamed,
            // and the file path is kept when the lesson has no audio URL.
            Uri uri = new File(audio).exists() || lesson == null || AppUtils.isBlank(lesson.audio)
                    ? Uri.fromFile(new File(audio)) : Uri.parse(lesson.audio);
            player.prepare(new ExtractorMediaSource.Factory(new DefaultDataSourceFactory(this, getString(R.string.app_name)))
                    .createMediaSource(uri));
        }
        if (!sentences.isEmpty()) {
            // Taking the first sentence's end up front lets mode 2 stop after sentence 0 before
            // anything is selected.
            endPosition = (int) CourseDetailActivity.millis(sentences.get(0).get("end"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing every queued callback first keeps the progress runnable and any pending MP3
        // result from running after teardown.
        handler.removeCallbacksAndMessages(null);
        if (recording) {
            recorder.stopRecoding();
        }
        if (player != null) {
            player.release();
            player = null;
        }
        if (recordPlayer != null) {
            recordPlayer.release();
        }
        CommonUtils.dismissPopup(popup);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.play_button:
                if (player.getPlayWhenReady()) {
                    player.setPlayWhenReady(false);
                    // The pause point is kept for the mode-2 check on the next tap.
                    pausePosition = player.getCurrentPosition();
                    showPlaying();
                } else {
                    // In mode 2 a pause at or past the sentence end replays the same sentence. For
                    // example, with end 5200, a pause at 5199 restarts it from its start, while a
                    // pause at 3000 resumes from 3000.
                    if (playMode == 2 && pausePosition >= endPosition - 1) {
                        select(currentIndex);
                    } else if (player.getPlaybackState() == Player.STATE_ENDED) {
                        player.seekTo(0);
                        play();
                    } else {
                        play();
                    }
                }
                break;
            case R.id.mode_button:
                playMode = playMode == 1 ? 2 : 1;
                showMode();
                break;
            case R.id.record_button:
                toggleRecording();
                break;
            // The confirm button lives in the word popup; showPopup makes this activity its
            // listener.
            case R.id.confirmButton:
                addWord();
                break;
        }
    }

    private void showMode() {
        modeButton.setText(playMode == 1 ? R.string.follow_mode_all : R.string.follow_mode_one);
    }

    private void showPlaying() {
        // A null player shows the play icon.
        playButton.setImageResource(player != null && player.getPlayWhenReady() ? R.drawable.icon_ctrl_pause : R.drawable.icon_ctrl_play);
    }

    private void play() {
        player.setPlayWhenReady(true);
        showPlaying();
        // Removing before posting keeps a single copy of the progress runnable queued when play()
        // is called repeatedly.
        handler.removeCallbacks(progressRunnable);
        handler.post(progressRunnable);
    }

    /**
     * Makes sentence i the current one and plays it from its start.
     */
    void select(int index) {
        // An index out of range, or a tap during a recording, changes nothing.
        if (index < 0 || index >= sentences.size() || recording) {
            return;
        }
        currentIndex = index;
        Map<String, String> s = sentences.get(index);
        endPosition = (int) CourseDetailActivity.millis(s.get("end"));
        currentPosition = (int) CourseDetailActivity.millis(s.get("start"));
        // Setting the pause point to the start keeps the mode-2 check from treating the new
        // sentence as finished.
        pausePosition = currentPosition;
        player.seekTo(currentPosition);
        // Rebinding recolours the rows for the new current index.
        adapter.notifyDataSetChanged();
        play();
    }

    // ---------------------------------------------------------------- recording

    private File recordFile(Map<String, String> s) {
        // For example, sentence_id 17 maps to audioDir/Sentence_17.mp3. loadReads, the recorded
        // mark and playback all test this same path.
        return new File(audioDir + "/Sentence_" + s.get("sentence_id") + ".mp3");
    }

    private void toggleRecording() {
        if (sentences.isEmpty()) {
            return;
        }
        if (!recording) {
            // Without permission, the permission is requested and the tap ends here.
            // onRequestPermissionsResult calls this method again once it is granted.
            if (CommonUtils.isMarshmallowOrLater() && CommonUtils.lacksPermission(Manifest.permission.RECORD_AUDIO, this)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD);
                return;
            }
            // The lesson audio is paused so it does not play during the recording.
            player.setPlayWhenReady(false);
            showPlaying();
            final Map<String, String> s = sentences.get(currentIndex);
            // The recorder writes its raw file under its own name; the MP3 goes to recordFile
            // instead.
            recorder.setAudioFileName((course == null ? "" : course.course_id) + "/follow_" + s.get("sentence_id"));
            recordSentence = s;
            recorder.startRecording(this);
            recording = true;
            recordButton.setText(R.string.follow_record_stop);
        } else {
            recording = false;
            recordButton.setText(R.string.follow_record);
            int seconds = recorder.stopRecoding();
            // These stopRecoding results show the minimum-length message and produce no MP3.
            if (seconds < 1 || seconds == 401) {
                CommonUtils.showSneaker(this, getString(R.string.toast_audio_min_length), R.color.mBgError);
                return;
            }
            final Map<String, String> s = recordSentence;
            final String pcm = recorder.getAudioFilePath();
            final File mp3 = recordFile(s);
            // Creates audioDir and its parents so the encoder can write the file.
            mp3.getParentFile().mkdirs();
            // The MP3 encoding runs off the main thread; the list is told when the file is there.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The conversion result is passed back to the main thread through handler. A
                    // failed conversion leaves the sentence unmarked.
                    final boolean done = AudioEncoder.convertPCMtoMP3(pcm, mp3.getPath());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (done) {
                                onRecorded(s);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    private void onRecorded(Map<String, String> s) {
        // The in-memory map is marked too, so it matches the row written below.
        s.put("record_audio", "1");
        if (sentenceStore != null) {
            Map<String, Object> values = new HashMap<>();
            values.put("sentence_id", s.get("sentence_id"));
            values.put("record_audio", 1);
            // sentence_id is the key column for the row whose record_audio flag is set.
            sentenceStore.updateRow(values, "sentence_id");
        }
        loadReads();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied or empty result does nothing; tapping record again asks once more.
        if (requestCode == REQUEST_RECORD && grantResults.length > 0
                && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            toggleRecording();
        }
    }

    /**
     * The user's recordings of this lesson's sentences, newest list from the files on the device.
     */
    private void loadReads() {
        // The list is rebuilt from the files on disk each time instead of being edited in place.
        reads = new ArrayList<>();
        for (Map<String, String> s : sentences) {
            if (recordFile(s).exists()) {
                reads.add(s);
            }
        }
        readAdapter.notifyDataSetChanged();
    }

    private void playRecording(Map<String, String> s) {
        player.setPlayWhenReady(false);
        showPlaying();
        // One MediaPlayer is reused for every recording. reset() clears the previous source before
        // the new one is set, and onDestroy releases it.
        if (recordPlayer == null) {
            recordPlayer = new MediaPlayer();
        }
        recordPlayer.reset();
        try {
            recordPlayer.setDataSource(recordFile(s).getPath());
            recordPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            // Preparation runs asynchronously, and playback starts in onPrepared.
            recordPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------- word popup

    /**
     * A long-pressed sentence offers to put one of its words into the word book; the popup closes
     * with the keyboard.
     */
    private void showPopup(Map<String, String> s) {
        View view = LayoutInflater.from(this).inflate(R.layout.pop_input, null, false);
        EditText input = (EditText) view.findViewById(R.id.editInput);
        input.setHint(s.get("content"));
        view.findViewById(R.id.confirmButton).setOnClickListener(this);
        // A focusable, full-screen popup, so the text field can take input; the sentence text
        // shows as its hint.
        popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popup.showAtLocation(recyclerView, Gravity.BOTTOM, 0, 0);
        input.requestFocus();
        CommonUtils.toggleKeyboard(this);
    }

    private void addWord() {
        // Does nothing unless a popup has been opened.
        if (popup == null) {
            return;
        }
        EditText input = (EditText) popup.getContentView().findViewById(R.id.editInput);
        String word = input.getText().toString().trim();
        CommonUtils.hideKeyboard(this, input);
        popup.dismiss();
        // The word is added under the course's language, or an empty language when there is no
        // course.
        CourseDetailActivity.addWord(this, wordStore, word, course == null ? "" : course.lang);
    }

    // ---------------------------------------------------------------- lists

    /**
     * The sentences; the one playing is coloured. A row under the playing position becomes the
     * current one, with its end as the next stop.
     */
    class SentenceAdapter extends RecyclerView.Adapter<SentenceAdapter.SentenceHolder> {

        @NonNull
        @Override
        public SentenceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new SentenceHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.follow_read_sentence_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull SentenceHolder holder, final int position) {
            final Map<String, String> s = sentences.get(position);
            long start = CourseDetailActivity.millis(s.get("start"));
            long end = CourseDetailActivity.millis(s.get("end"));
            // Binding has a side effect. While playing, the row whose range holds currentPosition
            // becomes current and sets the next stop. For example, start 3000, end 5200 and
            // currentPosition 4000 make this row current with endPosition 5200, and it is coloured
            // in the same bind.
            if (player != null && player.getPlayWhenReady() && currentPosition >= start && currentPosition < end) {
                currentIndex = position;
                endPosition = (int) end;
            }
            String content = s.get("content") == null ? "" : s.get("content");
            SpannableBuilder builder = new SpannableBuilder();
            if (position == currentIndex) {
                builder.append(content, new FollowReadColorSpan(this,
                        ContextCompat.getColor(FollowReadActivity.this, R.color.theme_color), FollowReadActivity.this, holder));
            } else {
                builder.append(content, new FollowReadClickableSpan(this, holder));
            }
            holder.contentView.setText(builder);
            // The movement method lets the clickable spans receive taps.
            holder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
            holder.transView.setText(s.get("trans_cn"));
            // The recorded mark follows whether the MP3 file exists.
            holder.recordMark.setVisibility(recordFile(s).exists() ? View.VISIBLE : View.GONE);
            holder.sentenceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(position);
                }
            });
            holder.sentenceView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showPopup(s);
                    // Returning true consumes the long press, so the row's click does not also
                    // select it.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return sentences.size();
        }

        class SentenceHolder extends RecyclerView.ViewHolder {
            final View sentenceView;
            final TextView contentView;
            final TextView transView;
            final View recordMark;

            SentenceHolder(View view) {
                super(view);
                sentenceView = view;
                contentView = (TextView) view.findViewById(R.id.sentence_content);
                transView = (TextView) view.findViewById(R.id.sentence_trans);
                recordMark = view.findViewById(R.id.sentence_recorded);
            }
        }
    }

    /**
     * The user's recordings; tapping one plays it.
     */
    class ReadAdapter extends RecyclerView.Adapter<ReadAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.follow_read_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            final Map<String, String> s = reads.get(position);
            SpannableBuilder builder = new SpannableBuilder();
            // A play symbol is put in front of each recording's text.
            builder.append("▶ ");
            builder.append(s.get("content") == null ? "" : s.get("content"),
                    new FollowReadRecordingClickableSpan(this, ContextCompat.getColor(FollowReadActivity.this, R.color.colorPrimary),
                            FollowReadActivity.this, holder));
            holder.textView.setText(builder);
            holder.textView.setMovementMethod(LinkMovementMethod.getInstance());
            holder.clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playRecording(s);
                }
            });
        }

        @Override
        public int getItemCount() {
            return reads.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final View clickView;
            final TextView textView;

            ViewHolder(View view) {
                super(view);
                clickView = view;
                textView = (TextView) view.findViewById(R.id.read_text);
            }
        }
    }
}
