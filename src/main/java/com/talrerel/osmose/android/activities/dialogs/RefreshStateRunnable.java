package com.talrerel.osmose.android.activities.dialogs;

/**
 * <p>A runnnable handy wrapper around current state update for {@link ProcessingDialogFragment}.</p>
 */
public final class RefreshStateRunnable implements Runnable {

    private final ProcessingDialogFragment processingDialog;

    /**
     * Default constructor.
     *
     * @param processingDialog The dialog to refresh.
     */
    private RefreshStateRunnable(final ProcessingDialogFragment processingDialog) {
        this.processingDialog = processingDialog;
    }

    /**
     * This wraps updateView() so a state change can be posted as a Runnable. updateView() touches
     * views, so the runnable must run on the UI thread.
     */
    public static Runnable create(final ProcessingDialogFragment processingDialog) {
        return new RefreshStateRunnable(processingDialog);
    }

    /**
     * Refresh processing dialog state.
     */
    @Override public final void run() {
        processingDialog.updateView();
    }
}
