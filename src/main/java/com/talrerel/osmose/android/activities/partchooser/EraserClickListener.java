/*
 * Stateless shared click listener: each click sends UiAction.ERASER_FIX_BEGIN to
 * AppController.getPricingService(). ProjectMenuFragment attaches it to the whitepage eraser
 * button when enable_rd_functionnalities is true.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.listener.ActionListener;

final class EraserClickListener implements View.OnClickListener {

  private static final EraserClickListener INSTANCE = new EraserClickListener();

  private EraserClickListener() {}

  public static View.OnClickListener getInstance() {
    return INSTANCE;
  }

  @Override public final void onClick(View v) {
    AppController.getPricingService().onAction(ActionListener.UiAction.ERASER_FIX_BEGIN);
  }
}
