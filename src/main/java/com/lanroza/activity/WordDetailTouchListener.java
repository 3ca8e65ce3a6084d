/*
 * Closes wordPopup when the view is touched while the popup is showing, and consumes that touch.
 * Otherwise the touch passes on.
 */
package com.lanroza.activity;

import android.view.MotionEvent;
import android.view.View;

class WordDetailTouchListener implements View.OnTouchListener {
    final WordDetailActivity activity;

    WordDetailTouchListener(WordDetailActivity wordDetailActivity) {
        this.activity = wordDetailActivity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (this.activity.wordPopup == null || !this.activity.wordPopup.isShowing()) {
            return false;
        }
        this.activity.wordPopup.dismiss();
        // Returning true stops this touch from reaching the view's own handling.
        return true;
    }
}
