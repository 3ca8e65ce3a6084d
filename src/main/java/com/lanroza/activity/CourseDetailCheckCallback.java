/*
 * Parses the reply of a record check and sets the activity's hasAudio flag to 1 when the decoded
 * list holds at least one record, otherwise to 0. A blank reply leaves the flag unchanged. A
 * malformed reply prints its stack trace and also leaves it unchanged. A failed request does
 * nothing.
 */
package com.lanroza.activity;

import cn.zalnera.AppUtils;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.Record;
import com.lanroza.utils.ResultListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.List;

class CourseDetailCheckCallback implements ResultListener {
    final CourseDetailActivity.CourseDetailHelper owner;

    CourseDetailCheckCallback(CourseDetailActivity.CourseDetailHelper owner) {
        this.owner = owner;
    }

    @Override
    public void onReqSuccess(Object data) {
        String json = (String) data;
        if (!AppUtils.isBlank(json)) {
            try {
                Gson gson = new Gson();
                // The token keeps the generic List of Record for Gson, which a plain class literal
                // would lose to erasure.
                Type listType = (new RecordListTypeToken(this)).getType();
                JSONResult<List<Record>> result = gson.fromJson(json, listType);
                if (result != null && result.code == 0 && result.data != null && result.data.size
                        () > 0) {
                    owner.activity.hasAudio = 1;
                } else {
                    owner.activity.hasAudio = 0;
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onReqFailed(Object msg) {

    }
}
