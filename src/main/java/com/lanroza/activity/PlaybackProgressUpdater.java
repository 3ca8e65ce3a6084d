/*
 * Polls the player every 10 ms while play-when-ready is on, copying its position into the progress
 * bar and the activity's position fields. When a positive stop position is reached, it pauses and
 * records that stop point. The next run then finds play-when-ready off and does not post itself
 * again.
 */
package com.lanroza.activity;

class PlaybackProgressUpdater implements Runnable {
    final CourseDetailActivity activity;

    PlaybackProgressUpdater(CourseDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.player != null && activity.player.getPlayWhenReady()) {
            activity.progressBar.setMax((int) activity.player.getDuration());
            activity.currentPosition = (int) activity.player.getCurrentPosition();
            activity.savedPosition = activity.currentPosition;
            activity.progressBar.setProgress(activity.currentPosition);
            // Pause at the stop position unless the track is about to end anyway
            if (activity.stopPosition > 0) {
                // The 400 ms margin skips the pause near the end: with a duration of 10000 and a
                // position of 9700, only 300 ms remain, so playback continues.
                if (activity.currentPosition >= activity.stopPosition && (activity.player
                        .getDuration() - activity.currentPosition) > 400) {
                    activity.player.setPlayWhenReady(false);
                    activity.pausedPosition = activity.stopPosition;
                    activity.isPlaying = false;
                    activity.setPlayDrawable();
                    activity.handler.removeCallbacks(activity.progressRunnable);
                }
            }
            activity.handler.postDelayed(this, 10);
        }
    }
}
