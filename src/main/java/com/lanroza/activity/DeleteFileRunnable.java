/*
 * Runnable that deletes the whole file tree under the wall activity's tempDir. It reaches the
 * activity through the item holder's parent.owner chain.
 */
package com.lanroza.activity;

import cn.zalnera.CommonUtils;

class DeleteFileRunnable implements Runnable {

    final VoiceWallActivity.WallItem.PlaybackListener.WallItemHolder holder;

    DeleteFileRunnable(VoiceWallActivity.WallItem.PlaybackListener.WallItemHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        CommonUtils.deleteFileTree(holder.parent.owner.activity.tempDir);
    }
}
