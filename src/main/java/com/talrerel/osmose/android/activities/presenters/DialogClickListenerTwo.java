package com.talrerel.osmose.android.activities.presenters;

import android.content.DialogInterface;

/**
 * Click listener bound to one SettingsController; the dialog and clicked button index go unchanged
 * to SettingsController.access$2000.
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
        SettingsController.access$2000(this.target, dialogInterface, i);
    }
}
