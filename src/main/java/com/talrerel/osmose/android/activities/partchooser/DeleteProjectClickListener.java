/*
 * Click listener for the whitepage menu's delete button: each click asks the owner's
 * projectController to remove the owner's current project, read at click time.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

final class DeleteProjectClickListener implements View.OnClickListener {

  private final ProjectMenuFragment owner;

  private DeleteProjectClickListener(ProjectMenuFragment owner) {
    this.owner = owner;
  }

  public static View.OnClickListener create(ProjectMenuFragment owner) {
    return new DeleteProjectClickListener(owner);
  }

  @Override public final void onClick(View v) {
    owner.projectController.removeProject(owner.projectState.project);
  }
}
