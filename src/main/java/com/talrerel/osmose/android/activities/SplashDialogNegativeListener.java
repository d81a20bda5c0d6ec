/*
 * Dialog button listener that cancels the held splash dialog on a click; the DialogInterface and
 * button index it receives are ignored, so the same object works on whichever button it is
 * attached to.
 */
package com.talrerel.osmose.android.activities;

import android.content.DialogInterface;

final class SplashDialogNegativeListener implements DialogInterface.OnClickListener {
    private final SplashScreenActivity.SplashDialog dialog;

    private SplashDialogNegativeListener(SplashScreenActivity.SplashDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialog.cancel();
    }

    public static DialogInterface.OnClickListener create(SplashScreenActivity.SplashDialog dialog) {
        return new SplashDialogNegativeListener(dialog);
    }
}
