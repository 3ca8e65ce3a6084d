/*
 * Loads the next batch of album cards when the list is scrolled to its end.
 */
package com.lanroza.activity;

import android.widget.AbsListView;

class ChoicestAlbumScrollListener implements AbsListView.OnScrollListener {
    final ChoicestAlbumActivity activity;

    ChoicestAlbumScrollListener(ChoicestAlbumActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires once the last visible row reaches the total, for example first 10 plus 8 visible
        // is at least 18 items. hasMore and isLoading stop repeat requests while one is running.
        if (activity.hasMore && !activity.isLoading && (firstVisibleItem + visibleItemCount) >= totalItemCount) {
            // Paging passes activity.lastTime rather than a page number.
            activity.loadCards(activity.lastTime);
        }
    }
}
