// Stand-in for ExoPlayer 2.9 (exoplayer-core): track selections and their factory type.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {

    interface Factory {
    }
}
