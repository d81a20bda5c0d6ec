/*
 * Adapts a fixed set of arguments into a Guava Function that reads accessories at one location for
 * each cursor it is given. create captures the loader, configuration, location, temp data and
 * inactive flag. apply casts its input to PropertyCache, forwards all of them to
 * AccessoryLoader.readAccessoriesAtLocation and returns that result. The same data instance goes
 * to every apply call.
 */
package com.talrerel.osmose.core.loaders;

import com.google.common.base.Function;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Accessory;

/**
 * Equivalent to a Function&lt;PropertyCache, Accessory&gt; that returns
 * AccessoryLoader.readAccessoriesAtLocation(loader, configuration, location, data,
 * includeInactive, input).
 */
final class AccessoryLocationFunction implements Function {

  /** Loader. */
  private final AccessoryLoader loader;

  /** Configuration. */
  private final Configuration configuration;

  /** Location. */
  private final PartInstance.PartLocation location;

  /** DTO. */
  private final Accessory.AccessoryTempData data;

  /** Load inactive Accessories instances. */
  private final boolean includeInactive;

  /** Instance constructor. */
  private AccessoryLocationFunction(
      final AccessoryLoader loader,
      final Configuration configuration,
      final PartInstance.PartLocation location,
      final Accessory.AccessoryTempData data,
      final boolean includeInactive) {
    this.loader = loader;
    this.configuration = configuration;
    this.location = location;
    this.data = data;
    this.includeInactive = includeInactive;
  }

  /**
   * This is the only way to build an instance, since the constructor is private; the raw Function
   * return type leaves input and output untyped for callers.
   */
  public static Function create(
      final AccessoryLoader loader,
      final Configuration configuration,
      final PartInstance.PartLocation location,
      final Accessory.AccessoryTempData data,
      final boolean includeInactive) {
    return new AccessoryLocationFunction(
        loader, configuration, location, data, includeInactive);
  }

  @Override
  public Object apply(final Object input) {
    // The input must be a PropertyCache; any other object fails the cast with a ClassCastException
    // before the loader is called.
    return AccessoryLoader.readAccessoriesAtLocation(
        loader, configuration, location, data, includeInactive, (PropertyCache) input);
  }
}
