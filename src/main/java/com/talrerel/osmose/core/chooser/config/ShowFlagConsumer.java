/*
 * Consumer that casts each emitted value to Boolean and passes it to owner.setDisplayed with false
 * as the second argument.
 */
package com.talrerel.osmose.core.chooser.config;

import io.reactivex.functions.Consumer;

final class ShowFlagConsumer implements Consumer {
  private final ToolboxController owner;

  ShowFlagConsumer(final ToolboxController owner) {
    this.owner = owner;
  }

  @Override
  public final void accept(final Object show) {
    // A non-Boolean throws ClassCastException, and a null throws NullPointerException on unboxing.
    owner.setDisplayed(((Boolean) show).booleanValue(), false);
  }
}
