/*
 * Builds a Date from the "date" value of a response, read through getNullableLong;
 * ObjectSyncManager applies it to the server time response before caching the result.
 */
package com.talrerel.osmose.android.api;

import com.talrerel.osmose.core.model.objects.server.Date;
import com.talrerel.osmose.core.sync.MapParameters;

import io.reactivex.functions.Function;

final class DateMapper implements Function<MapParameters, Date> {
  private static final Function<MapParameters, Date> instance =
      new DateMapper();

  private DateMapper() {}

  public static Function<MapParameters, Date> getInstance() {
    return instance;
  }

  @Override
  public Date apply(MapParameters parameters) {
    return new Date(parameters.getNullableLong("date"));
  }
}
