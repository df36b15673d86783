// Stand-in for ExoPlayer 2.9 (exoplayer-core): a source of media bytes and its factory type.
package com.google.android.exoplayer2.upstream;

public interface DataSource {

    interface Factory {
    }
}
