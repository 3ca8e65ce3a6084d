// Stand-in for ExoPlayer 2's SimpleExoPlayer, over android.media.MediaPlayer: prepare, play-when-ready, seek, stop, state events.
package com.google.android.exoplayer2;

import android.media.MediaPlayer;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {
    /** What getDuration returns while the duration is unknown (ExoPlayer's C.TIME_UNSET). */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Listeners only ever get onPlayerStateChanged, onPlayerError and onSeekProcessed here;
     * ExoPlayer also sends timeline, track, loading and discontinuity events.
     */
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean prepared;
    private long pendingSeekMs = -1;
    private float speed = 1f;
    private boolean speedChanged;

    SimpleExoPlayer() {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (pendingSeekMs >= 0) {
                    mp.seekTo((int) pendingSeekMs);
                    pendingSeekMs = -1;
                }
                if (playWhenReady) {
                    mp.start();
                    applySpeed();
                }
                setState(STATE_READY);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                setState(STATE_ENDED);
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                for (Player.EventListener listener : listeners) {
                    listener.onSeekProcessed();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail(new IOException("MediaPlayer error " + what + "/" + extra));
                return true;
            }
        });
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    /** Loads the source from its start; playback begins once ready if play-when-ready is set. */
    public void prepare(MediaSource mediaSource) {
        // This cast sits outside the try, so a MediaSource other than ExtractorMediaSource throws
        // ClassCastException to the caller; ExoPlayer prepares any MediaSource.
        ExtractorMediaSource source = (ExtractorMediaSource) mediaSource;
        mediaPlayer.reset();
        prepared = false;
        pendingSeekMs = -1;
        try {
            DefaultDataSourceFactory factory = (DefaultDataSourceFactory) source.dataSourceFactory;
            mediaPlayer.setDataSource(factory.context, source.uri,
                    Collections.singletonMap("User-Agent", factory.userAgent));
            setState(STATE_BUFFERING);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e instanceof IOException ? (IOException) e : new IOException(e));
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        if (prepared && state == STATE_READY) {
            if (playWhenReady) {
                mediaPlayer.start();
                applySpeed();
            } else {
                mediaPlayer.pause();
            }
        }
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    /** One of Player.STATE_IDLE, STATE_BUFFERING, STATE_READY, STATE_ENDED. */
    public int getPlaybackState() {
        return state;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public long getCurrentPosition() {
        if (prepared) {
            return mediaPlayer.getCurrentPosition();
        }
        return pendingSeekMs >= 0 ? pendingSeekMs : 0;
    }

    public long getDuration() {
        if (!prepared) {
            return TIME_UNSET;
        }
        int duration = mediaPlayer.getDuration();
        return duration < 0 ? TIME_UNSET : duration;
    }

    public void seekTo(long positionMs) {
        if (prepared) {
            mediaPlayer.seekTo((int) positionMs);
            // As in ExoPlayer, a seek leaves the ended state: the player is ready to play on from there.
            if (state == STATE_ENDED) {
                setState(STATE_READY);
            }
        } else {
            pendingSeekMs = positionMs;
        }
    }

    public void stop() {
        stop(false);
    }

    /** Stops and drops the source; the player is idle until prepared again. */
    public void stop(boolean reset) {
        // The reset argument is ignored and the source is always dropped; in ExoPlayer, only
        // stop(true) also resets the media source and position.
        mediaPlayer.reset();
        prepared = false;
        pendingSeekMs = -1;
        setState(STATE_IDLE);
    }

    /** The speed applies while playing (MediaPlayer would start a paused player to apply it). */
    public void setPlaybackParameters(PlaybackParameters parameters) {
        // Listeners get no onPlaybackParametersChanged call here, unlike ExoPlayer.
        speed = parameters == null ? 1f : parameters.speed;
        if (prepared && playWhenReady && state == STATE_READY) {
            applySpeed();
        }
    }

    private void applySpeed() {
        // Below API 23 the speed is silently ignored, since MediaPlayer has no setPlaybackParams
        // there; ExoPlayer changes speed on every API level.
        if (android.os.Build.VERSION.SDK_INT >= 23 && (speed != 1f || speedChanged)) {
            speedChanged = speed != 1f;
            mediaPlayer.setPlaybackParams(new android.media.PlaybackParams().setSpeed(speed));
        }
    }

    /** Frees the player; it cannot be used afterwards. */
    public void release() {
        listeners.clear();
        prepared = false;
        mediaPlayer.release();
    }

    private void fail(IOException cause) {
        mediaPlayer.reset();
        prepared = false;
        ExoPlaybackException error = ExoPlaybackException.createForSource(cause);
        for (Player.EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
        setState(STATE_IDLE);
    }

    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, newState);
        }
    }
}
