/*
 * Wraps a single video URL or file path so it can be stored in a Bundle.
 */
package com.talrerel.osmose.android.util.video;

import java.io.Serializable;

/**
 * The simplest VideoSource possible.
 */

public final class VideoSource implements Serializable {
    final String url;

    public VideoSource(final String url) {
        this.url = url;
    }
}
