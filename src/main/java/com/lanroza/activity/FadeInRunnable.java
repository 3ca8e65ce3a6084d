/*
 * Runnable that plays a 200 ms alpha animation from fully opaque to transparent on the wall item's
 * itemView.
 */
package com.lanroza.activity;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

class FadeInRunnable implements Runnable {

    final VoiceWallActivity.WallItem.PlaybackListener.WallItemHolder holder;

    FadeInRunnable(VoiceWallActivity.WallItem.PlaybackListener.WallItemHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        // No fillAfter is set, so the view shows at full opacity again when the animation ends.
        Animation alphaAnimation = new AlphaAnimation(1f, 0);
        alphaAnimation.setDuration(200);
        holder.parent.owner.itemView.startAnimation(alphaAnimation);
    }
}
