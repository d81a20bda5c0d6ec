/*
 * Stateless click listener shared by every getInstance caller: each click sends
 * UiAction.LINE_EDITOR_BEGIN to AppController.getPricingService(). ProjectMenuFragment sets it on
 * the capture menu's lines button.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.listener.ActionListener;

final class CaptureLinesClickListener implements View.OnClickListener {

  private static final CaptureLinesClickListener INSTANCE = new CaptureLinesClickListener();

  private CaptureLinesClickListener() {}

  public static View.OnClickListener getInstance() {
    return INSTANCE;
  }

  @Override public final void onClick(View v) {
    AppController.getPricingService().onAction(ActionListener.UiAction.LINE_EDITOR_BEGIN);
  }
}
