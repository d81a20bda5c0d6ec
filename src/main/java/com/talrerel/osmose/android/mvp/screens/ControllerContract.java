package com.talrerel.osmose.android.mvp.screens;

import android.content.Intent;

/**
 * The visualization screen's controller, as its activity drives it: new intents and exit.
 */
public interface ControllerContract extends ActivityScreen {
    void onNewIntent(Intent intent);

    void exit();
}
