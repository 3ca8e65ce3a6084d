/*
 * Fades the preview image of the owning CardAdapter from opaque to transparent over 200 ms,
 * reaching the image through PreviewState.outer.owner.
 */
package com.ralvelin.lanroza.card;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

// 将预览图在200毫秒内淡出
class FadeOutRunnable implements  Runnable {
    final CardAdapter.PreviewState owner;

    FadeOutRunnable(CardAdapter.PreviewState outer) {
        owner = outer;
    }

    @Override
    public void run() {
        Animation fadeOutAlpha = new AlphaAnimation(1f, 0f);
        fadeOutAlpha.setDuration(200);
        owner.outer.owner.previewImage.startAnimation(fadeOutAlpha);
    }
}
