/*
 * Applies a course detail reply to the course detail screen. A parsed reply with code 0 rewrites
 * the cached course entry in courseStore when a store exists, copies the detail fields onto
 * courseInfo, sends the UPDATE_COURSE_DETAIL broadcast locally and calls onDataLoaded. Both the
 * success and failure handlers end by hiding progress and updating the views, so the loading
 * indicator is cleared whichever way the request ends.
 */
package com.lanroza.activity;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralvelin.lanroza.model.CourseDetails;
import com.ralvelin.lanroza.model.JSONResult;
import com.lanroza.utils.ResultListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import cn.zalnera.AppUtils;

import java.lang.reflect.Type;
import java.util.HashMap;

class CourseDetailLoadCallback implements ResultListener {
    final CourseDetailActivity activity;

    CourseDetailLoadCallback(CourseDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReqSuccess(Object result) {
        String json = (String) result;
        if (!AppUtils.isBlank(json)) {
            try {
                // CourseDetailsToken supplies the generic JSONResult<CourseDetails> type for Gson.
                Type type = new CourseDetailsToken(this).getType();
                Gson gson = new Gson();
                JSONResult<CourseDetails> jsonResult = gson.fromJson(json, type);
                if (jsonResult != null) {
                    if (jsonResult.code == 0) {
                        CourseDetails courseDetails = jsonResult.data;

                        // 重新缓存课程
                        if (activity.courseStore != null) {
                            // A fresh map is built on each reply, so no value from an earlier
                            // course carries into this upsert.
                            activity.courseMap = new HashMap<>();
                            activity.courseMap.put("course_id", courseDetails.course_id);
                            activity.courseMap.put("category_id", courseDetails.category_id);
                            activity.courseMap.put("lang", courseDetails.lang);
                            activity.courseMap.put("level", courseDetails.level);
                            activity.courseMap.put("name", courseDetails.name);
                            activity.courseMap.put("name_alias", courseDetails.name_alias);
                            activity.courseMap.put("cover", courseDetails.cover);
                            activity.courseMap.put("cname", courseDetails.cname);
                            activity.courseMap.put("sort", courseDetails.sort);
                            activity.courseMap.put("nickname", courseDetails.nickname);
                            activity.courseMap.put("remark", courseDetails.remark);
                            activity.courseMap.put("is_vip", courseDetails.is_vip);
                            activity.courseMap.put("editor", courseDetails.editor);

                            // course_id is passed as the key for the upsert, so repeated loads of
                            // the same course address the same record.
                            activity.courseStore.upsert(activity.courseMap, "course_id");
                        }

                        // Only these ten fields are copied; any other field courseInfo holds keeps
                        // its earlier value.
                        activity.courseInfo.remark = courseDetails.remark;
                        activity.courseInfo.nickname = courseDetails.nickname;
                        activity.courseInfo.level = courseDetails.level;
                        activity.courseInfo.can_try = courseDetails.can_try;
                        activity.courseInfo.product_price = courseDetails.product_price;
                        activity.courseInfo.note = courseDetails.note;
                        activity.courseInfo.lang = courseDetails.lang;
                        activity.courseInfo.editor = courseDetails.editor;
                        activity.courseInfo.is_vip = courseDetails.is_vip;
                        activity.courseInfo.paid = courseDetails.paid;

                        // The broadcast goes through LocalBroadcastManager, so it reaches only
                        // receivers inside this app's process.
                        Intent intent1 = new Intent();
                        intent1.setAction("com.ralvelin.lanroza.UPDATE_COURSE_DETAIL");
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent1);
                        activity.onDataLoaded();
                    }
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }

        // Reached after a parse error or a non-zero code as well, so the views are redrawn from
        // whatever courseInfo holds at that moment.
        activity.hideProgress();
        activity.updateViews();
    }

    @Override
    public void onReqFailed(Object failMsg) {
        String msg = (String) failMsg;
        // A failed request skips parsing but still clears progress and redraws, which matches the
        // ending of the success path.
        activity.hideProgress();
        activity.updateViews();
    }
}
