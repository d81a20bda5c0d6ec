package com.talrerel.osmose.core.c.d.search;

import com.talrerel.osmose.core.cache3.PropertyCache;

/** Provides search blueprints for entities supporting identifiers natively. */
public interface IdSearch {
  /** Links of an assembly theme. */
  PropertyCache buildThemeLinksQuery(long themeId);
}
