package com.talrerel.osmose.android.activities.partchooser;

import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.visualization.gdxengine.scene2.PoiPicker;

/**
 * Bundles a configuration and a PoiPicker.PoiInfo for a later call of
 * MainVisualizationFragment.onConfigurationOpened. Both are held by reference, so their state is read when
 * run is called, not when created.
 */
final class ControllerRenderConfigRunnable implements Runnable {
    private final MainVisualizationFragment fragment;
    private final Configuration configuration;
    private final PoiPicker.PoiInfo poi;

    private ControllerRenderConfigRunnable(
            MainVisualizationFragment fragment,
            Configuration configuration,
            PoiPicker.PoiInfo poi) {
        this.fragment = fragment;
        this.configuration = configuration;
        this.poi = poi;
    }

    public static Runnable create(
            MainVisualizationFragment fragment,
            Configuration configuration,
            PoiPicker.PoiInfo poi) {
        return new ControllerRenderConfigRunnable(fragment, configuration, poi);
    }

    @Override public void run() {
        fragment.onConfigurationOpened(configuration, poi);
    }
}
