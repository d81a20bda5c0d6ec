package com.talrerel.osmose.core.c.d.search;

import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.enums.fields.FieldableType;

import java.util.Collection;

public interface FieldSearches {
  /**
   * Each call filters fields by identifier within one FieldableType.
   */
  PropertyCache search(Collection<Long> fieldIds, FieldableType fieldableType);
}
