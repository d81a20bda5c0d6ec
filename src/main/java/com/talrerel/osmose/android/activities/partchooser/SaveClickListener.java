package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Accessories tab button: forwards clicks to ChooserContainerFragment.showAccessoriesTab. The owner
 * is held for as long as this listener lives.
 */
final class SaveClickListener implements View.OnClickListener {

  private final ChooserContainerFragment owner;

  private SaveClickListener(ChooserContainerFragment owner) {
    this.owner = owner;
  }

  public static View.OnClickListener create(ChooserContainerFragment owner) {
    return new SaveClickListener(owner);
  }

  @Override
  public final void onClick(View v) {
    ChooserContainerFragment.showAccessoriesTab(owner, v);
  }
}
