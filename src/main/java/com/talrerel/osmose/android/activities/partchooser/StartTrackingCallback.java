package com.talrerel.osmose.android.activities.partchooser;

import com.talrerel.osmose.tracking.Resettable;
import com.talrerel.osmose.core.analytics.AppController;

/**
 * Stateless singleton whose reset enables the session settings (engine settings and events).
 * VisualizationFragment queues it on creation.
 */
final class StartTrackingCallback implements Resettable {

  private StartTrackingCallback() {}

  public static Resettable getInstance() {
    return instance;
  }

  @Override
  public void reset() {
    AppController.getPricingService().getSettings().setEnabled(true);
  }

  private static final StartTrackingCallback instance = new StartTrackingCallback();

}
