package com.talrerel.osmose.android.activities.partchooser;

import java.util.List;

/**
 * Raw List held by reference; element types are unchecked, and later edits to the list show up in
 * VisualizationFragment2.applyDrawingActions.
 */
final class ControllerListRunnable implements Runnable {
    private final VisualizationFragment2 fragment;
    private final List list;

    private ControllerListRunnable(VisualizationFragment2 fragment, List list) {
        this.fragment = fragment;
        this.list = list;
    }

    public static Runnable create(VisualizationFragment2 fragment, List list) {
        return new ControllerListRunnable(fragment, list);
    }

    @Override public void run() {
        VisualizationFragment2.applyDrawingActions(fragment, list);
    }
}
