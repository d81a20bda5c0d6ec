/*
 * Forwards a page progress update from the service callback to the listener's onFileFailed on the
 * handler thread, with the page name and progress as given. The listener is read from the
 * connection at run time.
 */
package com.talrerel.osmose.android.services;

final class ProgressRunnable implements Runnable {
    private final DownloadCallback callback;
    private final String fileName;
    private final int progress;

    private ProgressRunnable(final DownloadCallback callback, final String fileName, final int progress) {
        this.callback = callback;
        this.fileName = fileName;
        this.progress = progress;
    }

    public static Runnable create(final DownloadCallback callback, final String fileName, final int progress) {
        return new ProgressRunnable(callback, fileName, progress);
    }

    @Override
    public final void run() {
        callback.service.listener.onFileFailed(fileName, progress);
    }
}
