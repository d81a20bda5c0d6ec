package com.talrerel.osmose.android.activities.fragments;

import android.view.View;

/**
 * Stateless singleton that forwards furnitures and themes photo clicks, with the clicked view, to
 * ScreenshotatorViews.onPhotoFurnituresThemesClick.
 */
final class PhotoFurnituresThemesClickListener implements View.OnClickListener {

  private static final PhotoFurnituresThemesClickListener INSTANCE = new PhotoFurnituresThemesClickListener();

  private PhotoFurnituresThemesClickListener() {
  }

  public static View.OnClickListener create() {
    return INSTANCE;
  }

  @Override
  public final void onClick(final View view) {
    ScreenshotatorFragment.ScreenshotatorViews.onPhotoFurnituresThemesClick(view);
  }
}
