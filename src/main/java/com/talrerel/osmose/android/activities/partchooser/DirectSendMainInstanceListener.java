/*
 * Stateless click handler that sends DIRECT_SEND_BUTTON_MAIN to the pricing service. RecapFragment
 * puts it on the first button when a mail sender is configured.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.listener.ActionListener;

final class DirectSendMainInstanceListener implements View.OnClickListener {
  /**
   * Holds no state, so a single instance is shared by every caller of getInstance.
   */
  private static final DirectSendMainInstanceListener instance =
      new DirectSendMainInstanceListener();

  private DirectSendMainInstanceListener() {}

  public static View.OnClickListener getInstance() {
    return instance;
  }

  @Override
  public void onClick(final View v) {
    AppController.getPricingService().onAction(ActionListener.UiAction.DIRECT_SEND_BUTTON_MAIN);
  }
}
