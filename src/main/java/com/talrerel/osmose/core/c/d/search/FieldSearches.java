package com.talrerel.osmose.core.c.d.search;

import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.enums.fields.FieldableType;
import java.util.Collection;

/** Implemented by DynamicFieldLinkTable. */
public interface FieldSearches {
  /** Dynamic field links of the fieldables, within one FieldableType. */
  PropertyCache buildSelectQuery(Collection<Long> fieldableIds, FieldableType fieldableType);
}
