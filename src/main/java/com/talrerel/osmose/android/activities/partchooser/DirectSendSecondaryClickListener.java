package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Routes a click to ProjectMenuFragment.clickedLinkSend, so the secondary direct-send button maps
 * to the link handler.
 */
final class DirectSendSecondaryClickListener implements View.OnClickListener {
  private final ProjectMenuFragment projectMenu;

  private DirectSendSecondaryClickListener(final ProjectMenuFragment projectMenu) {
    this.projectMenu = projectMenu;
  }

  public static View.OnClickListener of(final ProjectMenuFragment projectMenu) {
    return new DirectSendSecondaryClickListener(projectMenu);
  }

  @Override
  public void onClick(final View view) {
    projectMenu.clickedLinkSend(view);
  }
}
