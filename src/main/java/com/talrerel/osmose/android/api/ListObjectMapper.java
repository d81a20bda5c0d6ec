/*
 * Wraps each fetched map in MapParameters with the flag set to true; ApiObjectLoader.toObjectsList
 * applies this shared instance to every object of a full download.
 */
package com.talrerel.osmose.android.api;

import com.talrerel.osmose.core.sync.MapParameters;

import io.reactivex.functions.Function;

import java.util.Map;

final class ListObjectMapper implements Function<Map<String, Object>, MapParameters> {
  private static final Function<Map<String, Object>, MapParameters> instance = new ListObjectMapper();

  private ListObjectMapper() {
  }

  public static Function<Map<String, Object>, MapParameters> getInstance() {
    return instance;
  }

  @Override
  public MapParameters apply(final Map<String, Object> mapParameters) {
    return new MapParameters(mapParameters, true);
  }
}
