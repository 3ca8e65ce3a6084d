/*
 * Touch listener for the course detail screen that closes the activity's popup window when it is
 * showing.
 */
package com.lanroza.activity;

import android.view.MotionEvent;
import android.view.View;

class CourseDetailTouchListener implements View.OnTouchListener {
    final CourseDetailActivity activity;

    CourseDetailTouchListener(CourseDetailActivity courseDetailActivity) {
        this.activity = courseDetailActivity;
    }

    // Consumes the touch when it only closes an open popup.
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true keeps the closing touch from reaching the view; when no popup is open,
        // false lets the view handle the touch normally.
        if(this.activity.popupWindow!=null && this.activity.popupWindow.isShowing())  {
            this.activity.popupWindow.dismiss();
            return true;
        } else {
            return false;
        }
    }
}
