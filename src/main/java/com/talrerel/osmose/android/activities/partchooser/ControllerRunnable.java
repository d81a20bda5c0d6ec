package com.talrerel.osmose.android.activities.partchooser;

/**
 * Captures one dialog and passes it to ArLoadingHelpDialog.onArReady each time run is called.
 */
public final class ControllerRunnable implements Runnable {
    private final ArLoadingHelpDialog dialog;

    private ControllerRunnable(ArLoadingHelpDialog dialog) {
        this.dialog = dialog;
    }

    public static Runnable create(ArLoadingHelpDialog dialog) {
        return new ControllerRunnable(dialog);
    }

    @Override public void run() {
        ArLoadingHelpDialog.onArReady(dialog);
    }
}
