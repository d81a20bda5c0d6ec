package com.talrerel.osmose.android.activities.partchooser;

import com.talrerel.osmose.core.model.objects.runtime.Configuration;

/**
 * The configuration is held by reference, not copied; MainVisualizationFragment.onCatalogReplaceOpened sees
 * its state when run is called, not when created.
 */
final class ControllerConfigurationRunnable implements Runnable {
    private final MainVisualizationFragment fragment;
    private final Configuration configuration;

    private ControllerConfigurationRunnable(
            MainVisualizationFragment fragment,
            Configuration configuration) {
        this.fragment = fragment;
        this.configuration = configuration;
    }

    public static Runnable create(MainVisualizationFragment fragment, Configuration configuration) {
        return new ControllerConfigurationRunnable(fragment, configuration);
    }

    @Override public void run() {
        fragment.onCatalogReplaceOpened(configuration);
    }
}
