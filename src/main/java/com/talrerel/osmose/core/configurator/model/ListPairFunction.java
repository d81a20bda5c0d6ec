/*
 * Shared stateless RxJava BiFunction that combines a List and a SceneChanges into a Pair. An
 * argument of any other type makes the cast throw ClassCastException.
 */
package com.talrerel.osmose.core.configurator.model;

import com.talrerel.osmose.core.scene.changes.SceneChanges;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.functions.BiFunction;

import java.util.List;

final class ListPairFunction implements BiFunction {
  private static final ListPairFunction instance = new ListPairFunction();

  private ListPairFunction() {}

  public static BiFunction getInstance() {
    return instance;
  }

  @Override
  public Object apply(final Object input1, final Object input2) {
    return new Pair<>((List) input1, (SceneChanges) input2);
  }
}
