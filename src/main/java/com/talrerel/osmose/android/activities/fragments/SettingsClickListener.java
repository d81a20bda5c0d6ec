package com.talrerel.osmose.android.activities.fragments;

import android.view.View;

/**
 * Bound to one views object. It forwards that object and the clicked view to onSettingsClick.
 */
final class SettingsClickListener implements View.OnClickListener {

  private final ScreenshotatorFragment.ScreenshotatorViews views;

  private SettingsClickListener(final ScreenshotatorFragment.ScreenshotatorViews views) {
    this.views = views;
  }

  public static View.OnClickListener of(final ScreenshotatorFragment.ScreenshotatorViews views) {
    return new SettingsClickListener(views);
  }

  @Override
  public final void onClick(final View view) {
    ScreenshotatorFragment.ScreenshotatorViews.onSettingsClick(views, view);
  }
}
