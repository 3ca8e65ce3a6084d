/*
 * When the course detail popup closes, sets the activity window's alpha back to 1.0, so the window
 * is fully opaque whatever alpha was set while the popup showed.
 */
package com.lanroza.activity;

import android.widget.PopupWindow;

import cn.zalnera.CommonUtils;

class CourseDetailDismissListener implements PopupWindow.OnDismissListener {
    final CourseDetailActivity activity;

    CourseDetailDismissListener(CourseDetailActivity courseDetailActivity) {
        this.activity = courseDetailActivity;
    }

    @Override
    public void onDismiss() {
        CommonUtils.setWindowAlpha(1.0f, this.activity.getWindow());
    }
}
