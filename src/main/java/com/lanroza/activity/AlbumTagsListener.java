package com.lanroza.activity;

import android.widget.TextView;

import com.ralvelin.lanroza.model.AlbumTags;
import com.ralvelin.lanroza.model.JSONResult;
import com.lanroza.utils.ResultListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.List;

import cn.zalnera.AppUtils;

/**
 * Takes the card_album_tags reply: the tag groups replace the activity's list, and the adapter's
 * per-group view table is sized again for them before the list redraws.
 */
class AlbumTagsListener implements ResultListener {
    final AlbumTagsActivity activity;

    AlbumTagsListener(AlbumTagsActivity albumTagsActivity) {
        this.activity = albumTagsActivity;
    }

    @Override
    public void onReqSuccess(Object obj) {
        String str = (String) obj;
        if (!AppUtils.isBlank(str)) {
            try {
                JSONResult<List<AlbumTags>> result = new Gson().fromJson(str, new AlbumTagsListToken(this).getType());
                // Only code 0 with data replaces the groups; anything else keeps the current list.
                if (result != null && result.code == 0 && result.data != null) {
                    this.activity.albums = result.data;
                    this.activity.tagAdapter.tagViews = new TextView[this.activity.tagAdapter.getCount()][];
                    this.activity.tagAdapter.notifyDataSetChanged();
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReqFailed(Object obj) {
    }
}
