package com.lanroza.activity;

import android.graphics.drawable.AnimationDrawable;

class AnimationStartRunnable2 implements Runnable {
    final AnimationDrawable drawable;

    /**
     * Only the drawable is kept; the activity argument is unused.
     */
    AnimationStartRunnable2(CourseDetailActivity activity, AnimationDrawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public void run() {
        drawable.start();
    }
}
