package com.talrerel.osmose.android.activities.presenters;

import android.content.DialogInterface;

/**
 * Click listener bound to one SettingsController; the dialog and clicked button index go unchanged
 * to the controller's listener of the store mode unlock password dialog.
 */
final class DialogClickListenerFour implements DialogInterface.OnClickListener {
    private final SettingsController target;

    private DialogClickListenerFour(SettingsController settingsController) {
        this.target = settingsController;
    }

    public static DialogInterface.OnClickListener create(SettingsController settingsController) {
        return new DialogClickListenerFour(settingsController);
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.target.passwordUnlockListener.onClick(dialogInterface, i);
    }
}
