/*
 * Wraps a map in MapParameters with the flag set to true; ObjectSyncManager applies it to each
 * toRemove response before reading its "ids" list.
 */
package com.talrerel.osmose.android.api;

import com.talrerel.osmose.core.sync.MapParameters;

import io.reactivex.functions.Function;

import java.util.Map;

final class MapObjectFunction
    implements Function<Map<String, Object>, MapParameters> {
  private static final Function<Map<String, Object>, MapParameters> instance =
      new MapObjectFunction();

  private MapObjectFunction() {}

  public static Function<Map<String, Object>, MapParameters> getInstance() {
    return instance;
  }

  @Override
  public MapParameters apply(Map<String, Object> object) {
    return new MapParameters(object, true);
  }
}
