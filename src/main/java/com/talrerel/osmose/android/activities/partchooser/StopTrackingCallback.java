package com.talrerel.osmose.android.activities.partchooser;

import com.talrerel.osmose.tracking.Resettable;
import com.talrerel.osmose.core.analytics.AppController;

/**
 * Stateless singleton whose reset turns the tracking flag off. It goes with every render mode
 * switch.
 */
final class StopTrackingCallback implements Resettable {

  private StopTrackingCallback() {}

  public static Resettable getInstance() {
    return instance;
  }

  @Override
  public void reset() {
    AppController.getPricingService().getTrackingState().setTracking(false);
  }

  private static final StopTrackingCallback instance = new StopTrackingCallback();

}
