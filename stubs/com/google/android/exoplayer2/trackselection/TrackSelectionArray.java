// Stand-in for ExoPlayer 2.9 (exoplayer-core): a type named in Player.EventListener.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
