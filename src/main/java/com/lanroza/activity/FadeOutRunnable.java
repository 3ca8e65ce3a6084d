/*
 * Fades the like animation view on VoiceCardDetailActivity from opaque to transparent over 200 ms
 * and marks it GONE; the activity is reached through the held LikeCallback.
 */
package com.lanroza.activity;

import android.view.View;
import android.view.animation.AlphaAnimation;

class FadeOutRunnable implements Runnable {
    final VoiceCardDetailActivity.LikeCallback callback;

    FadeOutRunnable(VoiceCardDetailActivity.LikeCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(200);
        callback.detailActivity.likeAnimView.startAnimation(alphaAnimation);
        // Visibility is set to GONE right after the animation starts, not when it ends.
        callback.detailActivity.likeAnimView.setVisibility(View.GONE);
    }
}
