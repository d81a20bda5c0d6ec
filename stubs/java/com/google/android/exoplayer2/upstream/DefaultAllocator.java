/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which Maven Central does not serve.
 * DefaultAllocator: the buffer memory of a load control.
 */
package com.google.android.exoplayer2.upstream;

public final class DefaultAllocator {
}
