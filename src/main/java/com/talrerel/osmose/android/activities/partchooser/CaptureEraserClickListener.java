/*
 * Stateless shared click listener: each click on the capture eraser button sends
 * UiAction.ERASER_FIX_BEGIN to AppController.getPricingService(). getInstance always returns the
 * one static instance, which has no fields.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.listener.ActionListener;

final class CaptureEraserClickListener implements View.OnClickListener {

  private static final CaptureEraserClickListener INSTANCE = new CaptureEraserClickListener();

  private CaptureEraserClickListener() {}

  public static View.OnClickListener getInstance() {
    return INSTANCE;
  }

  @Override public final void onClick(View v) {
    AppController.getPricingService().onAction(ActionListener.UiAction.ERASER_FIX_BEGIN);
  }
}
