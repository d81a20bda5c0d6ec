/*
 * Defers showing a crouton. create captures a host and a CroutonBuilder configuration, and each
 * run passes that configuration to the host's displayCrouton, on whatever thread the runnable is
 * posted to or run on.
 */
package com.talrerel.osmose.android.activities;

import com.talrerel.osmose.android.util.CroutonBuilder;

/**
 * A callback runnable executor.
 */
final class CallbackRunnable implements Runnable {
    private final CatalogActivityHost owner;
    private final CroutonBuilder.CroutonConfig callback;

    private CallbackRunnable(CatalogActivityHost owner, CroutonBuilder.CroutonConfig callback) {
        this.owner = owner;
        this.callback = callback;
    }

    public static Runnable create(CatalogActivityHost owner, CroutonBuilder.CroutonConfig callback) {
        return new CallbackRunnable(owner, callback);
    }

    @Override public final void run() {
        owner.displayCrouton(callback);
    }
}
