package com.talrerel.osmose.android.activities.fragments;

import android.support.v7.widget.SwitchCompat;
import android.view.View;

/**
 * Registered as a click listener, not a checked-change listener. It forwards the bound views
 * object, the switch and the clicked view to onReportAllClick.
 */
final class ReportAllClickListener implements View.OnClickListener {

  private final ScreenshotatorFragment.ScreenshotatorViews views;
  private final SwitchCompat        switchView;

  private ReportAllClickListener(
      final ScreenshotatorFragment.ScreenshotatorViews views, final SwitchCompat toggleSwitch
  ) {
    this.views = views;
    this.switchView = toggleSwitch;
  }

  public static View.OnClickListener create(
      final ScreenshotatorFragment.ScreenshotatorViews views, final SwitchCompat toggleSwitch
  ) {
    return new ReportAllClickListener(views, toggleSwitch);
  }

  @Override
  public final void onClick(final View currentView) {
    ScreenshotatorFragment.ScreenshotatorViews.onReportAllClick(views, switchView, currentView);
  }
}
