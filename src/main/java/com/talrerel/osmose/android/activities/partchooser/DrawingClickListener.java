/*
 * Stateless shared click listener: each click sends UiAction.DRAWING_BEGIN to
 * AppController.getPricingService(). ProjectMenuFragment puts it on the whitepage mask button when
 * enable_rd_functionnalities is false.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.listener.ActionListener;

final class DrawingClickListener implements View.OnClickListener {

  private static final DrawingClickListener INSTANCE = new DrawingClickListener();

  private DrawingClickListener() {}

  public static View.OnClickListener getInstance() {
    return INSTANCE;
  }

  @Override public final void onClick(View v) {
    AppController.getPricingService().onAction(ActionListener.UiAction.DRAWING_BEGIN);
  }
}
