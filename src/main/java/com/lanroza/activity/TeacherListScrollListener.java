/*
 * Pages in more teachers when the last rows of the list come into view.
 */
package com.lanroza.activity;

import android.widget.AbsListView;

class TeacherListScrollListener implements AbsListView.OnScrollListener {
    final TeacherListActivity activity;

    TeacherListScrollListener(TeacherListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The end test is first plus visible being at least total, for example 15 + 5 >= 20.
        // hasMore and isLoading keep it from asking again while a page loads.
        if (activity.hasMore && !activity.isLoading && (firstVisibleItem + visibleItemCount) >= totalItemCount) {
            // Asks for the page after loadedPage, so a loadedPage of 2 requests page 3.
            activity.loadTeachers(activity.loadedPage + 1);
        }
    }
}
