package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * New button of the project menu: creates a new project, as the create button does.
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
    projectMenu.createOrDuplicateProject(ProjectMenuFragment.MenuAction.CREATE);
  }
}
