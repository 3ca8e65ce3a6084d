/*
 * Fetches more translations for the voice card once its list scrolls to the end.
 */
package com.lanroza.activity;

import android.widget.AbsListView;

class VoiceCardScrollListener implements AbsListView.OnScrollListener {
    final VoiceCardDetailActivity activity;

    VoiceCardScrollListener(VoiceCardDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Both flags tested here, hasMore and loadingFlag, are set to false when the popup is
        // dismissed.
        if (activity.hasMore && !activity.loadingFlag && (firstVisibleItem + visibleItemCount) >= totalItemCount) {
            // After a reset lastLoadedPage is 0, so the next request asks for page 1.
            activity.loadTranslations(activity.lastLoadedPage + 1);
        }
    }
}
