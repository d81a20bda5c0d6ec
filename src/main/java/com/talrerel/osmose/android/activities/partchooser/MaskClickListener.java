/*
 * Stateless shared click listener for the capture menu's mask button: each click sends
 * UiAction.DRAWING_BEGIN to AppController.getPricingService(), and getInstance returns one static
 * instance.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.listener.ActionListener;

final class MaskClickListener implements View.OnClickListener {

  private static final MaskClickListener INSTANCE = new MaskClickListener();

  private MaskClickListener() {}

  public static View.OnClickListener getInstance() {
    return INSTANCE;
  }

  @Override public final void onClick(View v) {
    AppController.getPricingService().onAction(ActionListener.UiAction.DRAWING_BEGIN);
  }
}
