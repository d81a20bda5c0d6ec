package com.talrerel.osmose.android.activities.presenters;

import android.content.DialogInterface;

/**
 * Click listener bound to one SettingsController; the dialog and clicked button index go unchanged
 * to the controller's listener of the update confirmation dialog.
 */
final class DialogClickListenerTwo implements DialogInterface.OnClickListener {
    private final SettingsController target;

    private DialogClickListenerTwo(SettingsController settingsController) {
        this.target = settingsController;
    }

    public static DialogInterface.OnClickListener create(SettingsController settingsController) {
        return new DialogClickListenerTwo(settingsController);
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.target.updateListener.onClick(dialogInterface, i);
    }
}
