/*
 * Pull-to-refresh handler for a ListView in CourseListActivity: every refresh gesture delegates to
 * the activity's loader, with the argument pair reversed from the one the pull-down listener
 * passes.
 */
package com.lanroza.activity;

import android.widget.ListView;

import com.zalnera.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * Pulling the catalogue reloads it for the selected language: loadCourses(0, 1).
 */
class CourseListPullUpListener implements PullToRefreshBase.OnRefreshListener<ListView> {
    final CourseListActivity activity;

    CourseListPullUpListener(CourseListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        activity.loadCourses(0, 1);
    }
}
