/*
 * Runnable that calls CourseDetailActivity.refresh, so a refresh can be posted to a handler or run
 * later.
 */
package com.lanroza.activity;

class CourseDetailRefreshRunnable implements Runnable {

    final CourseDetailActivity activity;

    CourseDetailRefreshRunnable(CourseDetailActivity courseDetailActivity) {
        activity = courseDetailActivity;
    }

    @Override
    public void run() {
        activity.refresh();
    }

}
