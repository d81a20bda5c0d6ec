/*
 * Stateless shared click listener for the whitepage mask button when enable_rd_functionnalities is
 * true: each click sends UiAction.DRAWING_BEGIN to AppController.getPricingService(), and
 * getInstance returns one static instance.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.listener.ActionListener;

final class WhitepageMaskClickListener implements View.OnClickListener {

  private static final WhitepageMaskClickListener INSTANCE = new WhitepageMaskClickListener();

  private WhitepageMaskClickListener() {}

  public static View.OnClickListener getInstance() {
    return INSTANCE;
  }

  @Override public final void onClick(View v) {
    AppController.getPricingService().onAction(ActionListener.UiAction.DRAWING_BEGIN);
  }
}
