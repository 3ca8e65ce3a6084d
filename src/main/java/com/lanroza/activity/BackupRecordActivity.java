/*
 * Lists the recordings of one lesson that exist on the device and backs them up to the server. It
 * keeps three parallel lists (sentences, states, progress), and index i in each describes the same
 * row. onCreate fills the lists from the records extra and the local Backup table, then posts
 * record_backed so rows the server already holds are marked backed up. The upload button and a tap
 * on an unfinished row both post record_upload_check first, with replies going to
 * BackupUploadCallback and RecordUploadCallback. uploadBackup sends one multipart request per
 * unfinished row, and onAllBackedUp closes the round and clears the lesson's need_backup flag.
 */
package com.lanroza.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lanroza.utils.DatabaseHelper;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.ralvelin.lanroza.model.Sentence;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.RequestFactory;
import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Backs up the user's recordings of one lesson to the server. Uploading needs the server's leave
 * ({@code can_upload} "1", a VIP right); without it the button leads to the VIP purchase. Extras:
 * {@code lesson_id}, {@code course_id}, {@code title} and {@code records} (a JSON list of the
 * lesson's sentence maps: sentence_id, content, ...). Item states: 0 waiting, 1 backed up, 2
 * failed (tap to retry).
 */
public class BackupRecordActivity extends AppCompatActivity implements View.OnClickListener {

    TextView uploadButton;
    Intent payIntent;
    /**
     * A scratch map, rebuilt for each Backup table query or write; it only ever holds the latest
     * one.
     */
    Map<String, Object> params;
    // The Backup table: sentence_id, lesson_id, backed, btime.
    DatabaseHelper recordStore;
    String lessonId;
    // The folder key of the recordings: the course id (audioPath + userId + "/" + key + "/").
    String lessonKey;
    /**
     * audioPath, audioFile, multipartBody and uploadRequest are overwritten for each sentence in
     * uploadBackup, so after the loop they describe the last one sent.
     */
    String audioPath;
    File audioFile;
    MultipartBody multipartBody;
    Request uploadRequest;
    RecordAdapter itemAdapter;
    /**
     * Counts for the current upload round: uploadBackup sets totalCount to the rows not yet backed
     * up and resets finishedCount to 0.
     */
    int finishedCount;
    int totalCount;
    View toTopButton;

    /**
     * Parallel lists: they grow together in RecordLoader and must stay the same size, because the
     * adapter reads all three at the same position.
     */
    private final List<Sentence> items = new ArrayList<>();
    private final List<Integer> states = new ArrayList<>();
    /**
     * The percentage shown in each row's bar; a backed-up row is held at 100.
     */
    private final List<Integer> progress = new ArrayList<>();
    private RecyclerView recyclerView;
    private ImageView uploadingIcon;
    private AnimationDrawable uploadingAnimation;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_record);
        lessonId = getIntent().getStringExtra("lesson_id");
        lessonKey = getIntent().getStringExtra("course_id");
        // Without a user database, recordStore stays null. Every later use checks for null, and
        // every row then starts as waiting.
        if (!AppUtils.isBlank(AppConfig2.dbName)) {
            recordStore = new DatabaseHelper(this, AppConfig2.dbName, null, 1, AppConfig2.getBackupTableDef());
            // Called once here, before RecordLoader queries the Backup table.
            recordStore.createTables();
        }

        findViewById(R.id.back_button).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_text)).setText(getIntent().getStringExtra("title"));
        uploadButton = (TextView) findViewById(R.id.upload_button);
        uploadButton.setOnClickListener(this);
        uploadingIcon = (ImageView) findViewById(R.id.uploading_icon);
        toTopButton = findViewById(R.id.to_top_button);
        toTopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.backup_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        itemAdapter = new RecordAdapter();
        recyclerView.setAdapter(itemAdapter);
        recyclerView.addOnScrollListener(new BackupRecordScrollListener(this));

        // The list is filled synchronously before record_backed is sent, so its reply can match
        // sentence ids against rows that are already loaded.
        new RecordLoader().load(getIntent().getStringExtra("records"));
        FormBody body = new FormBody.Builder()
                .add("user_id", AppConfig2.userId)
                .add("access_token", AppConfig2.accessToken)
                .add("lesson_id", lessonId == null ? "" : lessonId)
                .build();
        post("record_backed", body, new BackupHandler());
    }

    private void post(String endpoint, RequestBody body, ResultListener listener) {
        OKHttpClientFactory.getAsyncHttpClient().newCall(RequestFactory.buildRequest(new Request.Builder(), body, endpoint))
                .enqueue(new RequestCallback(listener));
    }

    /**
     * Asks the server for the upload right; the reply decides (BackupUploadCallback).
     */
    private void checkUpload(ResultListener listener) {
        // The check carries only the user id and token, no lesson.
        post("record_upload_check", RequestFactory.buildForm(new FormBody.Builder(),
                "user_id", AppConfig2.userId, "access_token", AppConfig2.accessToken), listener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.upload_button:
                // Uploading waits for the check's reply, which goes to BackupUploadCallback.
                checkUpload(new BackupUploadCallback(this));
                break;
            case R.id.to_top_button:
                // Once at the top the shortcut has nothing left to do, so it is hidden at once.
                recyclerView.scrollToPosition(0);
                toTopButton.setVisibility(View.GONE);
                break;
        }
    }

    String recordPath(Sentence sentence) {
        // With audioPath "/r/", userId "7", lessonKey "3" and sentence id "12", this gives
        // "/r/7/3/Sentence_12.mp3".
        return AppConfig2.audioPath + AppConfig2.userId + "/" + lessonKey + "/Sentence_" + sentence.sentence_id + ".mp3";
    }

    /**
     * Uploads every recording not backed up yet; each reply goes to BackupSentenceCallback.
     */
    void uploadBackup() {
        finishedCount = 0;
        totalCount = 0;
        for (int i = 0; i < items.size(); i++) {
            // Waiting (0) and failed (2) rows both count as still to send.
            if (states.get(i) != 1) {
                totalCount++;
            }
        }
        if (totalCount == 0) {
            // Nothing left to send: the round ends at once, with no request and no animation.
            onAllBackedUp();
            return;
        }
        uploadingIcon.setVisibility(View.VISIBLE);
        uploadingIcon.setImageResource(R.drawable.anim_play);
        uploadingAnimation = (AnimationDrawable) uploadingIcon.getDrawable();
        // The frame animation is started by a runnable posted to the icon, after the drawable has
        // been set on it.
        uploadingIcon.post(new BackupRecordAnimationStartRunnable(this, uploadingAnimation));
        for (int i = 0; i < items.size(); i++) {
            if (states.get(i) == 1) {
                continue;
            }
            Sentence sentence = items.get(i);
            // Each row is shown as waiting at 0 before its request goes out, which clears an
            // earlier failure.
            itemAdapter.setItemState(i, 0);
            itemAdapter.setProgress(i, 0);
            audioPath = recordPath(sentence);
            audioFile = new File(audioPath);
            multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("user_id", AppConfig2.userId)
                    .addFormDataPart("access_token", AppConfig2.accessToken)
                    .addFormDataPart("lesson_id", lessonId)
                    .addFormDataPart("sentence_id", sentence.sentence_id)
                    .addFormDataPart("file", audioFile.getName(), RequestBody.create(AppConfig2.mediaType, audioFile))
                    .addFormDataPart("recorder", sentence.record_audio)
                    .build();
            uploadRequest = RequestFactory.buildRequest(new Request.Builder(), multipartBody, "record_upload");
            OKHttpClientFactory.getAsyncHttpClient().newCall(uploadRequest)
                    .enqueue(new RequestCallback(new BackupSentenceCallback(this, sentence, i)));
        }
    }

    /**
     * After a single retry succeeded: done once every recording is backed up.
     */
    void checkFinished() {
        // Any row that is waiting or failed leaves the round open.
        for (int state : states) {
            if (state != 1) {
                return;
            }
        }
        onAllBackedUp();
    }

    void onAllBackedUp() {
        if (uploadingAnimation != null) {
            // uploadingAnimation is null when no upload has run on this screen, for example when
            // every row was already backed up.
            uploadingAnimation.stop();
        }
        uploadingIcon.setVisibility(View.GONE);
        uploadButton.setText(R.string.backup_all_done);
        uploadButton.setTextColor(ContextCompat.getColor(this, R.color.color_555555));
        // The listener is removed so the finished button no longer reacts to taps.
        uploadButton.setOnClickListener(null);
        if (!AppUtils.isBlank(AppConfig2.dbName) && lessonId != null) {
            // Only lesson_id and need_backup are passed, and lesson_id is the key column for the
            // update.
            DatabaseHelper lessonStore = new DatabaseHelper(this, AppConfig2.dbName, null, 1, AppConfig2.getLessonTableDef());
            Map<String, Object> values = new HashMap<>();
            values.put("lesson_id", lessonId);
            values.put("need_backup", 0);
            lessonStore.updateRow(values, "lesson_id");
        }
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // The to-top shortcut appears only when the list is scrolled past its first row.
        if (manager.findFirstVisibleItemPosition() > 0) {
            toTopButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The lesson's sentences passed by the course screen; those with a recording on the device
     * are listed, marked backed up when the Backup table has them.
     */
    final class RecordLoader {

        void load(String json) {
            if (AppUtils.isBlank(json)) {
                return;
            }
            try {
                // Each element becomes a string map; only sentence_id, content and record_audio
                // are read from it.
                List<Map<String, String>> list = new Gson().fromJson(json, new BackupRecordListTypeToken(this).getType());
                for (Map<String, String> map : list) {
                    Sentence sentence = new Sentence();
                    sentence.sentence_id = map.get("sentence_id");
                    sentence.content = map.get("content");
                    // The upload's "recorder": the stored record_audio, 1 when none is stored.
                    sentence.record_audio = map.get("record_audio") == null ? "1" : map.get("record_audio");
                    // Sentences with no file at recordPath are left out, so every listed row has a
                    // file to upload.
                    if (!new File(recordPath(sentence)).exists()) {
                        continue;
                    }
                    int state = 0;
                    if (recordStore != null) {
                        params = new HashMap<>();
                        params.put("sentence_id", sentence.sentence_id);
                        // Any Backup row with this sentence_id marks the sentence backed up; its
                        // lesson_id and backed columns are not checked.
                        List<Map<String, Object>> rows = recordStore.selectTwoFields(params, "sentence_id", null);
                        if (rows != null && rows.size() > 0) {
                            state = 1;
                        }
                    }
                    items.add(sentence);
                    states.add(state);
                    // All three lists grow in the same step, which keeps their indexes aligned.
                    progress.add(state == 1 ? 100 : 0);
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
            itemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The reply of "record_backed": data.sentence_ids lists (comma-separated) the sentences of the
     * lesson already on the server; they are marked backed up.
     */
    final class BackupHandler implements ResultListener {

        @Override
        public void onReqSuccess(Object result) {
            String json = (String) result;
            if (AppUtils.isBlank(json)) {
                return;
            }
            try {
                JSONResult<Map<String, String>> jsonResult = new Gson().fromJson(json, new BackupRecordResultType(this).getType());
                // A non-zero code, missing data or an empty id list leaves every row as it is.
                if (jsonResult == null || jsonResult.code != 0 || jsonResult.data == null
                        || AppUtils.isBlank(jsonResult.data.get("sentence_ids"))) {
                    return;
                }
                // Ids are matched exactly as split, so "3,5,9" marks the rows whose sentence id is
                // 3, 5 or 9.
                List<String> ids = Arrays.asList(jsonResult.data.get("sentence_ids").split(","));
                for (int i = 0; i < items.size(); i++) {
                    Sentence sentence = items.get(i);
                    // Rows already backed up are skipped, so they get no second Backup write.
                    if (states.get(i) != 1 && ids.contains(sentence.sentence_id)) {
                        if (recordStore != null) {
                            params = new HashMap<>();
                            params.put("sentence_id", sentence.sentence_id);
                            params.put("lesson_id", lessonId);
                            params.put("backed", 0);
                            // btime is in seconds since the epoch.
                            params.put("btime", System.currentTimeMillis() / 1000);
                            // The row is written, keyed on sentence_id, before it is shown as
                            // done, so RecordLoader finds it when the screen is opened again.
                            recordStore.upsert(params, "sentence_id");
                        }
                        itemAdapter.setItemState(i, 1);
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
     * Retrying one recording: the upload right is asked first (RecordUploadCallback).
     */
    final class UploadListener {
        /**
         * RecordUploadCallback receives this object and reaches the activity and a context through
         * these fields.
         */
        final BackupRecordActivity activity = BackupRecordActivity.this;
        final Context context = BackupRecordActivity.this;

        void upload(Sentence sentence, int position) {
            // The row turns to waiting at once, before the check replies.
            itemAdapter.setItemState(position, 0);
            checkUpload(new RecordUploadCallback(this, sentence, position));
        }
    }

    class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.Holder> {

        void setItemState(int position, int state) {
            // Positions outside the list are ignored, for example a reply for a row index that no
            // longer exists.
            if (position < 0 || position >= states.size()) {
                return;
            }
            states.set(position, state);
            // State 1 forces the bar to 100; waiting and failed keep their last progress value.
            if (state == 1) {
                progress.set(position, 100);
            }
            notifyItemChanged(position);
        }

        void setProgress(int position, int value) {
            if (position < 0 || position >= progress.size()) {
                return;
            }
            progress.set(position, value);
            notifyItemChanged(position);
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.backup_record_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, final int position) {
            final Sentence sentence = items.get(position);
            holder.contentView.setText(sentence.content);
            int state = states.get(position);
            holder.progressBar.setProgress(progress.get(position));
            if (state == 1) {
                holder.stateView.setText(R.string.backup_state_done);
                holder.stateView.setTextColor(ContextCompat.getColor(BackupRecordActivity.this, R.color.color_green));
                // Backed-up rows ignore taps. The listener has to be cleared because a holder
                // reused from an unfinished row would still carry one.
                holder.itemView.setOnClickListener(null);
            } else {
                holder.stateView.setText(state == 2 ? R.string.backup_state_failed : R.string.backup_state_waiting);
                holder.stateView.setTextColor(ContextCompat.getColor(BackupRecordActivity.this,
                        state == 2 ? R.color.mBgError : R.color.color_555555));
                // Both waiting and failed rows retry on tap, not only failed ones.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the position bound here, so the retry updates this row.
                        new UploadListener().upload(sentence, position);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            final TextView contentView;
            final TextView stateView;
            final ProgressBar progressBar;

            Holder(View view) {
                super(view);
                contentView = (TextView) view.findViewById(R.id.record_content);
                stateView = (TextView) view.findViewById(R.id.record_state);
                progressBar = (ProgressBar) view.findViewById(R.id.record_progress);
            }
        }
    }
}
