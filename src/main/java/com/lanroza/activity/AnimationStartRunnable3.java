package com.lanroza.activity;

import android.graphics.drawable.AnimationDrawable;

/**
 * Runnable that starts the given animation; the activity argument is not kept.
 */
class AnimationStartRunnable3 implements Runnable {
    final AnimationDrawable drawable;

    AnimationStartRunnable3(BackupRecordActivity activity, AnimationDrawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public void run() {
        drawable.start();
    }
}
