package com.talrerel.osmose.android.activities.fragments;

import android.view.View;

/**
 * Stateless singleton that forwards current furniture photo clicks, with the clicked view, to
 * ScreenshotatorViews.onPhotoCurrentFurnitureClick.
 */
final class PhotoCurrentFurnitureClickListener implements View.OnClickListener {

  private static final PhotoCurrentFurnitureClickListener INSTANCE = new PhotoCurrentFurnitureClickListener();

  private PhotoCurrentFurnitureClickListener() {
  }

  public static View.OnClickListener create() {
    return INSTANCE;
  }

  @Override
  public final void onClick(final View view) {
    ScreenshotatorFragment.ScreenshotatorViews.onPhotoCurrentFurnitureClick(view);
  }
}
