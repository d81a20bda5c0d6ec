package com.talrerel.osmose.android.activities.fragments;

import android.view.View;

/**
 * Stateless singleton that forwards themes photo clicks, with the clicked view, to
 * ScreenshotatorViews.onPhotoThemesClick.
 */
final class PhotoThemesClickListener implements View.OnClickListener {
  private static final PhotoThemesClickListener INSTANCE = new PhotoThemesClickListener();

  private PhotoThemesClickListener() {
  }

  public static View.OnClickListener create() {
    return INSTANCE;
  }

  @Override
  public final void onClick(final View view) {
    ScreenshotatorFragment.ScreenshotatorViews.onPhotoThemesClick(view);
  }
}
