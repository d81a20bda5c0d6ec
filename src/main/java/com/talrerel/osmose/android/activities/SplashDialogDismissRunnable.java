/*
 * Runnable that dismisses the held splash dialog when run, so the dismissal can be passed wherever
 * a Runnable is expected.
 */
package com.talrerel.osmose.android.activities;

final class SplashDialogDismissRunnable implements Runnable {
    private final SplashScreenActivity.SplashDialog dialog;

    private SplashDialogDismissRunnable(SplashScreenActivity.SplashDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.dismiss();
    }

    public static Runnable create(SplashScreenActivity.SplashDialog dialog) {
        return new SplashDialogDismissRunnable(dialog);
    }
}
