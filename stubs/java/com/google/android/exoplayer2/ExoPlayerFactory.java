/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which Maven Central does not serve.
 * ExoPlayerFactory: creates a SimpleExoPlayer.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(final DefaultRenderersFactory renderersFactory,
            final DefaultTrackSelector trackSelector, final DefaultLoadControl loadControl) {
        return new SimpleExoPlayer(renderersFactory.context);
    }
}
