package com.talrerel.osmose.android.activities.partchooser;

import android.content.DialogInterface;

import com.talrerel.osmose.core.analytics.AppController;

/**
 * Stateless singleton dialog listener.
 */
public final class PositiveClickListener implements DialogInterface.OnClickListener {

  private static final PositiveClickListener INSTANCE = new PositiveClickListener();

  public static DialogInterface.OnClickListener getInstance() {
    return INSTANCE;
  }

  private PositiveClickListener() {

  }

  @Override
  public void onClick(final DialogInterface dialogInterface, final int which) {
    // Only the positive button drains the loading tracker, calling processNext until it returns
    // false. Other buttons do nothing.
    if (which == DialogInterface.BUTTON_POSITIVE) {
      boolean waiting = true;
      while (waiting) {
        waiting = AppController.getPricingService().getLoadingTracker().processNext();
      }
    }
  }
}
