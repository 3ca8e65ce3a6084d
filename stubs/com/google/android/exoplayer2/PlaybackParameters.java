// Stand-in for ExoPlayer 2's PlaybackParameters: only a parameter type of Player.EventListener here.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
