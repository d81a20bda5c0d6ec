package com.talrerel.osmose.android.activities.presenters;

import android.content.DialogInterface;

import com.talrerel.osmose.android.activities.presenters.SenderController.SendMode;

/**
 * Bound to one SenderController and one SendMode fixed at creation, so each option needs its own
 * instance; clicks reach SenderController.onStepDialogClick with both.
 */
final class DialogOptionClickListener implements DialogInterface.OnClickListener {
    private final SendMode option;
    private final SenderController target;

    private DialogOptionClickListener(SenderController senderController, SendMode sendMode) {
        this.target = senderController;
        this.option = sendMode;
    }

    public static DialogInterface.OnClickListener create(SenderController senderController, SendMode sendMode) {
        return new DialogOptionClickListener(senderController, sendMode);
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        SenderController.onStepDialogClick(this.target, this.option, dialogInterface, i);
    }
}
