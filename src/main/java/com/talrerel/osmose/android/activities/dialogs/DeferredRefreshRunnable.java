/*
 * Wraps a ProcessingDialogFragment in a Runnable whose run calls its package-private updateView,
 * so any code accepting a Runnable can trigger a redraw.
 */
package com.talrerel.osmose.android.activities.dialogs;

/**
 * <p>A runnnable handy wrapper around current state update for {@link ProcessingDialogFragment}.</p>
 */
public final class DeferredRefreshRunnable implements Runnable {

    private final ProcessingDialogFragment processingDialog;

    private DeferredRefreshRunnable(final ProcessingDialogFragment processingDialog) {
        this.processingDialog = processingDialog;
    }

    public static Runnable create(final ProcessingDialogFragment processingDialog) {
        return new DeferredRefreshRunnable(processingDialog);
    }

    @Override public final void run() {
        // Redraws the containers to match the dialog's current state field; the containers are
        // only assigned once configureBuilder has run.
        processingDialog.updateView();
    }
}
