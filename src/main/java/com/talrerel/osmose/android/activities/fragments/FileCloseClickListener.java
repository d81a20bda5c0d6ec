package com.talrerel.osmose.android.activities.fragments;

import android.view.View;

/**
 * Stateless singleton that forwards close clicks, with the clicked view, to
 * ScreenshotatorViews.onClose.
 */
final class FileCloseClickListener implements View.OnClickListener {

  private static final FileCloseClickListener INSTANCE = new FileCloseClickListener();

  private FileCloseClickListener() {
  }

  public static View.OnClickListener get() {
    return INSTANCE;
  }

  @Override
  public final void onClick(final View view) {
    ScreenshotatorFragment.ScreenshotatorViews.onClose(view);
  }
}
