/*
 * Turns a photo-list reply into the activity's grid. On a zero code it stores the photos, wraps a
 * new photo adapter in a header-and-footer adapter, and installs a two-column vertical staggered
 * layout and two divider decorations. A null list keeps the previous photos, but the views are
 * still rebuilt. Blank or malformed replies, nonzero codes and failed requests leave the screen as
 * it was.
 */
package com.lanroza.activity;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.StaggeredGridLayoutManager;

import cn.zalnera.AppUtils;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.UserPhoto;
import com.lanroza.utils.ResultListener;
import com.ralvelin.lanroza.views.recyclerview.ExStaggeredGridLayoutManager;
import com.ralvelin.lanroza.views.recyclerview.HeaderAndFooterRecyclerViewAdapter;
import com.ralvelin.lanroza.views.recyclerview.HeaderSpanSizeLookup;
import com.ralvelin.lanroza.widget.DividerDecoration;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.shadow.lib.R;

import java.lang.reflect.Type;
import java.util.List;

class UserPhotoLoadCallback implements ResultListener {
    final UserPhotoActivity activity;

    UserPhotoLoadCallback(UserPhotoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReqSuccess(Object result) {
        String json = (String) result;
        if (!AppUtils.isBlank(json)) {
            try {
                Gson gson = new Gson();
                Type listType = (new UserPhotoListTypeToken(this)).getType();
                JSONResult<List<UserPhoto>> data = gson.fromJson(json, listType);
                if (data != null && data.code == 0) {
                    if (data.data != null) activity.photos = data.data;
                    // Each successful reply builds fresh adapters, replacing whatever the recycler
                    // view showed before.
                    activity.photoAdapter = activity.new PhotoAdapter(activity);
                    activity.headerAdapter = new HeaderAndFooterRecyclerViewAdapter
                            (activity.photoAdapter);
                    activity.recyclerView.setAdapter(activity.headerAdapter);
                    ExStaggeredGridLayoutManager layoutManager = new
                            ExStaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                    // The span lookup reads the wrapper back from the view, so setAdapter must run
                    // before this line; it also receives the layout's span count, 2 here.
                    layoutManager.setSpanSizeLookup(new HeaderSpanSizeLookup((
                            HeaderAndFooterRecyclerViewAdapter) activity.recyclerView.getAdapter()
                            , layoutManager.getSpanCount()));
                    activity.recyclerView.setLayoutManager(layoutManager);
                    DividerDecoration itemDecoration = new DividerDecoration(
                            1, 16, ContextCompat
                            .getColor(activity, R.color.colorBoard));
                    // Decorations accumulate on a RecyclerView, so each later successful reply
                    // adds two more on top of the earlier ones.
                    activity.recyclerView.addItemDecoration(itemDecoration);
                    // The second divider differs from the first only in its first argument, 0
                    // instead of 1.
                    itemDecoration = new DividerDecoration(
                            0, 16, ContextCompat
                            .getColor(activity, R.color.colorBoard));
                    activity.recyclerView.addItemDecoration(itemDecoration);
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
