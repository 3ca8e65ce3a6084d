/*
 * Reveals MainActivity's title with the right_fade_in animation and keeps the loaded Animation in
 * logoAnimation.
 */
package com.lanroza.activity;

import android.view.View;
import android.view.animation.AnimationUtils;

import com.ralvelin.lanroza.R;

class ShowAnimationRunnable implements Runnable {

    final MainActivity activity;

    ShowAnimationRunnable(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void run() {
        activity.logoAnimation = AnimationUtils.loadAnimation(activity, R.anim.right_fade_in);
        // The view is made visible before the animation starts, so it can be seen while it
        // animates.
        activity.titleView.setVisibility(View.VISIBLE);
        activity.titleView.startAnimation(activity.logoAnimation);
    }

}
