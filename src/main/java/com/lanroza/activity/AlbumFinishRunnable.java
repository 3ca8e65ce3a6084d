/*
 * Runnable that closes the album screen, reached through the given callback's activity reference,
 * whenever it runs.
 */
package com.lanroza.activity;

class AlbumFinishRunnable implements Runnable {
    final AlbumActivity.AlbumCallback callback;

    AlbumFinishRunnable(AlbumActivity.AlbumCallback albumCallback) {
        this.callback = albumCallback;
    }

    @Override
    public void run() {
        this.callback.albumActivity.finish();
    }
}
