package com.talrerel.osmose.core.c.d.search;

import com.talrerel.osmose.core.cache3.PropertyCache;

/** Provides search blueprints for entities supporting identifiers natively. */
public interface IdSearch {
  /**
   * Provides {@link PropertyCache}s by <code>id</code>.
   *
   * @param id requested entity identifier.
   */
  PropertyCache byId(long id);
}
