package com.lanroza.activity;

import android.widget.AbsListView;

/**
 * Loads further pages of the translations popup's list as the user scrolls.
 */
class VoiceWallTranslationScrollListener implements AbsListView.OnScrollListener {
    final VoiceWallActivity.VoiceWallState wallState;

    VoiceWallTranslationScrollListener(VoiceWallActivity.VoiceWallState wallState) {
        this.wallState = wallState;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // load the next page once the end of the list is visible
        if (wallState.hasMore && !wallState.loading) {
            if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                wallState.loadPage(wallState.lastLoadedPage + 1, 0);
            }
        }
    }
}
