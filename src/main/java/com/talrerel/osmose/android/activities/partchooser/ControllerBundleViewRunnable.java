package com.talrerel.osmose.android.activities.partchooser;

import android.os.Bundle;
import android.view.View;

/**
 * Captures a Bundle and a View by reference, so edits made to the bundle before run are seen by
 * MainVisualizationFragment.onViewsReady.
 */
final class ControllerBundleViewRunnable implements Runnable {
    private final MainVisualizationFragment fragment;
    private final Bundle bundle;
    private final View view;

    private ControllerBundleViewRunnable(MainVisualizationFragment fragment, Bundle bundle, View view) {
        this.fragment = fragment;
        this.bundle = bundle;
        this.view = view;
    }

    public static Runnable create(MainVisualizationFragment fragment, Bundle bundle, View view) {
        return new ControllerBundleViewRunnable(fragment, bundle, view);
    }

    @Override public void run() {
        fragment.onViewsReady(bundle, view);
    }
}
