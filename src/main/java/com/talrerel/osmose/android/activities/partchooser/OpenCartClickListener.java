/*
 * Open-cart handler: reads the RecapFragment's controller at click time and calls openCart.
 * RecapFragment puts it on the first button in cart mode.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

final class OpenCartClickListener implements View.OnClickListener {

  private final RecapFragment fragment;

  private OpenCartClickListener(final RecapFragment fragment) {
    this.fragment = fragment;
  }

  public static View.OnClickListener of(final RecapFragment fragment) {
    return new OpenCartClickListener(fragment);
  }

  @Override
  public void onClick(final View v) {
    fragment.controller.openCart();
  }
}
