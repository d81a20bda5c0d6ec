package com.talrerel.osmose.android.activities.presenters;

import android.content.DialogInterface;

/**
 * Click listener bound to one SettingsController; the dialog and clicked button index go unchanged
 * to the controller's listener of the logout confirmation dialog.
 */
final class DialogButtonClickListener implements DialogInterface.OnClickListener {
    private final SettingsController target;

    private DialogButtonClickListener(SettingsController settingsController) {
        this.target = settingsController;
    }

    public static DialogInterface.OnClickListener create(SettingsController settingsController) {
        return new DialogButtonClickListener(settingsController);
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.target.logoutListener.onClick(dialogInterface, i);
    }
}
