/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which Maven Central does not serve.
 * DefaultRenderersFactory: the renderers of a player, created for a context.
 */
package com.google.android.exoplayer2;

import android.content.Context;

public final class DefaultRenderersFactory {
    final Context context;

    public DefaultRenderersFactory(final Context context) {
        this.context = context;
    }
}
