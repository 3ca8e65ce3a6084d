/*
 * Runnable holding one AnimationDrawable; running it starts that drawable's frame animation, so
 * the start can be queued and run later.
 */
package com.lanroza.activity;

import android.graphics.drawable.AnimationDrawable;

class BackupRecordAnimationStartRunnable implements Runnable {
    final AnimationDrawable drawable;

    BackupRecordAnimationStartRunnable(BackupRecordActivity activity, AnimationDrawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public void run() {
        drawable.start();
    }
}
