/*
 * Stateless singleton that reads column 17 of a PropertyCache row as a long;
 * AssemblyLocationLoader uses it as its container id reader.
 */
package com.talrerel.osmose.core.loaders;

import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.util.functions.Function2;

final class LocationIdFunction implements Function2 {

  /** Instance holder. */
  private static final LocationIdFunction INSTANCE = new LocationIdFunction();

  private LocationIdFunction() {}

  public static Function2 instance() {
    return INSTANCE;
  }

  @Override
  public Object apply(final Object input) {
    return ((PropertyCache) input).getLong(17);
  }
}
