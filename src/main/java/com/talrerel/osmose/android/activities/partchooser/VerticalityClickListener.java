/*
 * Stateless shared click listener for the capture menu's verticality button: each click sends
 * UiAction.VERTICALITY_BEGIN to AppController.getPricingService(), and getInstance always returns
 * the same static instance.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.listener.ActionListener;

final class VerticalityClickListener implements View.OnClickListener {

  private static final VerticalityClickListener INSTANCE = new VerticalityClickListener();

  private VerticalityClickListener() {}

  public static View.OnClickListener getInstance() {
    return INSTANCE;
  }

  @Override public final void onClick(View v) {
    AppController.getPricingService().onAction(ActionListener.UiAction.VERTICALITY_BEGIN);
  }
}
