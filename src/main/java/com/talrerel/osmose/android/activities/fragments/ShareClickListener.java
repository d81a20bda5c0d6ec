package com.talrerel.osmose.android.activities.fragments;

import android.view.View;

/**
 * Stateless singleton that forwards share clicks, with the clicked view, to
 * ScreenshotatorViews.onShare.
 */
final class ShareClickListener implements View.OnClickListener {

  private static final ShareClickListener INSTANCE = new ShareClickListener();

  private ShareClickListener() {
  }

  public static View.OnClickListener get() {
    return INSTANCE;
  }

  @Override
  public final void onClick(final View v) {
    ScreenshotatorFragment.ScreenshotatorViews.onShare(v);
  }
}
