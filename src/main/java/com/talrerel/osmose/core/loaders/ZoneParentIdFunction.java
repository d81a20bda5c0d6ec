/*
 * Stateless singleton that reads column 9 of a PropertyCache row as a long; ZoneLoader uses it as
 * its fileable id reader.
 */
package com.talrerel.osmose.core.loaders;

import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.util.functions.Function2;

final class ZoneParentIdFunction implements Function2 {

  /** Instance holder. */
  private static final ZoneParentIdFunction INSTANCE = new ZoneParentIdFunction();

  private ZoneParentIdFunction() {}

  public static Function2 instance() {
    return INSTANCE;
  }

  @Override
  public Object apply(final Object input) {
    return ((PropertyCache) input).getLong(9);
  }
}
