/*
 * Identity function for flatMap: it returns the inner Flowable as is, so a Flowable of toRemove
 * streams is flattened into one stream of their MapParameters, merged as items arrive.
 */
package com.talrerel.osmose.android.api;

import com.talrerel.osmose.core.sync.MapParameters;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;

import org.reactivestreams.Publisher;

final class DiffFunction
    implements Function<Flowable<MapParameters>,
        Publisher<MapParameters>> {
  private static final Function<Flowable<MapParameters>, Publisher<MapParameters>>
      instance = new DiffFunction();

  private DiffFunction() {}

  public static Function<Flowable<MapParameters>,
      Publisher<MapParameters>>
  getInstance() {
    return instance;
  }

  @Override
  public Publisher<MapParameters> apply(Flowable<MapParameters> idsToRemove) {
    return idsToRemove;
  }
}
