/*
 * Stateless shared click listener for the whitepage menu's detect button: each click sends
 * UiAction.WHITEPAGE_BEGIN to AppController.getPricingService(). The single static instance can be
 * set on any number of views.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.listener.ActionListener;

final class WhitepageDetectClickListener implements View.OnClickListener {

  private static final WhitepageDetectClickListener INSTANCE =
      new WhitepageDetectClickListener();

  private WhitepageDetectClickListener() {}

  public static View.OnClickListener getInstance() {
    return INSTANCE;
  }

  @Override public final void onClick(View v) {
    AppController.getPricingService().onAction(ActionListener.UiAction.WHITEPAGE_BEGIN);
  }
}
