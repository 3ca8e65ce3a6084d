// Stand-in for ExoPlayer 2's ExoPlayer: a Player (its STATE_* constants are read through this name too).
package com.google.android.exoplayer2;

public interface ExoPlayer extends Player {
}
