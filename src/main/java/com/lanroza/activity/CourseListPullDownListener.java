/*
 * Pull-to-refresh handler for a ListView in CourseListActivity: every refresh gesture delegates to
 * the activity's loader, with the argument pair reversed from the one the pull-up listener passes.
 */
package com.lanroza.activity;

import android.widget.ListView;

import com.zalnera.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * Pulling the uploaded list reloads the uploaded courses: loadCourses(1, 0).
 */
class CourseListPullDownListener implements PullToRefreshBase.OnRefreshListener<ListView> {
    final CourseListActivity activity;

    CourseListPullDownListener(CourseListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        activity.loadCourses(1, 0);
    }
}
