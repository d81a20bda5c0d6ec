/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which Maven Central does not serve.
 * ExtractorMediaSource: a media file or stream at a Uri.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

public final class ExtractorMediaSource {
    private final Uri uri;

    public ExtractorMediaSource(final Uri uri, final DefaultDataSourceFactory dataSourceFactory,
            final DefaultExtractorsFactory extractorsFactory) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
