package com.talrerel.osmose.android.presentation.screens;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;

/**
 * The screen that follows links found by the barcode scanner.
 */
public interface LinkScreen extends ActivityScreen {
    /** Makes the screen active. */
    void onInit();

    /** Opens a scanned link, once per resume. */
    void onLinkOpened(String link);

    /** Whether a link is awaited, and the last link followed. */
    final class LinkState {
        public boolean waiting;
        public Optional<String> link = Optional.absent();
    }
}
