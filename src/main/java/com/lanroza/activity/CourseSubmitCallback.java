/*
 * Handles the server's reply to a course upload. When the response parses to a result with code 0,
 * the rows courseStore.selectTwoFields returns for upload 0 are each upserted with upload 1,
 * matched by course_id. onUploadComplete is then called on the activity. A blank reply, a non-zero
 * code or a request failure leaves the store as it is and calls nothing.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONCommonResult;
import com.ralvelin.lanroza.model.JSONResult;

import cn.zalnera.AppUtils;
import com.lanroza.utils.ResultListener;

import java.util.HashMap;
import java.util.Map;

class CourseSubmitCallback implements ResultListener {
    final CourseDetailActivity activity;

    CourseSubmitCallback(CourseDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReqSuccess(Object result) {
        String response = (String) result;

        if (!AppUtils.isBlank(response)) {
            JSONCommonResult jsonCommonResult = new JSONCommonResult();
            JSONResult jsonResult = jsonCommonResult.fromJsonString(response);
            if (jsonResult != null && 0 == jsonResult.code) {
                activity.params = new HashMap<>();
                activity.params.put("upload", 0);

                // Only the course_id value is read from each returned map.
                activity.uploadedCourses = activity.courseStore.selectTwoFields(activity.params, "upload", null);
                if (activity.uploadedCourses != null && activity.uploadedCourses.size() > 0) {
                    for (int i = 0; i < activity.uploadedCourses.size(); i++) {
                        activity.params = new HashMap<>();
                        activity.params.put("upload", 1);
                        activity.params.put("course_id", ((Map) activity.uploadedCourses.get(i)).get("course_id"));

                        activity.courseStore.upsert(activity.params, "course_id");
                    }
                }

                // Called whenever the code was 0, even if no rows needed updating.
                activity.onUploadComplete();
            }
        }
    }

    @Override
    public void onReqFailed(Object errorMsg) {
        String response = (String) errorMsg;
    }
}
