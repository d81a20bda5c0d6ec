package com.talrerel.osmose.android.activities.fragments;

import android.view.View;

/**
 * Bound to one views object. It forwards that object and the clicked view to onReportEcolixClick.
 */
final class ReportEcolixClickListener implements View.OnClickListener {

  private final ScreenshotatorFragment.ScreenshotatorViews views;

  private ReportEcolixClickListener(final ScreenshotatorFragment.ScreenshotatorViews views) {
    this.views = views;
  }

  public static View.OnClickListener create(final ScreenshotatorFragment.ScreenshotatorViews views) {
    return new ReportEcolixClickListener(views);
  }

  @Override
  public final void onClick(final View view) {
    ScreenshotatorFragment.ScreenshotatorViews.onReportEcolixClick(views, view);
  }
}
