package com.talrerel.osmose.android.mvp.screens;

/**
 * Owns a recap screen and controls whether it is shown.
 */
public interface RecapHost {
    void showRecap();

    /** Controls the recap view visibility. */
    void setRecapVisible(boolean flag);

    void onCommentsSelected();

    RecapScreen getRecapScreen();
}
