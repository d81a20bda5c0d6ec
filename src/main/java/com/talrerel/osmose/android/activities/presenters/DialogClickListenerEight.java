package com.talrerel.osmose.android.activities.presenters;

import android.content.DialogInterface;

/**
 * Click listener bound to one DialogController; the dialog and clicked button index go unchanged
 * to DialogController.access$2000.
 */
final class DialogClickListenerEight implements DialogInterface.OnClickListener {
    private final DialogController target;

    private DialogClickListenerEight(DialogController dialogController) {
        this.target = dialogController;
    }

    public static DialogInterface.OnClickListener create(DialogController dialogController) {
        return new DialogClickListenerEight(dialogController);
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        DialogController.access$2000(this.target, dialogInterface, i);
    }
}
