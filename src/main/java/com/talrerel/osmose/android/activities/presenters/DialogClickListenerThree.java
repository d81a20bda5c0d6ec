package com.talrerel.osmose.android.activities.presenters;

import android.content.DialogInterface;

/**
 * Click listener bound to one SettingsController; the dialog and clicked button index go unchanged
 * to the controller's listener of the download-all confirmation dialog.
 */
final class DialogClickListenerThree implements DialogInterface.OnClickListener {
    private final SettingsController target;

    private DialogClickListenerThree(SettingsController settingsController) {
        this.target = settingsController;
    }

    public static DialogInterface.OnClickListener create(SettingsController settingsController) {
        return new DialogClickListenerThree(settingsController);
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.target.downloadAllListener.onClick(dialogInterface, i);
    }
}
