/*
 * Closes the card album screen by calling finish on the activity held by the save callback.
 */
package com.lanroza.activity;

class FinishRunnable implements Runnable {
    final CardAlbumActivity.SaveCallback listener;

    FinishRunnable(CardAlbumActivity.SaveCallback listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.albumActivity.finish();
    }
}
