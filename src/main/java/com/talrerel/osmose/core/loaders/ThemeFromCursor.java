/*
 * Adapts a Guava Function so that each cursor row passed to apply becomes a Theme through
 * ThemeLoader.readBatchTheme, using the loader, configuration and temp data fixed at creation.
 */
package com.talrerel.osmose.core.loaders;

import com.google.common.base.Function;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Theme;

final class ThemeFromCursor implements Function {
  private final ThemeLoader loader;
  private final Configuration configuration;
  private final Theme.ThemeTempData data;

  private ThemeFromCursor(
      final ThemeLoader loader, final Configuration configuration, final Theme.ThemeTempData data) {
    this.loader = loader;
    this.configuration = configuration;
    this.data = data;
  }

  public static Function create(
      final ThemeLoader loader, final Configuration configuration, final Theme.ThemeTempData data) {
    return new ThemeFromCursor(loader, configuration, data);
  }

  /**
   * The argument must be a PropertyCache, or the cast throws ClassCastException; the same
   * ThemeTempData instance goes into every call.
   */
  @Override
  public final Object apply(final Object property) {
    return ThemeLoader.readBatchTheme(loader, configuration, data, (PropertyCache) property);
  }
}
