/*
 * Carries a download listener to the handler thread and calls its onComplete when run; the
 * listener is fixed when the runnable is created.
 */
package com.talrerel.osmose.android.services;

final class CompletionRunnable implements Runnable {
    private final DownloadServiceConnection.DownloadListener listener;

    private CompletionRunnable(final DownloadServiceConnection.DownloadListener listener) {
        this.listener = listener;
    }

    public static Runnable create(final DownloadServiceConnection.DownloadListener listener) {
        return new CompletionRunnable(listener);
    }

    @Override
    public final void run() {
        listener.onComplete();
    }
}
