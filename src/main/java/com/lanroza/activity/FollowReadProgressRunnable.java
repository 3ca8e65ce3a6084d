/*
 * Polling loop that copies the player's position into FollowReadActivity and reacts once the
 * position passes endPosition.
 */
package com.lanroza.activity;

class FollowReadProgressRunnable implements Runnable {

    final FollowReadActivity activity;

    FollowReadProgressRunnable(FollowReadActivity followReadActivity) {
        activity = followReadActivity;
    }

    // Polls the playback position every 10 ms while the player is playing.
    @Override
    public void run() {
        // When the player is null or not playing, the runnable does not repost itself, so polling
        // stops until it is posted again.
        if (activity.player != null && activity.player.getPlayWhenReady()) {
            activity.currentPosition = (int) activity.player.getCurrentPosition();
            // Play mode 2 stops at the end of the segment. For example, with endPosition 5000, a
            // position of 5003 pauses playback and sets pausePosition and currentPosition to 4999.
            if (activity.playMode == 2) {
                if (activity.currentPosition >= activity.endPosition) {
                    activity.player.setPlayWhenReady(false);
                    activity.pausePosition = activity.endPosition - 1L;
                    activity.currentPosition = (int) activity.pausePosition;
                }
            } else {
                // Other modes keep playing and scroll to the next sentence, or stay on the last
                // item when currentIndex is already last. This runs on every poll while the
                // position is past endPosition.
                if (activity.currentPosition >= activity.endPosition) {
                    if (activity.currentIndex < activity.adapter.getItemCount() - 1) {
                        activity.recyclerView.smoothScrollToPosition(activity.currentIndex + 1);
                    } else {
                        activity.recyclerView.smoothScrollToPosition(activity.currentIndex);
                    }
                    activity.adapter.notifyDataSetChanged();
                }
            }
            activity.handler.postDelayed(this, 10);
        }
    }

}
