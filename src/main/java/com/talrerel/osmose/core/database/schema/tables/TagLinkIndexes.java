/*
 * Holds two ascending indexes on tag_links. One is a composite on taggable_type then taggable_id,
 * and the other is on tag_id alone.
 */
package com.talrerel.osmose.core.database.schema.tables;

import com.talrerel.osmose.core.database.schema.IndexSql;
import com.talrerel.osmose.core.sync.QueryBuilder.Direction;

public interface TagLinkIndexes {

	public static final String taggableIndex = IndexSql.createIndex("tag_links", Direction.ASC,"taggable_type", "taggable_id");
	public static final String tagIdIndex = IndexSql.createIndex("tag_links", Direction.ASC,"tag_id");
}
