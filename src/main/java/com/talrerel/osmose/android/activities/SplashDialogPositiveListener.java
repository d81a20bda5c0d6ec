/*
 * Dialog button listener that calls confirm on the held splash dialog, ignoring which dialog and
 * button fired the click; create is the only way to build one, because the constructor is private.
 */
package com.talrerel.osmose.android.activities;

import android.content.DialogInterface;

final class SplashDialogPositiveListener implements DialogInterface.OnClickListener {
    private final SplashScreenActivity.SplashDialog dialog;

    private SplashDialogPositiveListener(SplashScreenActivity.SplashDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialog.confirm();
    }

    public static DialogInterface.OnClickListener create(SplashScreenActivity.SplashDialog dialog) {
        return new SplashDialogPositiveListener(dialog);
    }
}
