/*
 * Decodes a reply mapping keys to grammar notes. On a zero code it stores the map in the activity
 * and refreshes the panel buttons. A null map keeps the old grammarMap, but the buttons are still
 * refreshed. Blank or malformed replies and failed requests change nothing, apart from a printed
 * stack trace for malformed ones.
 */
package com.lanroza.activity;

import cn.zalnera.AppUtils;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.UserGrammar;
import com.lanroza.utils.ResultListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;

class CourseDetailMapCallback implements ResultListener {
    final CourseDetailActivity activity;

    CourseDetailMapCallback(CourseDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReqSuccess(Object result) {
        String json = (String) result;
        if (!AppUtils.isBlank(json)) {
            try {
                Gson gson = new Gson();
                // The token's constructor ignores this callback; the token only carries the
                // generic map type to Gson.
                Type listType = (new UserGrammarMapTypeToken(this)).getType();
                JSONResult<Map<String, UserGrammar>> data = gson.fromJson(json, listType);
                if (data != null && data.code == 0) {
                    if (data.data != null) activity.grammarMap = data.data;
                    // The grammar button of the sentence on screen shows once its note is known.
                    activity.updatePanelButtons();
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
