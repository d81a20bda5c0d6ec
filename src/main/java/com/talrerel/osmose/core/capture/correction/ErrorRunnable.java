package com.talrerel.osmose.core.capture.correction;

/**
 * Binds a controller so its capture saving can run as a plain Runnable.
 */
final class ErrorRunnable implements Runnable {
    private final WhitePageController manager;

    public static Runnable create(final WhitePageController manager) {
        return new ErrorRunnable(manager);
    }

    private ErrorRunnable(final WhitePageController manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        this.manager.saveCapture();
    }
}
