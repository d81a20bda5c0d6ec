package com.talrerel.osmose.android.activities.fragments;

import android.view.View;

/**
 * Stateless singleton that forwards Blender export clicks, with the clicked view, to
 * ScreenshotatorViews.onExportBlenderClick.
 */
final class ExportBlenderClickListener implements View.OnClickListener {

  private static final ExportBlenderClickListener INSTANCE = new ExportBlenderClickListener();

  private ExportBlenderClickListener() {
  }

  public static View.OnClickListener create() {
    return INSTANCE;
  }

  @Override
  public final void onClick(final View view) {
    ScreenshotatorFragment.ScreenshotatorViews.onExportBlenderClick(view);
  }
}
