/*
 * On every scroll event, shows the back-to-top button once the list's scroll offset reaches 550 or
 * more. When the end of the list is reached, it asks VoiceWallActivity.loadPage for the page after
 * lastId.
 */
package com.lanroza.activity;

import android.view.View;
import android.widget.AbsListView;

import cn.zalnera.CommonUtils;

class VoiceWallListScrollListener implements AbsListView.OnScrollListener {
    final VoiceWallActivity activity;

    VoiceWallListScrollListener(VoiceWallActivity voiceWallActivity) {
        this.activity = voiceWallActivity;
    }

    @Override
    public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (CommonUtils.getListScrollOffset(this.activity.listView) >= 550) {
            this.activity.backToTopView.setVisibility(View.VISIBLE);
            // Visibility and alpha change together, so the button is either fully opaque or fully
            // hidden.
            this.activity.backToTopView.setAlpha(1.0f);
        } else {
            this.activity.backToTopView.setVisibility(View.GONE);
            this.activity.backToTopView.setAlpha(0.0f);
        }
        // load the next page once the end of the list is visible
        if (this.activity.hasMore && !this.activity.loading && firstVisibleItem + visibleItemCount >= totalItemCount) {
            // hasMore and loading gate this call, because onScroll fires again and again while the
            // end of the list stays visible.
            VoiceWallActivity.loadPage(this.activity, this.activity.category, this.activity.lastId);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView listView, int scrollState) {
    }
}
