/*
 * Holds one ascending three-column index on option_items, led by item_reference, then link_type
 * and furniture_reference.
 */
package com.talrerel.osmose.core.database.schema.tables;

import com.talrerel.osmose.core.database.schema.IndexSql;
import com.talrerel.osmose.core.sync.QueryBuilder.Direction;

public interface OptionItemIndexes {

	public static final String itemReferenceIndex = IndexSql.createIndex("option_items", Direction.ASC, "item_reference","link_type","furniture_reference");
}
