package com.talrerel.osmose.android.activities.presenters;

import android.content.DialogInterface;

/**
 * Click listener bound to one cart presenter (ThemeLoader); the dialog and clicked button index go
 * unchanged to the delete-one dialog, as DeleteOneClickListener.
 */
final class DialogClickListenerSeven implements DialogInterface.OnClickListener {
    private final ThemeLoader target;

    private DialogClickListenerSeven(ThemeLoader dialogController) {
        this.target = dialogController;
    }

    public static DialogInterface.OnClickListener create(ThemeLoader dialogController) {
        return new DialogClickListenerSeven(dialogController);
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        DeleteOneClickListener.create(this.target).onClick(dialogInterface, i);
    }
}
