package com.talrerel.osmose.android.activities.fragments;

import android.view.View;

/**
 * Stateless singleton that forwards dismiss clicks, with the clicked view, to
 * ScreenshotatorViews.onDismiss.
 */
final class DismissClickListener implements View.OnClickListener {

  private static final DismissClickListener INSTANCE = new DismissClickListener();

  private DismissClickListener() {
  }

  public static View.OnClickListener get() {
    return INSTANCE;
  }

  @Override
  public final void onClick(final View view) {
    ScreenshotatorFragment.ScreenshotatorViews.onDismiss(view);
  }
}
