/*
 * Holds one composite ascending index on dynamic_field_link over fieldable_type then fieldable_id,
 * named dynamic_field_link_fieldable_type_fieldable_id_idx.
 */
package com.talrerel.osmose.core.database.schema.tables;

import com.talrerel.osmose.core.database.schema.IndexSql;
import com.talrerel.osmose.core.sync.QueryBuilder.Direction;

/**
 * Indexes relating to dynamic field links
 */
public interface DynamicFieldLinkIndexes {

	public static final String fieldableIndex = IndexSql.createIndex("dynamic_field_link", Direction.ASC, "fieldable_type", "fieldable_id");
}
