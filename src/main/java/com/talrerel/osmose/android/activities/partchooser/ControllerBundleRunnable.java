package com.talrerel.osmose.android.activities.partchooser;

import android.os.Bundle;

/**
 * Holds a Bundle reference for MainVisualizationFragment.savePopupState; edits made to the bundle
 * before run executes are visible there.
 */
final class ControllerBundleRunnable implements Runnable {
    private final MainVisualizationFragment fragment;
    private final Bundle bundle;

    private ControllerBundleRunnable(MainVisualizationFragment fragment, Bundle bundle) {
        this.fragment = fragment;
        this.bundle = bundle;
    }

    public static Runnable create(MainVisualizationFragment fragment, Bundle bundle) {
        return new ControllerBundleRunnable(fragment, bundle);
    }

    @Override public void run() {
        fragment.savePopupState(bundle);
    }
}
