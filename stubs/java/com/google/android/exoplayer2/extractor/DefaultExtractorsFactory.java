/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which Maven Central does not serve.
 * DefaultExtractorsFactory: the container formats an ExtractorMediaSource reads.
 */
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}
