/*
 * Wraps a DataSync in a Runnable whose run calls DataSync.runSimpleAction on it, so the action can
 * be queued and run later.
 */
package com.talrerel.osmose.android.data;

final class SimpleActionRunnable implements Runnable {
    public static Runnable create(final DataSync dataSync) {
        return new SimpleActionRunnable(dataSync);
    }

    private final DataSync sync;

    private SimpleActionRunnable(final DataSync dataSync) {
        this.sync = dataSync;
    }

    @Override
    public final void run() {
        DataSync.runSimpleAction(this.sync);
    }
}
