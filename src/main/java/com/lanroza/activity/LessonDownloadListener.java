package com.lanroza.activity;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.Lesson;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.ralvelin.lanroza.model.Sentence;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;
import cn.zalnera.TextHelper;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.FormBody;

/**
 * Drives the lesson rows of LessonDownLoadActivity. Each task's tag is used as the index into
 * progressViews and CourseDetailActivity.lessons.
 */
class LessonDownloadListener extends FileDownloadListener {

    /**
     * Activity whose bars, icons, download tasks, stores and request fields every callback reads
     * and writes.
     */
    final LessonDownLoadActivity activity;

    LessonDownloadListener(LessonDownLoadActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void started(BaseDownloadTask task) {

    }

    @Override
    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

    }

    @Override
    protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int sofarBytes, int totalBytes) {
        int position = (int) task.getTag();
        // The bar shows at least 1000. A connection with 200 bytes so far shows 1000; one with
        // 5000 bytes shows 5000.
        if (sofarBytes > 1000) {
            activity.progressViews.get(position).setProgress(sofarBytes);
        } else {
            activity.progressViews.get(position).setProgress(1000);
        }
    }

    @Override
    protected void error(BaseDownloadTask task, Throwable ex) {
        // Any failed task shows the generic failure message. The row keeps its bar.
        CommonUtils.showSneaker(activity, activity.getString(R.string.lesson_download_failed), R.color.alert);
    }

    @Override
    protected void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, int sofarBytes) {

    }

    @Override
    protected boolean isInvalid() {
        // Once the activity is finishing, the listener reports itself invalid to the downloader.
        return activity.isFinishing();
    }

    @Override
    protected void completed(BaseDownloadTask task) {
        // Counts completions across all tasks. With 3 tasks, the third completion switches the
        // button's background and removes its click listener.
        activity.pendingCount++;
        if (activity.pendingCount == activity.downloadTasks.size()) {
            activity.downloadButton.setBackgroundResource(R.drawable.bg_download);
            activity.downloadButton.setOnClickListener(null);
        }
        int position = (int) task.getTag();
        activity.progressViews.get(position).setProgress(activity.progressViews.get(position).getMax());
        // The same tag indexes the static CourseDetailActivity.lessons list, so it must line up
        // with the order of progressViews.
        Lesson lesson = CourseDetailActivity.lessons.get(position);
        // This map is replaced again for each sentence and for the cached update, so its contents
        // here are never read.
        activity.extras = new HashMap<>();
        // The lesson is marked cached in the store only after its sentence list is fetched.
        // The sentence_list request carries lesson_id and the user's token.
        activity.sentenceRequestBody = new FormBody.Builder()
                .add("user_id", AppConfig2.userId)
                .add("access_token", AppConfig2.accessToken)
                .add("lesson_id", lesson.lesson_id)
                .build();
        // 请求服务器
        activity.sentenceRequest = new Request.Builder()
                .url(TextHelper.wrap("sentence_list"))
                .post(activity.sentenceRequestBody)
                .build();
        // The request runs asynchronously, so completed() returns before the reply is handled.
        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(activity.sentenceRequest);
        // Handles the sentence_list reply for this lesson, using the position and lesson captured
        // above.
        RequestCallback callback = new RequestCallback(new ResultListener() {
            @Override
            public void onReqSuccess(Object result) {
                String content = (String) result;
                // A blank reply returns before the adapter refresh, so nothing changes.
                if (AppUtils.isBlank(content)) {
                    return;
                }
                try {
                    // The token's argument is ignored; it only supplies the generic type
                    // JSONResult<List<Sentence>>.
                    Type type = new LessonSentenceListTypeToken(this).getType();
                    Gson gson = new Gson();
                    JSONResult<List<Sentence>> jsonResult = gson.fromJson(content, type);
                    // A null parse or a non-zero code skips storage, the cached marking and the
                    // broadcast, but the adapter is still refreshed.
                    if (jsonResult != null && jsonResult.code == 0) {
                        if (jsonResult.data == null) {
                            // 如果没有数据
                        } else {
                            // 如果有数据
                            activity.sentences.clear();
                            // The old list is emptied in place before the field points at the
                            // reply's list, so any other holder of the old list also sees it
                            // empty.
                            activity.sentences = jsonResult.data;
                            for (int i = 0; i < jsonResult.data.size(); i++) {
                                // After the loop, currentSentence is left pointing at the reply's
                                // last sentence.
                                activity.currentSentence = jsonResult.data.get(i);
                                // Each sentence gets a fresh map and one insert, stored as
                                // CourseLessonDownloadListener stores it: sent (upload 1), with its
                                // translation.
                                activity.extras = new HashMap<>();
                                activity.extras.put("sentence_id", activity.currentSentence.sentence_id);
                                activity.extras.put("lesson_id", activity.currentSentence.lesson_id);
                                activity.extras.put("content", activity.currentSentence.content);
                                activity.extras.put("start", activity.currentSentence.start);
                                activity.extras.put("end", activity.currentSentence.end);
                                activity.extras.put("visible_words", activity.currentSentence.visible_words);
                                activity.extras.put("one_words", activity.currentSentence.one_words);
                                activity.extras.put("upload", 1);
                                activity.extras.put("trans_cn", activity.currentSentence.trans_cn);
                                // Two sentences in the reply mean two insertRow calls on
                                // extraCacheLoader.
                                activity.extraCacheLoader.insertRow(activity.extras);
                            }
                        }
                        activity.extras = new HashMap<>();
                        activity.extras.put("cached", "1");
                        activity.extras.put("lesson_id", lesson.lesson_id);
                        // Runs even when data is null, so a successful reply with no sentences
                        // still marks the lesson cached.
                        activity.cacheLoader.updateRow(activity.extras, "lesson_id");
                        // Updates the shared static lesson object, so other screens reading
                        // CourseDetailActivity.lessons see the cached flag.
                        lesson.cached = "1";
                        Intent intent = new Intent();
                        // The broadcast is local to the app and carries the row position under
                        // "position".
                        intent.setAction("com.ralvelin.lanroza.UPDATE_LESSON_DOWNLOAD");
                        intent.putExtra("position", position);
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                    }
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
                // Reached on every path except a blank reply.
                activity.adapter.notifyDataSetChanged();
            }

            @Override
            public void onReqFailed(Object result) {
                // Request failures are reported to the user.
                String errorInfo = (String) result;
                // The request's failure text is not shown; the user sees the download-failed
                // message.
                CommonUtils.showSneaker(activity, activity.getString(R.string.lesson_download_failed), R.color.alert);
            }
        });
        call.enqueue(callback);
    }

    @Override
    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        int position = (int) task.getTag();
        // The row swaps its icon for the progress bar as soon as the task is queued.
        activity.iconViews.get(position).setVisibility(View.GONE);
        activity.progressViews.get(position).setVisibility(View.VISIBLE);
    }

    @Override
    protected void warn(BaseDownloadTask task) {

    }

    @Override
    protected void progress(BaseDownloadTask task, int totalSofarBytes, int totalBytes) {
        int position = (int) task.getTag();
        activity.progressViews.get(position).setMax(totalBytes);
        activity.progressViews.get(position).setProgress(totalSofarBytes);
        // Mirrors the byte counts into the static lesson entry, where they outlive this activity.
        CourseDetailActivity.lessons.get(position).maxprogress = totalBytes;
        CourseDetailActivity.lessons.get(position).progress = totalSofarBytes;
        // Any progress callback sets resultCode to 1.
        activity.resultCode = 1;
    }
}
