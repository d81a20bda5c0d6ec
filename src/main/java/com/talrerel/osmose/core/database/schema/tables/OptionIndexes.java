/*
 * Holds one ascending three-column index on options, led by option_item_id.
 */
package com.talrerel.osmose.core.database.schema.tables;

import com.talrerel.osmose.core.database.schema.IndexSql;
import com.talrerel.osmose.core.sync.QueryBuilder.Direction;

public interface OptionIndexes {

	public static final String optionItemIndex = IndexSql.createIndex("options", Direction.ASC, "option_item_id","variant_reference","shade_references");
}
