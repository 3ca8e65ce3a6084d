/*
 * Scroll listener for the course detail list that ties the title's opacity and the scroll bar to
 * how far the activity's list has been scrolled.
 */
package com.lanroza.activity;

import android.widget.AbsListView;

import cn.zalnera.CommonUtils;

class CourseDetailScrollListener implements AbsListView.OnScrollListener {
    final CourseDetailActivity courseActivity;

    CourseDetailScrollListener(CourseDetailActivity activity) {
        this.courseActivity = activity;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The bands are inclusive at their upper bound, e.g. y = 200 falls in 181 to 230 and gives
        // alpha 0.5, while y = 130 still gives 0.
        int y = CommonUtils.getListScrollOffset(this.courseActivity.listView);
        // fade the title in step by step as the list scrolls down
        if (y <= 130) {
            courseActivity.titleView.setAlpha(0.f);
        } else if (y <= 180) {
            courseActivity.titleView.setAlpha(0.3f);
        } else if (y <= 230) {
            courseActivity.titleView.setAlpha(0.5f);
        } else if (y <= 280) {
            courseActivity.titleView.setAlpha(0.8f);
        } else {
            courseActivity.titleView.setAlpha(1.0f);
        }
        // The scroll bar appears at the same 130 threshold where the title starts to show.
        if (y > 130) {
            courseActivity.listView.setVerticalScrollBarEnabled(true);
        } else {
            courseActivity.listView.setVerticalScrollBarEnabled(false);
        }
    }
}
