/*
 * When the voice wall's popup closes, plays one shared rotation on both the arrow icon and the
 * title icon.
 */
package com.lanroza.activity;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.PopupWindow;

class VoiceWallDismissListener implements PopupWindow.OnDismissListener {
    final VoiceWallActivity activity;

    VoiceWallDismissListener(VoiceWallActivity voiceWallActivity) {
        this.activity = voiceWallActivity;
    }

    // Rotates the arrows back to their initial position.
    @Override
    public void onDismiss() {
        // Turns from -180 to 0 degrees around each view's center (pivot 0.5, 0.5 of its own size)
        // over 500 ms, speeding up as it goes; fill-after keeps the icons at 0 degrees once the
        // animation ends.
        Animation declineAnimation = new RotateAnimation(-180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        declineAnimation.setFillAfter(true);
        declineAnimation.setDuration(500);
        declineAnimation.setInterpolator(new AccelerateInterpolator());
        declineAnimation.setFillAfter(true);
        this.activity.arrowIcon.startAnimation(declineAnimation);
        this.activity.titleIcon.startAnimation(declineAnimation);
    }
}
