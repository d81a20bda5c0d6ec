/*
 * Hands a failure from the service callback to the listener's onFailure on the handler thread; the
 * error may be null when the result bundle held none.
 */
package com.talrerel.osmose.android.services;

final class ErrorRunnable implements Runnable {
    private final DownloadCallback callback;
    private final Throwable error;

    private ErrorRunnable(final DownloadCallback callback, final Throwable error) {
        this.callback = callback;
        this.error = error;
    }

    public static Runnable create(final DownloadCallback callback, final Throwable error) {
        return new ErrorRunnable(callback, error);
    }

    @Override
    public final void run() {
        callback.service.listener.onFailure(error);
    }
}
