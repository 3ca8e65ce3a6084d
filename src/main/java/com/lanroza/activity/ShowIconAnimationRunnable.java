/*
 * Reveals MainActivity's icon view. The view is made visible first; the zoom-in is then loaded
 * into MainActivity.logoAnimation, a field ShowSubtitleAnimationRunnable also overwrites, and
 * started on the icon.
 */
package com.lanroza.activity;

import android.view.View;
import android.view.animation.AnimationUtils;

import com.ralvelin.lanroza.R;

/**
 * Makes the icon view visible, then plays the central zoom-in on it.
 */
class ShowIconAnimationRunnable implements Runnable {

    final MainActivity activity;

    ShowIconAnimationRunnable(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void run() {
        activity.iconView.setVisibility(View.VISIBLE);
        activity.logoAnimation = AnimationUtils.loadAnimation(activity, R.anim.central_page_zoom_in);
        activity.iconView.startAnimation(activity.logoAnimation);
    }

}
