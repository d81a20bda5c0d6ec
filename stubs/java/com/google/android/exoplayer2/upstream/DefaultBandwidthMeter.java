/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which Maven Central does not serve.
 * DefaultBandwidthMeter: measures the download bandwidth, reporting on a handler.
 */
package com.google.android.exoplayer2.upstream;

import android.os.Handler;

public final class DefaultBandwidthMeter {
    public DefaultBandwidthMeter(final Handler eventHandler) {
    }
}
