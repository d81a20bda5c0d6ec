package com.talrerel.osmose.android.activities.presenters;

import android.content.DialogInterface;

/**
 * Click listener bound to one DialogController; the dialog and clicked button index go unchanged
 * to DialogController.access$1900.
 */
final class DialogClickListenerSeven implements DialogInterface.OnClickListener {
    private final DialogController target;

    private DialogClickListenerSeven(DialogController dialogController) {
        this.target = dialogController;
    }

    public static DialogInterface.OnClickListener create(DialogController dialogController) {
        return new DialogClickListenerSeven(dialogController);
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        DialogController.access$1900(this.target, dialogInterface, i);
    }
}
