/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which Maven Central does not serve.
 * AdaptiveTrackSelection: picks the track quality from the measured bandwidth.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public final class AdaptiveTrackSelection {
    public static final class Factory {
        public Factory(final DefaultBandwidthMeter bandwidthMeter) {
        }
    }
}
