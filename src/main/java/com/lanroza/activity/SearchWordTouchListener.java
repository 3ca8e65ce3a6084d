/*
 * Closes SearchWordActivity's popup on any touch of the view this listener is attached to.
 */
package com.lanroza.activity;

import android.view.MotionEvent;
import android.view.View;

import cn.zalnera.CommonUtils;

class SearchWordTouchListener implements View.OnTouchListener {

    final SearchWordActivity activity;

    SearchWordTouchListener(SearchWordActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        CommonUtils.dismissPopup(activity.popup);
        // Returning false leaves the touch unconsumed, so the view still handles it as usual.
        return false;
    }
}
