/*
 * Shows the image-saved notice in the primary color on the activity of the enclosing toast task
 * each time it runs.
 */
package com.lanroza.activity;

import cn.zalnera.CommonUtils;

import com.shadow.lib.R;

class OriginalPhotoToastRunnable implements Runnable {
    final OriginalPhotoActivity.ToastTask owner;

    OriginalPhotoToastRunnable(OriginalPhotoActivity.ToastTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        CommonUtils.showSneaker(owner.activity, owner.activity.getString(R.string
            .text_save_image_success), R.color.colorPrimary);
    }
}
