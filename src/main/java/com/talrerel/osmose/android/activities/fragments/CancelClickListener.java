package com.talrerel.osmose.android.activities.fragments;

import android.view.View;

/**
 * Stateless singleton that forwards cancel clicks, with the clicked view, to
 * ScreenshotatorViews.onCancel.
 */
final class CancelClickListener implements View.OnClickListener {

  private static final CancelClickListener INSTANCE = new CancelClickListener();

  private CancelClickListener() {
  }

  public static View.OnClickListener get() {
    return INSTANCE;
  }

  @Override
  public final void onClick(final View view) {
    ScreenshotatorFragment.ScreenshotatorViews.onCancel(view);
  }
}
