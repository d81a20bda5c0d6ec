/*
 * Click listener for the whitepage menu's duplicate button: each click calls
 * owner.createOrDuplicateProject with MenuAction.DUPLICATE, which names the copy after the form's
 * name plus a copy suffix.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

final class DuplicateProjectClickListener implements View.OnClickListener {

  private final ProjectMenuFragment owner;

  private DuplicateProjectClickListener(ProjectMenuFragment owner) {
    this.owner = owner;
  }

  public static View.OnClickListener create(ProjectMenuFragment owner) {
    return new DuplicateProjectClickListener(owner);
  }

  @Override public final void onClick(View v) {
    owner.createOrDuplicateProject(ProjectMenuFragment.MenuAction.DUPLICATE);
  }
}
