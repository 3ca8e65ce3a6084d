/*
 * Wraps one AnimationDrawable so that its start() call can be posted as a Runnable and run later,
 * for example on the UI thread's queue.
 */
package com.lanroza.activity;

import android.graphics.drawable.AnimationDrawable;

class AnimationStartRunnable implements Runnable {
    final AnimationDrawable animationDrawable;

    AnimationStartRunnable(PrivateChatActivity privateChatActivity, AnimationDrawable animationDrawable) {
        this.animationDrawable = animationDrawable;
    }

    @Override
    public void run() {
        this.animationDrawable.start();
    }
}
