/*
 * A runnable that, when run, closes the activity reached through the card load callback it holds.
 */
package com.lanroza.activity;

class FinishActivityRunnable implements Runnable {
    final VoiceCardDetailActivity.CardLoadCallback owner;

    FinishActivityRunnable(VoiceCardDetailActivity.CardLoadCallback cardLoadCallback) {
        this.owner = cardLoadCallback;
    }

    @Override
    public void run() {
        owner.activity.finish();
    }
}
