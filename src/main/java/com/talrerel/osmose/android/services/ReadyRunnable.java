/*
 * Runs on the handler thread when the service reports completion and calls the listener's
 * onStopped, reading the listener from the connection at that time.
 */
package com.talrerel.osmose.android.services;

final class ReadyRunnable implements Runnable {
    private final DownloadCallback callback;

    private ReadyRunnable(final DownloadCallback callback) {
        this.callback = callback;
    }

    public static Runnable create(final DownloadCallback callback) {
        return new ReadyRunnable(callback);
    }

    @Override
    public final void run() {
        callback.service.listener.onStopped();
    }
}
