package com.talrerel.osmose.android.activities.partchooser;

import com.talrerel.osmose.core.model.objects.server.PointOfInformation;

/**
 * Delivers one PointOfInformation to MainVisualizationFragment.onPoiOpened along with the
 * fragment; the object is shared with the creator, not copied.
 */
final class ControllerInformationRunnable implements Runnable {
    private final MainVisualizationFragment fragment;
    private final PointOfInformation information;

    private ControllerInformationRunnable(
            MainVisualizationFragment fragment,
            PointOfInformation information) {
        this.fragment = fragment;
        this.information = information;
    }

    public static Runnable create(MainVisualizationFragment fragment, PointOfInformation information) {
        return new ControllerInformationRunnable(fragment, information);
    }

    @Override public void run() {
        fragment.onPoiOpened(information);
    }
}
