/*
 * Built per ProjectMenuFragment through of. The handler keeps a reference to that menu for as long
 * as the button holds the listener, and calls the menu's method at click time.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Routes a click of the empty button to ProjectMenuFragment.emptyProject.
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
    projectMenu.emptyProject();
  }
}
