/*
 * Handles a pull-down refresh on the voice wall list. Pulling up does nothing.
 */
package com.lanroza.activity;

import android.widget.ListView;

import com.zalnera.handmark.pulltorefresh.library.PullToRefreshBase;

class VoiceWallRefreshListener implements PullToRefreshBase.OnRefreshListener2<ListView> {
    final VoiceWallActivity activity;

    VoiceWallRefreshListener(VoiceWallActivity voiceWallActivity) {
        this.activity = voiceWallActivity;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
        if (!this.activity.loading && this.activity.hasMore) {
            // Passes "0" in place of lastId, unlike the scroll listener, which passes the stored
            // lastId.
            VoiceWallActivity.loadPage(this.activity, this.activity.category, "0");
        } else {
            // Taken while a load is running or when hasMore is false.
            VoiceWallActivity.reloadWalls(this.activity);
        }
        // Stops the refresh indicator right away, whichever branch ran.
        this.activity.stopRefresh();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
    }
}
