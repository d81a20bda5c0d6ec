package com.talrerel.osmose.android.activities.presenters;

import android.content.DialogInterface;

/**
 * Click listener bound to one SenderController; the dialog and clicked button index go unchanged
 * to SenderController.onConnectorInfoClick.
 */
final class DialogPositiveClickListener implements DialogInterface.OnClickListener {
    private final SenderController target;

    private DialogPositiveClickListener(SenderController senderController) {
        this.target = senderController;
    }

    public static DialogInterface.OnClickListener create(SenderController senderController) {
        return new DialogPositiveClickListener(senderController);
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        SenderController.onConnectorInfoClick(this.target, dialogInterface, i);
    }
}
