/*
 * Stateless click handler that sends the ADD_TO_CART action to the pricing service.
 * RecapFragment.setupButton puts it on the second button in cart mode.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.listener.ActionListener;

final class AddToCartInstanceListener implements View.OnClickListener {
  /**
   * Holds no state, so one shared instance serves every button that uses it.
   */
  private static final AddToCartInstanceListener instance = new AddToCartInstanceListener();

  private AddToCartInstanceListener() {}

  public static View.OnClickListener getInstance() {
    return instance;
  }

  @Override
  public void onClick(final View v) {
    AppController.getPricingService().onAction(ActionListener.UiAction.ADD_TO_CART);
  }
}
