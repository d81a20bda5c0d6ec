/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which Maven Central does not serve.
 * DefaultDataSourceFactory: reads local files and network URLs for a media source.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory {
    public DefaultDataSourceFactory(final Context context, final String userAgent, final DefaultBandwidthMeter listener) {
    }
}
