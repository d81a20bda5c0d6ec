package com.talrerel.osmose.android.util.popup;

import com.talrerel.osmose.android.util.ViewAnimations.AnimationBuilder;
import com.talrerel.osmose.android.util.ViewAnimations.AnimationType;

/**
 * Runs on item popup end animation to show item in popup.
 */
final class ShowItemRunnable implements Runnable {

  /**
   * Run as the end action of the fade-out started in show.
   */
  private final ItemPopup popup;
  /** The callback to notify about popup events. */
  private final ItemPopup.ItemPopupListener listener;
  /** The item details to use to create the popup. */
  private final ItemPopup.ItemDetails details;

  private ShowItemRunnable(
      final ItemPopup popup,
      final ItemPopup.ItemPopupListener listener,
      final ItemPopup.ItemDetails details) {
    this.popup = popup;
    this.listener = listener;
    this.details = details;
  }

  public static Runnable create(
      final ItemPopup popup,
      final ItemPopup.ItemPopupListener listener,
      final ItemPopup.ItemDetails details) {
    return new ShowItemRunnable(popup, listener, details);
  }

  @Override
  public final void run() {
    popup.bindDetails(listener, details);
    // Mirrors the 100 ms fade-out that scheduled this. It uses popup.container, which is null once
    // the popup is detached.
    final AnimationBuilder animation = AnimationBuilder.of(popup.container, AnimationType.FADE_IN);
    animation.duration = 100L;
    animation.start();
  }
}
