/*
 * Scroll listener for the course settings RecyclerView. It logs each scroll state change and
 * scroll under the dbg tag, and it resets the activity's swipe state when a drag begins.
 */
package com.lanroza.activity;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

class CourseSettingScrollListener extends RecyclerView.OnScrollListener {
    final CourseSettingActivity activity;

    CourseSettingScrollListener ( CourseSettingActivity courseSettingActivity ) {
        this.activity = courseSettingActivity;
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);

        Log.d("dbg", "onScrollStateChanged: " + newState);

        // Closes a swiped-open item once the user starts dragging the list.
        if ( newState == RecyclerView.SCROLL_STATE_DRAGGING && this.activity.swipedPosition > -1 ) {
            // A swipedPosition of -1 means no item is open. Clearing the flag, resetting the
            // position to -1 and notifying the adapter redraws the row closed, and the reset keeps
            // later drags from repeating this.
            this.activity.dragItems.get(this.activity.swipedPosition).pinedToSwipeLeft = false;
            this.activity.swipedPosition = -1;
            this.activity.adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        Log.d("dbg", "onScrolled: ");
    }
}
