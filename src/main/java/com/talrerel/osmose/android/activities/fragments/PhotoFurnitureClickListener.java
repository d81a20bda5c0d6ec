package com.talrerel.osmose.android.activities.fragments;

import android.view.View;

/**
 * Stateless singleton that forwards furniture photo clicks, with the clicked view, to
 * ScreenshotatorViews.onPhotoFurnitureClick.
 */
final class PhotoFurnitureClickListener implements View.OnClickListener {

  private static final PhotoFurnitureClickListener INSTANCE = new PhotoFurnitureClickListener();

  private PhotoFurnitureClickListener() {
  }

  public static View.OnClickListener create() {
    return INSTANCE;
  }

  @Override
  public final void onClick(final View view) {
    ScreenshotatorFragment.ScreenshotatorViews.onPhotoFurnitureClick(view);
  }
}
