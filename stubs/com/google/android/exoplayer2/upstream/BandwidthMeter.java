// Stand-in for ExoPlayer 2.9 (exoplayer-core): estimates the network bandwidth.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
