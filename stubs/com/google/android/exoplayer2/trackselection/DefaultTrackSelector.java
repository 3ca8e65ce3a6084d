// Stand-in for ExoPlayer 2's DefaultTrackSelector: the audio stand-in plays the one track there is.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
}
