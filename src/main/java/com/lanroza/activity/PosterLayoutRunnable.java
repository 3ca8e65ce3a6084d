/*
 * Sets the poster's colorBar from posterType: type 0 shows it and sizes it, type 1 hides it, and
 * any other type leaves it as it is.
 */
package com.lanroza.activity;

import android.view.View;
import android.view.ViewGroup;

import cn.zalnera.AppUtils;

class PosterLayoutRunnable implements Runnable {
    final PosterActivity activity;

    PosterLayoutRunnable(PosterActivity posterActivity) {
        this.activity = posterActivity;
    }

    @Override
    public void run() {
        if (this.activity.posterType == 0) {
            this.activity.colorBar.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = this.activity.colorBar.getLayoutParams();
            // Height is the text height minus 30 dp. For example, 300 px of text at density 2
            // gives 240 px. The result depends on contentText already having a measured height.
            layoutParams.height = this.activity.contentText.getHeight() - AppUtils.dpToPx(this.activity, 30.0f);
            this.activity.colorBar.setLayoutParams(layoutParams);
            return;
        }
        if (this.activity.posterType == 1) {
            this.activity.colorBar.setVisibility(View.GONE);
        }
    }
}
