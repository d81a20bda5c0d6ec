/*
 * Focus listener that ProjectMenuFragment passes to ProjectFormHelper.addProjectFields. On focus
 * loss it calls owner.saveProject(), which does nothing unless the menu is an edition menu,
 * attached and resumed.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

final class SaveOnFocusLostListener implements View.OnFocusChangeListener {

  private final ProjectMenuFragment owner;

  private SaveOnFocusLostListener(ProjectMenuFragment owner) {
    this.owner = owner;
  }

  public static View.OnFocusChangeListener create(ProjectMenuFragment owner) {
    return new SaveOnFocusLostListener(owner);
  }

  @Override public final void onFocusChange(View v, boolean hasFocus) {
    if (!hasFocus) {
      owner.saveProject();
    }
  }
}
