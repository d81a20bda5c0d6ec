/*
 * Stateless shared click listener for the whitepage lines button, which is added only when
 * enable_rd_functionnalities is true: each click sends UiAction.LINE_EDITOR_BEGIN to
 * AppController.getPricingService().
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.listener.ActionListener;

final class WhitepageLinesClickListener implements View.OnClickListener {

  private static final WhitepageLinesClickListener INSTANCE = new WhitepageLinesClickListener();

  private WhitepageLinesClickListener() {}

  public static View.OnClickListener getInstance() {
    return INSTANCE;
  }

  @Override public final void onClick(View v) {
    AppController.getPricingService().onAction(ActionListener.UiAction.LINE_EDITOR_BEGIN);
  }
}
