/*
 * Adapts accessory building to a Guava Function. The factory method captures a loader, a
 * configuration, temp data and a flag. Each apply call hands these, together with the input row,
 * to AccessoryLoader.buildAccessory, so one instance can be mapped over many rows.
 */
package com.talrerel.osmose.core.loaders;

import com.google.common.base.Function;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Accessory;

final class AccessoryFunction implements Function {
  private final AccessoryLoader loader;
  private final Configuration configuration;
  private final Accessory.AccessoryTempData data;
  private final boolean flag;

  private AccessoryFunction(final AccessoryLoader loader, final Configuration configuration, final Accessory.AccessoryTempData data,
                            final boolean flag) {
    this.loader = loader;
    this.configuration = configuration;
    this.data = data;
    this.flag = flag;
  }

  public static Function create(final AccessoryLoader loader, final Configuration configuration, final Accessory.AccessoryTempData data,
                                final boolean flag) {
    return new AccessoryFunction(loader, configuration, data, flag);
  }


  @Override
  public final Object apply(final Object input) {
    // The input must be a PropertyCache, or the cast throws a ClassCastException. The captured
    // values are passed unchanged on every call.
    return AccessoryLoader.buildAccessory(this.loader, this.configuration, this.data, this.flag, (PropertyCache)input);
  }
}
