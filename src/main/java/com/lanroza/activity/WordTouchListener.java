/*
 * Any touch on the watched view dismisses the word screen's anotherPopup; returning false lets the
 * view's own handling still receive the event.
 */
package com.lanroza.activity;

import android.view.MotionEvent;
import android.view.View;

import cn.zalnera.CommonUtils;

class WordTouchListener implements View.OnTouchListener {
    final WordDetailActivity activity;

    WordTouchListener(WordDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        CommonUtils.dismissPopup(activity.anotherPopup);
        return false;
    }
}
