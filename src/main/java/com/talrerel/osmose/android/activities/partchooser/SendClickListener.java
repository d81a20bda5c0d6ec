package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Create button of the project menu: creates a project named with the default creation name.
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
    projectMenu.createOrDuplicateProject(ProjectMenuFragment.MenuAction.CREATE);
  }
}
