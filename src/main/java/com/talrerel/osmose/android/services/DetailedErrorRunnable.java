/*
 * Delivers a page report from the service callback to the listener's onFileFailedDetailed on the
 * handler thread, passing the page name, message and progress unchanged.
 */
package com.talrerel.osmose.android.services;

final class DetailedErrorRunnable implements Runnable {
    private final DownloadCallback callback;
    private final String fileName;
    private final String message;
    private final int progress;

    private DetailedErrorRunnable(final DownloadCallback callback, final String fileName, final String message, final int progress) {
        this.callback = callback;
        this.fileName = fileName;
        this.message = message;
        this.progress = progress;
    }

    public static Runnable create(final DownloadCallback callback, final String fileName, final String message, final int progress) {
        return new DetailedErrorRunnable(callback, fileName, message, progress);
    }

    @Override
    public final void run() {
        // The listener is looked up through the callback's connection when this runs, not when it
        // was posted, so it reaches whichever listener is set at that moment.
        callback.service.listener.onFileFailedDetailed(fileName, message, progress);
    }
}
