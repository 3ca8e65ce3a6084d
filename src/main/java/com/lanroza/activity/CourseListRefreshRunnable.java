package com.lanroza.activity;

/**
 * Runnable form of the course list's onRefreshComplete call, so it can run later.
 */
class CourseListRefreshRunnable implements Runnable {
    final CourseListActivity.CourseListCallback owner;

    CourseListRefreshRunnable(CourseListActivity.CourseListCallback callback) {
        this.owner = callback;
    }

    @Override
    public void run() {
        this.owner.activity.courseListView.onRefreshComplete();
    }
}
