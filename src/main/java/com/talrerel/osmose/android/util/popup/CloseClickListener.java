package com.talrerel.osmose.android.util.popup;

import android.view.View;

/**
 * Calls action to execute for close button.
 */
final class CloseClickListener implements View.OnClickListener {

  /** The callback instance to notify on click. */
  private final ItemPopup.ItemPopupListener listener;

  private CloseClickListener(final ItemPopup.ItemPopupListener listener) {
    this.listener = listener;
  }

  /**
   * Instances are only made here, and they are returned as a plain OnClickListener.
   */
  public static View.OnClickListener create(final ItemPopup.ItemPopupListener listener) {
    return new CloseClickListener(listener);
  }

  @Override
  public final void onClick(final View view) {
    // The clicked view is ignored. Every click notifies the listener.
    listener.onCloseClicked();
  }
}
