/*
 * Controller contract for hiding content, handling comment selection and exposing its recap
 * screen.
 */
package com.talrerel.osmose.android.mvp.views.controllers;

import com.talrerel.osmose.android.mvp.screens.RecapScreen;

public interface ContentController {
    void onHide();

    void onCommentsSelected();

    /** @return A {@link RecapScreen}. */
    RecapScreen getRecapView();
}
