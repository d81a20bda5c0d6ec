package com.talrerel.osmose.android.activities.fragments;

import android.view.View;

/**
 * Stateless singleton that forwards confirm clicks, with the clicked view, to
 * ScreenshotatorViews.onConfirm.
 */
final class ConfirmClickListener implements View.OnClickListener {

  private static final ConfirmClickListener INSTANCE = new ConfirmClickListener();

  private ConfirmClickListener() {
  }

  public static View.OnClickListener get() {
    return INSTANCE;
  }

  @Override
  public final void onClick(final View view) {
    ScreenshotatorFragment.ScreenshotatorViews.onConfirm(view);
  }
}
