package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Listener tied to one fragment; each click passes that fragment and the clicked view to
 * MainVisualizationFragment.onScreenshotClosed.
 */
final class ScreenshotCloseClickListener implements View.OnClickListener {
    private final MainVisualizationFragment fragment;

    private ScreenshotCloseClickListener(MainVisualizationFragment fragment) {
        this.fragment = fragment;
    }

    public static View.OnClickListener create(MainVisualizationFragment fragment) {
        return new ScreenshotCloseClickListener(fragment);
    }

    @Override public void onClick(View view) {
        fragment.onScreenshotClosed(view);
    }
}
