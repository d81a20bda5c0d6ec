package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Routes a click to ProjectMenuFragment.clickedController and passes the clicked view through.
 */
final class ControllerClickListener implements View.OnClickListener {
  private final ProjectMenuFragment projectMenu;

  private ControllerClickListener(final ProjectMenuFragment projectMenu) {
    this.projectMenu = projectMenu;
  }

  public static View.OnClickListener of(final ProjectMenuFragment projectMenu) {
    return new ControllerClickListener(projectMenu);
  }

  @Override
  public void onClick(final View view) {
    projectMenu.clickedController(view);
  }
}
