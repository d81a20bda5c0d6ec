package com.talrerel.osmose.core.chooser.config;

import io.b.d.f_2;

final class ShowFlagConsumer implements f_2 {
  private final ToolboxController owner;

  ShowFlagConsumer(final ToolboxController owner) {
    this.owner = owner;
  }

  @Override
  public final void accept(final Object show) {
    // Unboxing throws NullPointerException on a null flag. Passes false, where
    // ProjectSceneListener passes true.
    owner.setDisplayed(((Boolean) show).booleanValue(), false);
  }
}
