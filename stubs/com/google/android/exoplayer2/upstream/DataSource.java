// Stand-in for ExoPlayer 2's DataSource: here only its Factory type, which tells where media is read from.
package com.google.android.exoplayer2.upstream;

public interface DataSource {
    interface Factory {
    }
}
