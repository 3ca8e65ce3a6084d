/*
 * Handles the reply to a card-list request for AlbumActivity. It parses the JSON into
 * UserVoiceCard entries and adds them to the activity's cards. It then updates the paging state
 * the activity keeps (the minTime cursor, the pending flag and the loading flag) and refreshes the
 * footer and the adapter.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.UserVoiceCard;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.List;

import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;

import com.lanroza.utils.ResultListener;

class AlbumLoadCallback implements ResultListener {

    /**
     * Activity whose card list, paging fields, footer and adapter this callback updates in place.
     */
    final AlbumActivity albumActivity;

    /**
     * When blank, a successful reply replaces the list instead of extending it.
     */
    final String keyword;

    AlbumLoadCallback(AlbumActivity albumActivity, String keyword) {
        this.albumActivity = albumActivity;
        this.keyword = keyword;
    }

    @Override
    public void onReqSuccess(Object result) {
        String json = (String) result;
        // Nothing below runs for a blank body, so loading, footer and adapter are left as they
        // were.
        if (!AppUtils.isBlank(json)) {
            try {
                // The TypeToken subclass carries the full generic type, so Gson fills data with
                // UserVoiceCard objects instead of raw maps.
                Type type = new UserVoiceCardListToken(this).getType();
                JSONResult<List<UserVoiceCard>> jr = new Gson().fromJson(json, type);
                int loadedCount;
                // A null result or a nonzero code leaves cards and paging untouched, but the
                // footer, the loading flag and the adapter are still refreshed after the try
                // block.
                if (jr != null && jr.code == 0) {
                    // With no keyword the list is cleared first, so this page replaces the earlier
                    // one; with a keyword the results are appended.
                    if (AppUtils.isBlank(keyword))
                        albumActivity.cards.clear();
                    if (jr.data != null && jr.data.size() > 0) {
                        albumActivity.cards.addAll(jr.data);
                        loadedCount = jr.data.size();
                        // The last card of the page becomes the cursor for the next request; idx
                        // is at least 0 here because size is above 0.
                        int idx = loadedCount - 1;
                        if (idx > -1) {
                            // Pending cards are paged by edit time, published ones by post time.
                            if (jr.data.get(idx).status.equals("waiting")) {
                                albumActivity.minTime = jr.data.get(idx).edit_time;
                            } else {
                                albumActivity.minTime = jr.data.get(idx).post_time;
                            }
                        }
                        // A page shorter than pageSize means the end was reached; for example, 7
                        // cards with a page size of 20 sets pending to false.
                        if (jr.data.size() < albumActivity.pageSize) {
                            albumActivity.pending = false;
                        } else {
                            albumActivity.pending = true;
                        }
                    } else {
                        // A missing or empty data list ends paging.
                        albumActivity.pending = false;
                    }
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
            // The footer is visible only while more pages are pending.
            CommonUtils.setLayoutVisible(albumActivity.pending, albumActivity.footerView, albumActivity);
            albumActivity.loading = false;
            albumActivity.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onReqFailed(Object data) {
        String json = (String) data;
    }

}
