/*
 * Adapts a RecapController to Android's dialog click interface: create wraps one controller, and
 * each click on a dialog is handed to its onDialogClick.
 */
package com.talrerel.osmose.android.activities.presenters;

import android.content.DialogInterface;

/** Click listener that forwards dialog clicks to the controller. */
final class DialogClickListener implements DialogInterface.OnClickListener {

    private final RecapController activity;

    private DialogClickListener(final RecapController recapController) {
        activity = recapController;
    }

    public static DialogInterface.OnClickListener create(final RecapController recapController) {
        return new DialogClickListener(recapController);
    }

    /**
     * The dialog and the which value from Android are passed on unchanged, so the controller
     * decides what each button means.
     */
    @Override public final void onClick(DialogInterface dialogInterface, int which) {
        activity.onDialogClick(dialogInterface, which);
    }
}
