/*
 * Wraps a call to refreshView.onRefreshComplete() as a Runnable, which ends the pull-to-refresh
 * indicator when run.
 */
package com.lanroza.activity;

class VoiceWallUpdateRunnable implements Runnable {
    final VoiceWallActivity activity;

    VoiceWallUpdateRunnable(VoiceWallActivity voiceWallActivity) {
        this.activity = voiceWallActivity;
    }

    @Override
    public void run() {
        this.activity.refreshView.onRefreshComplete();
    }
}
