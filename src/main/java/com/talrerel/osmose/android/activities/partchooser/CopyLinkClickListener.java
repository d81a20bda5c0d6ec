package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Routes a click to ProjectMenuFragment.clickedCopyLink and passes the clicked view through.
 */
final class CopyLinkClickListener implements View.OnClickListener {

  private final ProjectMenuFragment projectMenu;

  private CopyLinkClickListener(final ProjectMenuFragment projectMenu) {
    this.projectMenu = projectMenu;
  }

  public static View.OnClickListener of(final ProjectMenuFragment projectMenu) {
    return new CopyLinkClickListener(projectMenu);
  }

  @Override
  public void onClick(final View view) {
    projectMenu.clickedCopyLink(view);
  }
}
