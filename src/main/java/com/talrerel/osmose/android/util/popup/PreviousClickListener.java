package com.talrerel.osmose.android.util.popup;

import android.view.View;

/**
 * Calls action to execute for previous button.
 */
public final class PreviousClickListener implements View.OnClickListener {

  /** The callback instance to notify on click. */
  private final PopupArrows.ArrowsListener callback;

  private PreviousClickListener(final PopupArrows.ArrowsListener callback) {
    this.callback = callback;
  }

  /**
   * Instances are only made here, and they are returned as a plain OnClickListener.
   */
  public static View.OnClickListener create(final PopupArrows.ArrowsListener callback) {
    return new PreviousClickListener(callback);
  }

  @Override
  public final void onClick(final View view) {
    // The clicked view is ignored. Every click goes to the callback.
    callback.onPreviousClicked();
  }
}
