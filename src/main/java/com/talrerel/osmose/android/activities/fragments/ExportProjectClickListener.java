package com.talrerel.osmose.android.activities.fragments;

import android.view.View;

/**
 * Stateless singleton that forwards project export clicks, with the clicked view, to
 * ScreenshotatorViews.onExportProjectClick.
 */
final class ExportProjectClickListener implements View.OnClickListener {

  private static final ExportProjectClickListener INSTANCE = new ExportProjectClickListener();

  private ExportProjectClickListener() {
  }

  public static View.OnClickListener create() {
    return INSTANCE;
  }

  @Override
  public final void onClick(final View v) {
    ScreenshotatorFragment.ScreenshotatorViews.onExportProjectClick(v);
  }
}
