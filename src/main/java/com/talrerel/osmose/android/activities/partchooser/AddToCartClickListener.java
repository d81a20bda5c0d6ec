package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Routes a click to ProjectMenuFragment.clickedCart and passes the clicked view through.
 */
final class AddToCartClickListener implements View.OnClickListener {

  private final ProjectMenuFragment projectMenu;

  private AddToCartClickListener(final ProjectMenuFragment projectMenu) {
    this.projectMenu = projectMenu;
  }

  public static View.OnClickListener of(final ProjectMenuFragment projectMenu) {
    return new AddToCartClickListener(projectMenu);
  }

  @Override
  public void onClick(final View view) {
    projectMenu.clickedCart(view);
  }
}
