/*
 * Handles the reply to a sentence upload. On a parsed reply with code 0, it finds this lesson's
 * sentences still at upload 0 in sentenceStore, flags each one as uploaded with a fresh timestamp,
 * then reloads the course. The query and the updates reuse the activity's params and pendingItems
 * fields and overwrite whatever they held.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONCommonResult;
import com.ralvelin.lanroza.model.JSONResult;
import com.lanroza.utils.ResultListener;

import java.util.HashMap;
import java.util.Map;

import cn.zalnera.AppUtils;

class CourseDetailSentenceCallback implements ResultListener {
    final CourseDetailActivity activity;

    CourseDetailSentenceCallback(CourseDetailActivity courseDetailActivity) {
        this.activity = courseDetailActivity;
    }

    @Override
    public void onReqSuccess(Object obj) {
        String str = (String) obj;
        if (!AppUtils.isBlank(str)) {
            new JSONCommonResult();
            JSONResult moduleResultObject = JSONCommonResult.fromJsonString(str);
            if (moduleResultObject != null && moduleResultObject.code == 0) {
                this.activity.params = new HashMap();
                this.activity.params.put("upload", 0);
                this.activity.params.put("lesson_id", this.activity.lessonId);
                // pendingItems is queried again here, at reply time, so sentences added after the
                // request was sent are marked as well.
                this.activity.pendingItems = this.activity.sentenceStore.selectTwoFields(this.activity.params, "upload", "lesson_id");
                // mark every pending sentence of this lesson as uploaded
                if (this.activity.pendingItems != null && this.activity.pendingItems.size() > 0) {
                    for (int i = 0; i < this.activity.pendingItems.size(); i++) {
                        this.activity.params = new HashMap();
                        this.activity.params.put("upload", 1);
                        // Integer division gives whole seconds, so 5,999 ms becomes 5.
                        this.activity.params.put("update_time", Long.valueOf(System.currentTimeMillis() / 1000));
                        this.activity.params.put("sentence_id", ((Map) this.activity.pendingItems.get(i)).get("sentence_id"));
                        // Keyed on sentence_id. A fresh params map for each row keeps one row's
                        // values out of the next.
                        this.activity.sentenceStore.upsert(this.activity.params, "sentence_id");
                    }
                }
                // Runs on every code 0 reply, even when no sentence was pending.
                this.activity.reloadCourse();
            }
        }
    }

    @Override
    public void onReqFailed(Object obj) {
        String str = (String) obj;
    }
}
