package com.talrerel.osmose.android.util.popup;

import android.view.View;

/**
 * Calls action to execute for next button.
 */
public final class NextClickListener implements View.OnClickListener {

  /** A reference to the callback to use for actions. */
  private final PopupArrows.ArrowsListener callback;

  private NextClickListener(final PopupArrows.ArrowsListener callback) {
    this.callback = callback;
  }

  /**
   * Instances are only made here, and they are returned as a plain OnClickListener.
   */
  public static View.OnClickListener create(final PopupArrows.ArrowsListener callback) {
    return new NextClickListener(callback);
  }

  @Override
  public final void onClick(final View view) {
    // The clicked view is ignored. Every click goes to the callback.
    callback.onNextClicked();
  }
}
