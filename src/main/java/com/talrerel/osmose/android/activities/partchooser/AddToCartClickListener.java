package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Back button of the project menu: closes the menu as the back key does.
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
    projectMenu.getActivity().onBackPressed();
  }
}
