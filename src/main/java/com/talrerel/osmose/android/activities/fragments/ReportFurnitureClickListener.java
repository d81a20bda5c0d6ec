package com.talrerel.osmose.android.activities.fragments;

import android.support.v7.widget.SwitchCompat;
import android.view.View;

/**
 * One instance per switch. It forwards the views object, the switch it was built for and the
 * clicked view to onReportFurnitureClick.
 */
final class ReportFurnitureClickListener implements View.OnClickListener {

  private final ScreenshotatorFragment.ScreenshotatorViews views;
  private final SwitchCompat        switchView;

  private ReportFurnitureClickListener(
      final ScreenshotatorFragment.ScreenshotatorViews views, final SwitchCompat switchView
  ) {
    this.views = views;
    this.switchView = switchView;
  }

  public static View.OnClickListener create(
      final ScreenshotatorFragment.ScreenshotatorViews views, final SwitchCompat toggleSwitch
  ) {
    return new ReportFurnitureClickListener(views, toggleSwitch);
  }

  @Override
  public final void onClick(final View view) {
    ScreenshotatorFragment.ScreenshotatorViews.onReportFurnitureClick(views, switchView, view);
  }
}
