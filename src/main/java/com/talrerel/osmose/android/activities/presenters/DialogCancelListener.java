package com.talrerel.osmose.android.activities.presenters;

import android.content.DialogInterface;

/**
 * Cancel listener bound to one SenderController; on cancel it passes that controller and the
 * dialog to SenderController.onEmptyDialogCancelled.
 */
final class DialogCancelListener implements DialogInterface.OnCancelListener {
    private final SenderController target;

    private DialogCancelListener(SenderController senderController) {
        this.target = senderController;
    }

    public static DialogInterface.OnCancelListener create(SenderController senderController) {
        return new DialogCancelListener(senderController);
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        SenderController.onEmptyDialogCancelled(this.target, dialogInterface);
    }
}
