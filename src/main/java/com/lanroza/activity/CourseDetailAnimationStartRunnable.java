/*
 * Starts an AnimationDrawable when run, so starting it can be deferred by posting this runnable.
 * The activity argument is not kept.
 */
package com.lanroza.activity;

import android.graphics.drawable.AnimationDrawable;

class CourseDetailAnimationStartRunnable implements Runnable {
    final AnimationDrawable drawable;

    CourseDetailAnimationStartRunnable(CourseDetailActivity activity, AnimationDrawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public void run() {
        drawable.start();
    }
}
