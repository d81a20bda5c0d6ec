/*
 * Forwards a click on the popup's visualize button to the listener, passing the item details
 * captured when ItemPopup.bindDetails created this instance; each bind installs a new instance.
 */
package com.talrerel.osmose.android.util.popup;

import android.view.View;

/**
 * Calls action to execute for visualize button.
 */
final class VisualizeClickListener implements View.OnClickListener {

  /** The callback instance to notify on click. */
  private final ItemPopup.ItemPopupListener listener;

  /**
   * The item bound at creation; a later bind replaces the whole listener, not this field.
   */
  private final ItemPopup.ItemDetails details;

  private VisualizeClickListener(
      final ItemPopup.ItemPopupListener listener, final ItemPopup.ItemDetails details) {
    this.listener = listener;
    this.details = details;
  }

  public static View.OnClickListener create(
      final ItemPopup.ItemPopupListener listener, final ItemPopup.ItemDetails details) {
    return new VisualizeClickListener(listener, details);
  }

  @Override
  public final void onClick(final View view) {
    listener.onVisualizeClicked(details);
  }
}
