package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Shades tab button: forwards clicks to ChooserContainerFragment.showShadesTab. The owner is held
 * for as long as this listener lives.
 */
final class CreateClickListener implements View.OnClickListener {

  private final ChooserContainerFragment owner;

  private CreateClickListener(ChooserContainerFragment owner) {
    this.owner = owner;
  }

  public static View.OnClickListener create(ChooserContainerFragment owner) {
    return new CreateClickListener(owner);
  }

  @Override
  public final void onClick(View view) {
    ChooserContainerFragment.showShadesTab(owner, view);
  }
}
