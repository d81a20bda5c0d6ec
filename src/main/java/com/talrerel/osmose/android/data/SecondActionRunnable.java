/*
 * Wraps a DataSync in a Runnable whose run calls DataSync.runSecondAction on it, so the action can
 * be queued and run later.
 */
package com.talrerel.osmose.android.data;

final class SecondActionRunnable implements Runnable {
    public static Runnable create(final DataSync dataSync) {
        return new SecondActionRunnable(dataSync);
    }

    private final DataSync sync;

    private SecondActionRunnable(final DataSync dataSync) {
        this.sync = dataSync;
    }

    @Override
    public final void run() {
        DataSync.runSecondAction(this.sync);
    }
}
