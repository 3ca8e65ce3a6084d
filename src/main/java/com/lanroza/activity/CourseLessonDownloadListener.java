/*
 * Tracks file downloads for the lesson rows of CourseDetailActivity. Each task's tag is the row
 * index into holder.activity.progressViews and lessonItems. pending shows the row's progress bar,
 * and connected and progress move it. completed fills the bar and posts a sentence_list request
 * for that lesson. On a good reply, each sentence is inserted into sentenceStore, the lesson is
 * marked cached in lessonItems and lessonStore, and the adapter is refreshed. The request objects
 * and the extras map are fields of the activity, overwritten on every completion and every stored
 * row.
 */
package com.lanroza.activity;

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

class CourseLessonDownloadListener extends FileDownloadListener {

    /**
     * Gives access to the activity that owns the bars, the lesson list and the stores. The row
     * itself comes from each task's tag, not from this holder.
     */
    final CourseDetailActivity.LessonRowHolder holder;

    CourseLessonDownloadListener(CourseDetailActivity.LessonRowHolder holder) {
        this.holder = holder;
    }

    @Override
    protected void started(BaseDownloadTask task) {

    }

    @Override
    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

    }

    @Override
    protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int sofarBytes, int totalBytes) {
        // The cast unboxes the tag, so every task handled here must carry an Integer row index.
        int position = (int) task.getTag();
        // Runs before progress() has set a max, so the value is measured against whatever max the
        // bar already has.
        holder.activity.progressViews.get(position).setProgress(sofarBytes);
    }

    @Override
    protected void error(BaseDownloadTask task, Throwable ex) {
        // Shows the generic download-failed message for any failed task and leaves the row's bar
        // as it was.
        CommonUtils.showSneaker(holder.activity, holder.activity.getString(R.string.lesson_download_failed), R.color.alert);
    }

    @Override
    protected void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, int sofarBytes) {

    }

    @Override
    protected boolean isInvalid() {
        // Once the activity is finishing, the listener reports itself invalid to the downloader.
        return holder.activity.isFinishing();
    }

    @Override
    protected void completed(BaseDownloadTask task) {
        int position = (int) task.getTag();
        // Fills the bar to its current max, which progress() last set to the task's total bytes.
        holder.activity.progressViews.get(position).setProgress(holder.activity.progressViews.get(position).getMax());
        // This lesson is captured before the request, so the reply is matched by its lesson_id
        // even if the list changes in the meantime.
        Lesson lesson = holder.activity.lessonItems.get(position);
        // The cached flag is written only after the sentence list is fetched.
        holder.activity.formBody = new FormBody.Builder()
                .add("user_id", AppConfig2.userId)
                .add("access_token", AppConfig2.accessToken)
                .add("lesson_id", lesson.lesson_id)
                .build();
        // 请求服务器
        holder.activity.request = new Request.Builder()
                .url(TextHelper.wrap("sentence_list"))
                .post(holder.activity.formBody)
                .build();
        // The sentence_list request carries lesson_id and the user's token.
        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(holder.activity.request);
        // Handles the sentence_list reply. It writes only through holder.activity's shared fields.
        RequestCallback callback = new RequestCallback(new ResultListener() {
            @Override
            public void onReqSuccess(Object result) {
                String content = (String) result;
                // A blank reply returns before the adapter refresh, so nothing on screen or in the
                // stores changes.
                if (AppUtils.isBlank(content)) {
                    return;
                }
                try {
                    // The token's argument is ignored; it only supplies the generic type
                    // JSONResult<List<Sentence>>.
                    Type type = new LessonSentenceListToken(this).getType();
                    Gson gson = new Gson();
                    JSONResult<List<Sentence>> jsonResult = gson.fromJson(content, type);
                    // A null parse or a non-zero code skips both the sentence inserts and the
                    // cached marking, but still reaches the adapter refresh below.
                    if (jsonResult != null && jsonResult.code == 0) {
                        // The rows are only stored: the sentences of a lesson open meanwhile stay.
                        if (jsonResult.data == null) {
                            // 如果没有数据
                        } else {
                            // 如果有数据
                            for (int i = 0; i < jsonResult.data.size(); i++) {
                                // Each sentence gets a new map and one insertRow call. A reply
                                // with 3 sentences inserts 3 rows, each with upload 1 and its
                                // trans_cn.
                                Sentence sentence = jsonResult.data.get(i);
                                holder.activity.extras = new HashMap<>();
                                holder.activity.extras.put("sentence_id", sentence.sentence_id);
                                holder.activity.extras.put("lesson_id", sentence.lesson_id);
                                holder.activity.extras.put("content", sentence.content);
                                holder.activity.extras.put("start", sentence.start);
                                holder.activity.extras.put("end", sentence.end);
                                holder.activity.extras.put("visible_words", sentence.visible_words);
                                holder.activity.extras.put("one_words", sentence.one_words);
                                holder.activity.extras.put("upload", 1);
                                holder.activity.extras.put("trans_cn", sentence.trans_cn);
                                holder.activity.sentenceStore.insertRow(holder.activity.extras);
                            }
                        }
                        // Marks the lesson of that id in lessonItems, which a list fetched meanwhile
                        // may have replaced, and in the store. No broadcast is sent from this listener.
                        for (Lesson item : holder.activity.lessonItems) {
                            // Matches by id rather than by position, so every entry with the same
                            // lesson_id is marked.
                            if (item.lesson_id.equals(lesson.lesson_id)) {
                                item.cached = "1";
                            }
                        }
                        holder.activity.extras = new HashMap<>();
                        holder.activity.extras.put("cached", "1");
                        holder.activity.extras.put("lesson_id", lesson.lesson_id);
                        // updateRow is keyed on the lesson_id column and sets only cached to "1".
                        holder.activity.lessonStore.updateRow(holder.activity.extras, "lesson_id");
                    }
                } catch (JsonParseException e) {
                    // A malformed reply is only logged. Control falls through to the refresh.
                    e.printStackTrace();
                }
                // Reached on every path except a blank reply, so the rows redraw with any new
                // cached flags.
                holder.activity.adapter.notifyDataSetChanged();
            }

            @Override
            public void onReqFailed(Object result) {
                // Request failures are reported to the user.
                String errorInfo = (String) result;
                // The request's own failure text is not shown; the user sees the same message as
                // for a failed download.
                CommonUtils.showSneaker(holder.activity, holder.activity.getString(R.string.lesson_download_failed), R.color.alert);
            }
        });
        // The request runs asynchronously; completed() returns before any sentence is stored.
        call.enqueue(callback);
    }

    @Override
    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        int position = (int) task.getTag();
        // The bar becomes visible as soon as the task is queued, before any bytes arrive.
        holder.activity.progressViews.get(position).setVisibility(View.VISIBLE);
    }

    @Override
    protected void warn(BaseDownloadTask task) {

    }

    @Override
    protected void progress(BaseDownloadTask task, int totalSofarBytes, int totalBytes) {
        int position = (int) task.getTag();
        // The max is reset on every call from the task's total. With 2,000,000 total bytes and
        // 500,000 so far, the bar shows a quarter.
        holder.activity.progressViews.get(position).setMax(totalBytes);
        holder.activity.progressViews.get(position).setProgress(totalSofarBytes);
    }
}
