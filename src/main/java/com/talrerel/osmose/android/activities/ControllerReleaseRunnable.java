/*
 * Wraps an activity listener so that its release call can be scheduled as a Runnable. create
 * stores the listener, and each run calls release on it, with nothing preventing repeated runs.
 */
package com.talrerel.osmose.android.activities;

/**
 * Controller release executor.
 */
final class ControllerReleaseRunnable implements Runnable {
    private final CatalogActivityHost.ActivityListener owner;

    private ControllerReleaseRunnable(CatalogActivityHost.ActivityListener owner) {
        this.owner = owner;
    }

    public static Runnable create(CatalogActivityHost.ActivityListener owner) {
        return new ControllerReleaseRunnable(owner);
    }

    @Override public final void run() {
        owner.release();
    }
}
