package com.talrerel.osmose.android.activities.presenters;

import android.content.DialogInterface;

import com.talrerel.osmose.android.activities.presenters.SenderController.SendMode;

/**
 * Bound to one SenderController and one SendMode fixed at creation, so each option needs its own
 * instance; cancels reach SenderController.onStepDialogCancelled with both.
 */
final class DialogOptionCancelListener implements DialogInterface.OnCancelListener {
    private final SendMode option;
    private final SenderController target;

    private DialogOptionCancelListener(SenderController senderController, SendMode sendMode) {
        this.target = senderController;
        this.option = sendMode;
    }

    public static DialogInterface.OnCancelListener create(SenderController senderController, SendMode sendMode) {
        return new DialogOptionCancelListener(senderController, sendMode);
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        SenderController.onStepDialogCancelled(this.target, this.option, dialogInterface);
    }
}
