package com.talrerel.osmose.android.activities.partchooser;

import java.io.File;

/**
 * Holds a File path only; nothing here checks that it exists before
 * MainVisualizationFragment.onFileOpened receives it.
 */
final class ControllerFileRunnable implements Runnable {
    private final MainVisualizationFragment fragment;
    private final File file;

    private ControllerFileRunnable(MainVisualizationFragment fragment, File file) {
        this.fragment = fragment;
        this.file = file;
    }

    public static Runnable create(MainVisualizationFragment fragment, File file) {
        return new ControllerFileRunnable(fragment, file);
    }

    @Override public void run() {
        fragment.onFileOpened(file);
    }
}
