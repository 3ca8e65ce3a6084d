/*
 * Loads the next page of the user grammar list once the list is scrolled to its end.
 */
package com.lanroza.activity;

import android.widget.AbsListView;

class UserGrammarScrollListener implements AbsListView.OnScrollListener {
    final UserGrammarActivity activity;

    UserGrammarScrollListener(UserGrammarActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Here the in-flight flag is named loading. If hasMore is false or a load is running,
        // reaching the end requests nothing.
        if (activity.hasMore && !activity.loading && (firstVisibleItem + visibleItemCount) >= totalItemCount) {
            // With loadedPage 4, the request is for page 5.
            activity.loadPage(activity.loadedPage + 1);
        }
    }
}
