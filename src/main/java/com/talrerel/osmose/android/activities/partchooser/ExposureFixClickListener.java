/*
 * Stateless shared click listener for the capture menu's exposure button: each click sends
 * UiAction.EXPOSURE_FIX_BEGIN_INIT to AppController.getPricingService(), and getInstance hands out
 * the same static instance every time.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.listener.ActionListener;

final class ExposureFixClickListener implements View.OnClickListener {

  private static final ExposureFixClickListener INSTANCE = new ExposureFixClickListener();

  private ExposureFixClickListener() {}

  public static View.OnClickListener getInstance() {
    return INSTANCE;
  }

  @Override public final void onClick(View v) {
    AppController.getPricingService().onAction(ActionListener.UiAction.EXPOSURE_FIX_BEGIN_INIT);
  }
}
