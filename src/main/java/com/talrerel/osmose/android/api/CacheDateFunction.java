/*
 * Pass-through step that hands each Date to Date.cacheDate and emits the same instance unchanged,
 * recording the fetched server time as a side effect of the stream.
 */
package com.talrerel.osmose.android.api;

import com.talrerel.osmose.core.model.objects.server.Date;

import io.reactivex.functions.Function;

final class CacheDateFunction
    implements Function<Date, Date> {
  private static final Function<Date, Date> instance =
      new CacheDateFunction();

  private CacheDateFunction() {}

  public static Function<Date, Date> getInstance() {
    return instance;
  }

  @Override
  public Date apply(Date date) {
    Date.cacheDate(date);
    return date;
  }
}
