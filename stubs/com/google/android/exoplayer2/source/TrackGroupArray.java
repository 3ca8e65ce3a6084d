// Stand-in for ExoPlayer 2's TrackGroupArray: only a parameter type of Player.EventListener here.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
