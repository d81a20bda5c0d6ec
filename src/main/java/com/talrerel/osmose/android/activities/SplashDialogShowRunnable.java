/*
 * Runnable that makes the held splash dialog show its content when run, so that step can be handed
 * to any code that accepts a Runnable.
 */
package com.talrerel.osmose.android.activities;

final class SplashDialogShowRunnable implements Runnable {
    private final SplashScreenActivity.SplashDialog dialog;

    private SplashDialogShowRunnable(SplashScreenActivity.SplashDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.showContent();
    }

    public static Runnable create(SplashScreenActivity.SplashDialog dialog) {
        return new SplashDialogShowRunnable(dialog);
    }
}
