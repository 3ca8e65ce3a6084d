/*
 * Parses the poster cover list reply with Gson. When the code is 0 and data is present, it
 * replaces the activity's posterCovers, then tells coverAdapter to redraw.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.PosterCover;
import com.lanroza.utils.ResultListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.List;

import cn.zalnera.AppUtils;

class PosterListCallback implements ResultListener {
    final PosterActivity activity;

    PosterListCallback(PosterActivity posterActivity) {
        this.activity = posterActivity;
    }

    @Override
    public void onReqSuccess(Object obj) {
        String str = (String) obj;
        if (!AppUtils.isBlank(str)) {
            try {
                JSONResult<List<PosterCover>> result = (JSONResult) new Gson().fromJson(str, new PosterCoverListTypeToken(this).getType());
                // On a nonzero code or missing data, the old posterCovers stay in place.
                if (result != null && result.code == 0 && result.data != null) {
                    this.activity.posterCovers = result.data;
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
            // Runs even after a parse error, as long as the reply was not blank. Blank replies
            // skip the refresh.
            this.activity.coverAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onReqFailed(Object obj) {
        String str = (String) obj;
    }
}
