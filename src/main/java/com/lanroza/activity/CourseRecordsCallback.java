/*
 * Handles the server's reply to a record-sync request for a course. The JSON string is parsed into
 * a JSONResult holding a Record list. On code 0 with at least one record, it shows the yellow
 * syncing bar and sets syncState to STATE_SYNCING. It then writes each record's recorded value
 * into the sentence store and starts one audio download per record with a file URL, whose
 * completions AudioDownloadCallback counts. A parse error, a non-zero code, or null or empty data
 * resets syncStep to 0 and calls onSyncFailed; a request failure calls onSyncFailed without that
 * reset.
 */
package com.lanroza.activity;

import android.support.v4.content.ContextCompat;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.Record;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import cn.zalnera.AppUtils;
import com.lanroza.utils.FileDownloader;
import com.lanroza.utils.ResultListener;
import cn.zalnera.SpannableBuilder;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

class CourseRecordsCallback implements ResultListener {
    /**
     * The sync task through which the course activity is reached; every view, store and field
     * update here goes to activity.courseActivity.
     */
    final CourseDetailActivity.SyncTask activity;

    @Override
    public void onReqSuccess(Object result) {
        String response = (String) result;
        // A blank response resets syncStep and reports sync failure.
        if (!AppUtils.isBlank(response)) {
            try {
                // Gson is given a Type rather than a class so the Record element type of the list
                // survives erasure.
                Type type = new RecordListToken(this).getType();
                JSONResult<List<Record>> jsonResult = new Gson().fromJson(response, type);
                if (jsonResult != null && 0 == jsonResult.code) {
                    // An empty or null record list is treated like an error: it skips the return
                    // and falls through to the failure handling below.
                    if (jsonResult.data != null && jsonResult.data.size() > 0) {
                        activity.courseActivity.records = jsonResult.data;
                        activity.courseActivity.syncBar.setVisibility(View.VISIBLE);
                        activity.courseActivity.syncBar.setBackgroundColor(ContextCompat.getColor(activity.courseActivity, R.color.yellow));

                        activity.courseActivity.spannable = new SpannableBuilder();
                        activity.courseActivity.spannable.append("同步中...", new ForegroundColorSpan(ContextCompat.getColor(activity.courseActivity, R.color.yellow_text)));
                        activity.courseActivity.syncText.setText(activity.courseActivity.spannable);

                        activity.courseActivity.syncIcon = ContextCompat.getDrawable(activity.courseActivity, R.drawable.ic_cloud_sync_24dp);
                        // Explicit bounds are required because setCompoundDrawables, unlike its
                        // WithIntrinsicBounds variant, draws with whatever bounds are already set;
                        // here a 24sp square.
                        activity.courseActivity.syncIcon.setBounds(0, 0, AppUtils.spToPx(activity.courseActivity, 24.0F), AppUtils.spToPx(activity.courseActivity, 24.0F));
                        activity.courseActivity.syncText.setCompoundDrawables(activity.courseActivity.syncIcon, null, null, null);

                        activity.courseActivity.spannable = new SpannableBuilder();
                        activity.courseActivity.spannable.append(activity.courseActivity.getString(R.string.sync_records), new ForegroundColorSpan(ContextCompat.getColor(activity.courseActivity, R.color.yellow_text)));
                        activity.courseActivity.linkView.setText(activity.courseActivity.spannable);
                        activity.courseActivity.linkView.setUnderLineColor(ContextCompat.getColor(activity.courseActivity, R.color.yellow_text));

                        activity.courseActivity.syncState = CourseDetailActivity.STATE_SYNCING;

                        // Reset before any download is queued, so each AudioDownloadCallback
                        // completion counts from zero toward records.size().
                        activity.courseActivity.downloadedCount = 0;

                        // currentRecord and params are activity fields overwritten on every pass,
                        // so after the loop they hold the last record's values.
                        for (int i = 0; i < activity.courseActivity.records.size(); i++) {
                            activity.courseActivity.currentRecord = activity.courseActivity.records.get(i);

                            // Each record gets a fresh map. Only a sentence already stored is marked
                            // recorded; one of a lesson not downloaded gets its row with the lesson.
                            activity.courseActivity.params = new HashMap<>();
                            activity.courseActivity.params.put("sentence_id", activity.courseActivity.currentRecord.sentence_id);
                            activity.courseActivity.params.put("record_audio", activity.courseActivity.currentRecord.recorded);
                            activity.courseActivity.sentenceStore.updateRow(activity.courseActivity.params, "sentence_id");

                            String audioUrl = activity.courseActivity.currentRecord.file;
                            // A record with a blank file URL still gets its store update above,
                            // but no download is started for it.
                            if (!AppUtils.isBlank(audioUrl)) {
                                // Files land at audioDir/Sentence_<id>.mp3; for example,
                                // sentence_id 42 gives Sentence_42.mp3 in that folder.
                                String fullPath = activity.courseActivity.audioDir + "/";
                                String fileName = "Sentence_" + activity.courseActivity.currentRecord.sentence_id + ".mp3";

                                // A new AudioDownloadCallback is created per file, and all of them
                                // share the activity's downloadedCount.
                                FileDownloader.getInstance().download(audioUrl, fullPath, fileName, activity.courseActivity.currentRecord.sentence_id, new AudioDownloadCallback(this));
                            }
                        }

                        // Returning skips the failure handling below, so only this path leaves
                        // syncStep unchanged.
                        return;
                    }
                }

                activity.courseActivity.syncStep = 0;
                activity.courseActivity.onSyncFailed();
            } catch (JsonParseException e) {
                e.printStackTrace();
                activity.courseActivity.syncStep = 0;
                activity.courseActivity.onSyncFailed();
            }

        } else {
            activity.courseActivity.syncStep = 0;
            activity.courseActivity.onSyncFailed();
        }
    }

    @Override
    public void onReqFailed(Object errorMsg) {
        String response = (String) errorMsg;
        // Unlike the failure paths in onReqSuccess, this path does not reset syncStep to 0.
        activity.courseActivity.onSyncFailed();
    }

    CourseRecordsCallback(CourseDetailActivity.SyncTask activity) {
        this.activity = activity;
    }
}
