/*
 * Reveals MainActivity's subtitle view. The fade-in is loaded into MainActivity.logoAnimation,
 * replacing whatever animation that shared field held; the view is then made visible and the
 * animation started.
 */
package com.lanroza.activity;

import android.view.View;
import android.view.animation.AnimationUtils;

import com.ralvelin.lanroza.R;

/**
 * Makes the subtitle view visible, then plays the right-side fade-in on it.
 */
class ShowSubtitleAnimationRunnable implements Runnable {

    final MainActivity activity;

    ShowSubtitleAnimationRunnable(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void run() {
        activity.logoAnimation = AnimationUtils.loadAnimation(activity, R.anim.right_fade_in);
        activity.subtitleView.setVisibility(View.VISIBLE);
        activity.subtitleView.startAnimation(activity.logoAnimation);
    }

}
