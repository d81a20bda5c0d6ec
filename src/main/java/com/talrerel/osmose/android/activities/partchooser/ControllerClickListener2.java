package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Listener tied to one fragment; each click passes that fragment and the clicked view to
 * MainVisualizationFragment.onScreenshotClosed.
 */
final class ControllerClickListener2 implements View.OnClickListener {
    private final MainVisualizationFragment fragment;

    private ControllerClickListener2(MainVisualizationFragment fragment) {
        this.fragment = fragment;
    }

    public static View.OnClickListener create(MainVisualizationFragment fragment) {
        return new ControllerClickListener2(fragment);
    }

    @Override public void onClick(View view) {
        fragment.onScreenshotClosed(view);
    }
}
