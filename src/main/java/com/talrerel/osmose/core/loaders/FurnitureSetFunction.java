/*
 * Guava Function that passes each Furniture input to FurnitureLoader.inSet together with the
 * captured set and index, and returns that call's result. Any input that is not a Furniture fails
 * at the cast.
 */
package com.talrerel.osmose.core.loaders;

import com.google.common.base.Function;
import com.talrerel.osmose.core.model.objects.server.Furniture;

import java.util.Set;

final class FurnitureSetFunction implements Function {
  private final Set set;
  private final int index;

  private FurnitureSetFunction(final Set set, final int index) {
    this.set = set;
    this.index = index;
  }

  public static Function create(final Set set, final int index) {
    return new FurnitureSetFunction(set, index);
  }

  @Override
  public final Object apply(final Object input) {
    return FurnitureLoader.inSet(this.set, this.index, (Furniture) input);
  }
}
