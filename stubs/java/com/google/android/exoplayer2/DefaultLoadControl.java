/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which Maven Central does not serve.
 * DefaultLoadControl: the buffering durations, in milliseconds.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.upstream.DefaultAllocator;

public final class DefaultLoadControl {
    public DefaultLoadControl(final DefaultAllocator allocator, final int minBufferMs, final int maxBufferMs,
            final int bufferForPlaybackMs, final int bufferForPlaybackAfterRebufferMs) {
    }
}
