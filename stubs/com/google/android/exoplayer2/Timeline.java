// Stand-in for ExoPlayer 2's Timeline: only a parameter type of Player.EventListener here.
package com.google.android.exoplayer2;

public abstract class Timeline {
}
