package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONCommonResult;
import com.ralvelin.lanroza.model.JSONResult;
import com.lanroza.utils.ResultListener;

import java.util.HashMap;
import java.util.Map;

import cn.zalnera.AppUtils;

/**
 * After an upload reply with code 0, flags locally pending texts as uploaded and reloads the
 * course. Blank, unparsable or nonzero replies change nothing.
 */
class CourseDetailUploadCallback implements ResultListener {
    final CourseDetailActivity activity;

    CourseDetailUploadCallback(CourseDetailActivity courseDetailActivity) {
        this.activity = courseDetailActivity;
    }

    @Override
    public void onReqSuccess(Object obj) {
        String str = (String) obj;
        if (!AppUtils.isBlank(str)) {
            new JSONCommonResult();
            JSONResult moduleResultObject = JSONCommonResult.fromJsonString(str);
            if (moduleResultObject != null && moduleResultObject.code == 0) {
                // The earlier pendingItems list only gates this step. The rows are re-queried with
                // upload = 0, so the update covers the current table contents.
                if (this.activity.pendingItems != null && this.activity.pendingItems.size() > 0) {
                    this.activity.params = new HashMap();
                    this.activity.params.put("upload", 0);
                    this.activity.pendingItems = this.activity.textDb.selectTwoFields(this.activity.params, "upload", null);
                    // mark every pending text as uploaded
                    for (int i = 0; i < this.activity.pendingItems.size(); i++) {
                        this.activity.params = new HashMap();
                        this.activity.params.put("upload", 1);
                        this.activity.params.put("text", ((Map) this.activity.pendingItems.get(i)).get("text"));
                        // Seconds, not milliseconds: 1700000000123 ms stores 1700000000.
                        this.activity.params.put("update_time", Long.valueOf(System.currentTimeMillis() / 1000));
                        // The upsert is keyed on "text", so each row is matched by its text.
                        this.activity.textDb.upsert(this.activity.params, "text");
                    }
                }
                this.activity.reloadCourse();
            }
        }
    }

    @Override
    public void onReqFailed(Object obj) {
        String str = (String) obj;
    }
}
