package com.talrerel.osmose.android.activities.fragments;

import android.view.View;

/**
 * Stateless singleton that forwards tools close clicks, with the clicked view, to
 * ScreenshotatorViews.onToolsCloseClick.
 */
final class ToolsCloseClickListener implements View.OnClickListener {

  private static final ToolsCloseClickListener INSTANCE = new ToolsCloseClickListener();

  private ToolsCloseClickListener() {
  }

  public static View.OnClickListener create() {
    return INSTANCE;
  }

  @Override
  public final void onClick(final View view) {
    ScreenshotatorFragment.ScreenshotatorViews.onToolsCloseClick(view);
  }
}
