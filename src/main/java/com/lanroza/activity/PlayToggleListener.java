/*
 * Play/pause button handler for a voice card's audio. The first click creates the ExoPlayer and
 * its data source factory and attaches a state listener; later clicks reuse them through the
 * activity's fields. The listener drives the rest. On READY it stops and restarts the activity's
 * timer and starts a handler loop that redraws the waveform from card.waveform. On ENDED it stops
 * the timer, clears playWhenReady and redraws the waveform at zero progress. Each click either
 * pauses, or sets the pause icon, prepares the card's audio when the player is idle or ended, and
 * starts playback.
 */
package com.lanroza.activity;

import android.net.Uri;
import android.os.Handler;
import android.view.View;

import cn.zalnera.AppUtils;
import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.views.AudioWaveView;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

class PlayToggleListener implements View.OnClickListener {
    final VoiceCardDetailActivity activity;

    PlayToggleListener(VoiceCardDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // While player stays non-null, later clicks skip this block, so the listener is attached
        // once.
        if (activity.player == null) {
            // The app name is passed as the user agent for the data source's HTTP requests.
            activity.dataSourceFactory = new DefaultDataSourceFactory(activity, activity.getString(R.string.app_name));
            activity.player = ExoPlayerFactory.newSimpleInstance(activity, new DefaultTrackSelector());

            activity.player.addListener(new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    switch (playbackState) {
                        case Player.STATE_BUFFERING:
                        // Buffering and idle leave the UI and timers as they are.
                        case Player.STATE_IDLE:

                            break;
                        case Player.STATE_READY:
                            activity.stopTimer();
                            // A resumed card counts on from where its playback is.
                            activity.playPosition = activity.player.getCurrentPosition() / 1000 * 1000;

                            // READY with playWhenReady false, as after a pause, stops the timer
                            // without restarting it.
                            if (playWhenReady) {
                                activity.startTimer();
                                // When both exist, the task first runs after 1000 ms and then
                                // every 1000 ms.
                                if (activity.timerTask != null && activity.timer != null) {
                                    activity.timer.schedule(activity.timerTask, 1000, 1000);
                                }
                            }

                            if (activity.handler == null) {
                                activity.handler = new Handler();
                            }
                            // Any earlier redraw loop is removed before a new one is posted, so
                            // repeated READY states do not stack loops on the handler.
                            if (activity.progressRunnable != null) {
                                activity.handler.removeCallbacks(activity.progressRunnable);
                            }

                            // Redraws the waveform with the current playback progress every 10 ms
                            activity.progressRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // The loop ends itself once playback is paused or the player
                                    // is gone, by not posting again.
                                    if (activity.player != null && activity.player.getPlayWhenReady()) {
                                        activity.waveType = new TypeToken<Map<String, Object>>() {
                                        }.getType();
                                        // card.waveform is a JSON string, re-parsed on every tick
                                        // into a map that needs a "left" list and a "duration"
                                        // entry in seconds.
                                        activity.waveform = new Gson().fromJson(activity.card.waveform, activity.waveType);
                                        activity.waveContainer.removeAllViews();
                                        AudioWaveView audioWaveView = new AudioWaveView(activity);

                                        activity.waveLeft = (List) activity.waveform.get("left");
                                        // Progress is a fraction of the whole: a position of 1500
                                        // ms with duration 3 gives 1500 / 3000 = 0.5.
                                        audioWaveView.addData(activity.waveLeft, activity.player.getCurrentPosition() / (Float.valueOf(activity.waveform.get("duration").toString()) * 1000));
                                        activity.waveContainer.addView(audioWaveView);

                                        activity.handler.postDelayed(this, 10);
                                    }
                                }
                            };

                            activity.handler.post(activity.progressRunnable);
                            break;
                        case Player.STATE_ENDED:
                            activity.stopTimer();
                            activity.timeView.setText(AppUtils.formatTimestamp(Long.valueOf(activity.playPosition)) + "/");

                            // Clearing playWhenReady after the end makes the next click take the
                            // start branch, which re-prepares because the state is ENDED;
                            // otherwise that click would only pause.
                            if (activity.player != null && activity.player.getPlayWhenReady()) {
                                activity.player.setPlayWhenReady(false);
                            }
                            activity.playButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);

                            if (activity.progressRunnable != null && activity.handler != null) {
                                activity.handler.removeCallbacks(activity.progressRunnable);
                            }

                            activity.waveType = new TypeToken<Map<String, Object>>() {
                            }.getType();
                            activity.waveform = new Gson().fromJson(activity.card.waveform, activity.waveType);
                            activity.waveContainer.removeAllViews();
                            AudioWaveView audioWaveView = new AudioWaveView(activity);

                            activity.waveLeft = (List) activity.waveform.get("left");
                            // Redraws the same waveform data with progress 0.
                            audioWaveView.addData(activity.waveLeft, 0);
                            activity.waveContainer.addView(audioWaveView);

                            break;
                    }
                }

                @Override
                public void onSeekProcessed() {

                }
            });
        }

        // If playing, pause. Otherwise, when idle or ended, build a new media source from card.audio
        // and prepare it, then start playback.
        if (activity.player.getPlayWhenReady()) {
            activity.player.setPlayWhenReady(false);
            activity.playButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
        } else {
            activity.playButton.setImageResource(R.drawable.ic_pause_white_24dp);
            activity.timeView.setText(AppUtils.formatTimestamp(Long.valueOf(activity.playPosition)) + "/");
            // Only an idle or ended player gets a new media source; a paused player in READY
            // resumes from its position without re-preparing.
            if (activity.player.getPlaybackState() == Player.STATE_IDLE || activity.player.getPlaybackState() == Player.STATE_ENDED) {
                activity.mediaSource = new ExtractorMediaSource.Factory(activity.dataSourceFactory).createMediaSource(Uri.parse(activity.card.audio));
                activity.player.prepare(activity.mediaSource);
            }
            // The state changes that follow are handled by the listener attached above.
            activity.player.setPlayWhenReady(true);
        }
    }
}
