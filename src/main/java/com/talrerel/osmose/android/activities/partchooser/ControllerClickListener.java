package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Delete button of the project menu: deletes the project the menu holds at click time.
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
    projectMenu.projectController.removeProject(projectMenu.projectState.project);
  }
}
