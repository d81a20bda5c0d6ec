package com.talrerel.osmose.android.activities.partchooser;

import com.talrerel.osmose.tracking.Resettable;
import com.talrerel.osmose.core.analytics.AppController;

/**
 * Stateless singleton whose reset applies the session settings without enabling them. It goes with every render mode
 * switch.
 */
final class StopTrackingCallback implements Resettable {

  private StopTrackingCallback() {}

  public static Resettable getInstance() {
    return instance;
  }

  @Override
  public void reset() {
    AppController.getPricingService().getSettings().setEnabled(false);
  }

  private static final StopTrackingCallback instance = new StopTrackingCallback();

}
