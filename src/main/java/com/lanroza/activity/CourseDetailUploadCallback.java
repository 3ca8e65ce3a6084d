package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONCommonResult;
import com.ralvelin.lanroza.model.JSONResult;
import com.lanroza.utils.ResultListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.zalnera.AppUtils;

/**
 * After an upload reply with code 0, flags the texts sent as uploaded and reloads the
 * course. Blank, unparsable or nonzero replies change nothing.
 */
class CourseDetailUploadCallback implements ResultListener {
    final CourseDetailActivity activity;

    /** The pending rows at the time the request was made: the ones it sends. */
    final List<Map<String, Object>> sentItems;

    CourseDetailUploadCallback(CourseDetailActivity courseDetailActivity) {
        this.activity = courseDetailActivity;
        this.sentItems = courseDetailActivity.pendingItems;
    }

    @Override
    public void onReqSuccess(Object obj) {
        String str = (String) obj;
        if (!AppUtils.isBlank(str)) {
            new JSONCommonResult();
            JSONResult moduleResultObject = JSONCommonResult.fromJsonString(str);
            if (moduleResultObject != null && moduleResultObject.code == 0) {
                // Only the rows sent are marked; a word marked meanwhile waits for the next upload.
                if (this.sentItems != null && this.sentItems.size() > 0) {
                    // mark every sent text as uploaded
                    for (int i = 0; i < this.sentItems.size(); i++) {
                        this.activity.params = new HashMap();
                        this.activity.params.put("upload", 1);
                        this.activity.params.put("text", ((Map) this.sentItems.get(i)).get("text"));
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
