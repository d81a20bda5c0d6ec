/*
 * Wraps AccessoryLoader.readAccessory as a Guava Function. create stores the loader,
 * configuration, temp data and inactive flag, and each apply call casts its input to PropertyCache
 * and passes it along with those values. One instance can therefore map many cursors with the same
 * settings and the same data object.
 */
package com.talrerel.osmose.core.loaders;

import com.google.common.base.Function;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Accessory;

/**
 * Equivalent to a Function&lt;PropertyCache, Accessory&gt; that returns
 * AccessoryLoader.readAccessory(loader, configuration, data, includeInactive, input).
 */
final class AccessoryShadeFunction implements Function {

  /** Loader. */
  private final AccessoryLoader loader;

  /** Configuration. */
  private final Configuration configuration;

  /** DTO. */
  private final Accessory.AccessoryTempData data;

  /** Load inactive Accessories instances. */
  private final boolean includeInactive;

  /** Instance constructor. */
  private AccessoryShadeFunction(
      final AccessoryLoader loader,
      final Configuration configuration,
      final Accessory.AccessoryTempData data,
      final boolean includeInactive) {
    this.loader = loader;
    this.configuration = configuration;
    this.data = data;
    this.includeInactive = includeInactive;
  }

  public static Function create(
      final AccessoryLoader loader,
      final Configuration configuration,
      final Accessory.AccessoryTempData data,
      final boolean includeInactive) {
    return new AccessoryShadeFunction(loader, configuration, data, includeInactive);
  }

  @Override
  public Object apply(final Object input) {
    // An input that is not a PropertyCache throws ClassCastException here; the loader's result is
    // returned as a raw Object.
    return AccessoryLoader.readAccessory(
        loader, configuration, data, includeInactive, (PropertyCache) input);
  }
}
