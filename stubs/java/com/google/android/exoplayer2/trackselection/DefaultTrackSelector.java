/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which Maven Central does not serve.
 * DefaultTrackSelector: selects the tracks a player renders.
 */
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector {
    public DefaultTrackSelector(final AdaptiveTrackSelection.Factory trackSelectionFactory) {
    }
}
