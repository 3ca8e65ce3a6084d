// Stand-in for ExoPlayer 2's PlaybackParameters: the playback speed and pitch (a parameter type of Player.EventListener too).
package com.google.android.exoplayer2;

public final class PlaybackParameters {
    public final float speed;

    /** The pitch is not changed here. */
    public PlaybackParameters(float speed, float pitch) {
        this.speed = speed;
    }
}
