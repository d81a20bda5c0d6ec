package com.talrerel.osmose.android.activities.presenters;

import android.content.DialogInterface;

/**
 * Click listener bound to one cart presenter (ThemeLoader); the dialog and clicked button index go
 * unchanged to the empty-cart dialog, as CartDialogClickListener.
 */
final class DialogClickListenerSix implements DialogInterface.OnClickListener {
    private final ThemeLoader target;

    private DialogClickListenerSix(ThemeLoader dialogController) {
        this.target = dialogController;
    }

    public static DialogInterface.OnClickListener create(ThemeLoader dialogController) {
        return new DialogClickListenerSix(dialogController);
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        CartDialogClickListener.create(this.target).onClick(dialogInterface, i);
    }
}
