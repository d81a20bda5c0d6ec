package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Duplicate button of the project menu: saves a copy named after the name field and the copy suffix.
 */
final class DirectSendMainClickListener implements View.OnClickListener {
  private final ProjectMenuFragment projectMenu;

  private DirectSendMainClickListener(final ProjectMenuFragment projectMenu) {
    this.projectMenu = projectMenu;
  }

  public static View.OnClickListener of(final ProjectMenuFragment projectMenu) {
    return new DirectSendMainClickListener(projectMenu);
  }

  @Override
  public void onClick(final View view) {
    projectMenu.createOrDuplicateProject(ProjectMenuFragment.MenuAction.DUPLICATE);
  }
}
