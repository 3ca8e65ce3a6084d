/*
 * Item touch listener for the course settings list that logs touch events and never takes touches
 * away from the list or its rows.
 */
package com.lanroza.activity;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;

class CourseSettingTouchListener implements RecyclerView.OnItemTouchListener {
    CourseSettingTouchListener(CourseSettingActivity courseSettingActivity) {
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

        // false on every event leaves all touches with the RecyclerView and its children.
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        Log.d("dbg", "onTouchEvent: " + e);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
}
