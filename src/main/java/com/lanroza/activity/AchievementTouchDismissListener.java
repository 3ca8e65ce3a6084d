/*
 * Touch handler that closes the activity's reward popup while it is open and consumes the touch
 * that closed it.
 */
package com.lanroza.activity;

import android.view.MotionEvent;
import android.view.View;

class AchievementTouchDismissListener implements View.OnTouchListener {
    final MyAchievementActivity achievementActivity;

    AchievementTouchDismissListener(MyAchievementActivity activity) {
        this.achievementActivity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (this.achievementActivity.rewardPopup != null) {
            if (this.achievementActivity.rewardPopup.isShowing()) {
                this.achievementActivity.rewardPopup.dismiss();
                // Returning true stops the closing touch from also being handled by the view; with
                // no popup showing, false lets the touch pass on.
                return true;
            }
        }
        return false;
    }
}
