package com.lanroza.activity;

import android.widget.ListView;

import com.zalnera.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * Pull-down calls loadCourses(1, 0). The pull-up listener uses (0, 1).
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
