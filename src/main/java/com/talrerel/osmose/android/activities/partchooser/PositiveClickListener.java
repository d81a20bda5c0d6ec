/*
 * Dialog click handler held as a single stateless instance, so getInstance returns the same object
 * to every caller and one object can serve several dialogs. Only the positive button has an
 * effect, as described in onClick.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.content.DialogInterface;

import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.configurator.model.LoadingStateTracker;

public final class PositiveClickListener implements DialogInterface.OnClickListener {

  private static final PositiveClickListener INSTANCE = new PositiveClickListener();

  public static DialogInterface.OnClickListener getInstance() {
    return INSTANCE;
  }

  private PositiveClickListener() {

  }

  @Override
  public void onClick(final DialogInterface dialogInterface, final int which) {
    // Only the positive button ends the maximum configuration state on the loading tracker.
    // Other buttons do nothing.
    if (which == DialogInterface.BUTTON_POSITIVE) {
      AppController.getPricingService().getLoadingTracker()
          .endState(LoadingStateTracker.LoadingState.MAXIMUM_CONFIG_REACHED);
    }
  }
}
