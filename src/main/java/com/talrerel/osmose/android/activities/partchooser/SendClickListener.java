package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Routes a click to ProjectMenuFragment.clickedSend and passes the clicked view through.
 */
final class SendClickListener implements View.OnClickListener {

  private final ProjectMenuFragment projectMenu;

  private SendClickListener(final ProjectMenuFragment projectMenu) {
    this.projectMenu = projectMenu;
  }

  public static View.OnClickListener of(final ProjectMenuFragment projectMenu) {
    return new SendClickListener(projectMenu);
  }

  @Override
  public void onClick(final View view) {
    projectMenu.clickedSend(view);
  }
}
