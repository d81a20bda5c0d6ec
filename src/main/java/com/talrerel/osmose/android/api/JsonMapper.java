/*
 * Stateless shared mapper that builds a Json from the "endpoint" and "file_url" entries of the
 * parameters, both read with getNullableString and passed to the constructor in that order.
 */
package com.talrerel.osmose.android.api;

import com.talrerel.osmose.core.model.objects.server.Json;
import com.talrerel.osmose.core.sync.MapParameters;

import io.reactivex.functions.Function;

/**
 * Maps parameters to a {@code Json}.
 */
public final class JsonMapper implements Function<MapParameters, Json> {
  private static final Function<MapParameters, Json> instance = new JsonMapper();

  private JsonMapper() {}

  public static Function<MapParameters, Json> getInstance() {
    return instance;
  }

  @Override
  public Json apply(final MapParameters json) {
    return new Json(json.getNullableString("endpoint"), json.getNullableString("file_url"));
  }
}
