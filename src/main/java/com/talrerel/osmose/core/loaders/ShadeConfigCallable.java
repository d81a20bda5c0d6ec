/*
 * Computes the ShadeConfig of one dressing from its theme price summary; ThemeLoader passes it to
 * its cache, so the query runs only on a cache miss.
 */
package com.talrerel.osmose.core.loaders;

import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.enums.furniture.ShadeConfig;

import java.util.concurrent.Callable;

final class ShadeConfigCallable implements Callable {

  private final ThemeLoader owner;

  private final long dressingId;

  private ShadeConfigCallable(final ThemeLoader owner, final long dressingId) {
    this.owner = owner;
    this.dressingId = dressingId;
  }

  public static Callable create(final ThemeLoader owner, final long dressingId) {
    return new ShadeConfigCallable(owner, dressingId);
  }

  @Override
  public ShadeConfig call() {
    boolean multipleThemes = false;
    boolean somePrice = false;
    final PropertyCache cursor = owner.themeDao().findThemePrices(dressingId);
    try {
      // With no row, both flags stay false and the result is ZERO_OR_ONE_THEME.
      if (cursor.refresh()) {
        multipleThemes = cursor.getLong(0) > 1;
        somePrice = cursor.getDouble(1) != null;
      }
    } finally {
      cursor.load();
    }
    // A count above 1 wins over price; for example, a count of 1 with a non-null price gives
    // ONE_THEME_WITH_PRICE.
    return multipleThemes
        ? ShadeConfig.MULTIPLE_THEME
        : somePrice ? ShadeConfig.ONE_THEME_WITH_PRICE : ShadeConfig.ZERO_OR_ONE_THEME;
  }
}
