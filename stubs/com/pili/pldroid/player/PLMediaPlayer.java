// Stand-in for PLDroidPlayer's PLMediaPlayer, over android.media.MediaPlayer: start() before prepared plays once prepared.
package com.pili.pldroid.player;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

public class PLMediaPlayer {
    private final MediaPlayer player = new MediaPlayer();
    private boolean prepared;
    private boolean startWhenPrepared;
    private PLOnPreparedListener preparedListener;
    private long prepareStart;

    /**
     * The context is ignored, and playback runs on android.media.MediaPlayer, while PLDroidPlayer
     * plays through its own native decoder.
     */
    public PLMediaPlayer(Context context) {
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (startWhenPrepared) {
                    startWhenPrepared = false;
                    mp.start();
                }
                if (preparedListener != null) {
                    preparedListener.onPrepared((int) (System.currentTimeMillis() - prepareStart));
                }
            }
        });
    }

    public void setOnCompletionListener(final PLOnCompletionListener listener) {
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listener.onCompletion();
            }
        });
    }

    public void setOnPreparedListener(PLOnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setWakeMode(Context context, int mode) {
        player.setWakeMode(context, mode);
    }

    /** May be called again on a used player: it starts over with the new source. */
    public void setDataSource(String path) throws IOException {
        player.reset();
        prepared = false;
        startWhenPrepared = false;
        player.setDataSource(path);
    }

    public void prepareAsync() {
        prepareStart = System.currentTimeMillis();
        player.prepareAsync();
    }

    public void start() {
        if (prepared) {
            player.start();
        } else {
            startWhenPrepared = true;
        }
    }

    public boolean isPlaying() {
        return prepared ? player.isPlaying() : startWhenPrepared;
    }

    public void pause() {
        startWhenPrepared = false;
        if (prepared) {
            player.pause();
        }
    }

    public void stop() {
        startWhenPrepared = false;
        if (prepared) {
            player.stop();
        } else {
            player.reset();
        }
        prepared = false;
    }

    /** Back to idle: the source is dropped and a pending start is forgotten. */
    public void reset() {
        player.reset();
        prepared = false;
        startWhenPrepared = false;
    }

    public void release() {
        player.release();
    }
}
