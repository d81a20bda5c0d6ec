package com.talrerel.osmose.android.activities.fragments;

import android.view.View;

/**
 * Stateless singleton that forwards retry clicks, with the clicked view, to
 * ScreenshotatorViews.onRetry.
 */
final class RetryClickListener implements View.OnClickListener {

  private static final RetryClickListener INSTANCE = new RetryClickListener();

  private RetryClickListener() {
  }

  public static View.OnClickListener get() {
    return INSTANCE;
  }

  @Override
  public final void onClick(final View view) {
    ScreenshotatorFragment.ScreenshotatorViews.onRetry(view);
  }
}
