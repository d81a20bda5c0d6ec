package com.talrerel.osmose.android.activities.fragments;

import android.view.View;

/**
 * Stateless singleton that forwards reset clicks, with the clicked view, to
 * ScreenshotatorViews.onReset.
 */
final class ResetClickListener implements View.OnClickListener {
  private static final ResetClickListener INSTANCE = new ResetClickListener();

  private ResetClickListener() {
  }

  public static View.OnClickListener get() {
    return INSTANCE;
  }

  @Override
  public final void onClick(final View view) {
    ScreenshotatorFragment.ScreenshotatorViews.onReset(view);
  }
}
