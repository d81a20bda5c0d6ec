package com.talrerel.osmose.android.activities.partchooser;

import android.app.Activity;

/**
 * Binds a dialog and an activity when created and hands both to ArLoadingHelpDialog.showArHelp
 * each time run is called.
 */
public final class DialogActivityRunnable implements Runnable {
    private final ArLoadingHelpDialog dialog;
    private final Activity activity;

    private DialogActivityRunnable(ArLoadingHelpDialog dialog, Activity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    public static Runnable create(ArLoadingHelpDialog dialog, Activity activity) {
        return new DialogActivityRunnable(dialog, activity);
    }

    @Override public void run() {
        ArLoadingHelpDialog.showArHelp(dialog, activity);
    }
}
