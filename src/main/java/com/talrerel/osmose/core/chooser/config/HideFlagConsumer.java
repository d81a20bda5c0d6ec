/*
 * Consumer that casts each emitted value to Boolean and passes it to owner.setRoomVisible with
 * false as the second argument.
 */
package com.talrerel.osmose.core.chooser.config;

import io.reactivex.functions.Consumer;

final class HideFlagConsumer implements Consumer {
  private final ToolboxController owner;

  HideFlagConsumer(final ToolboxController owner) {
    this.owner = owner;
  }

  @Override
  public final void accept(final Object hide) {
    // A non-Boolean throws ClassCastException, and a null throws NullPointerException on unboxing.
    owner.setRoomVisible(((Boolean) hide).booleanValue(), false);
  }
}
