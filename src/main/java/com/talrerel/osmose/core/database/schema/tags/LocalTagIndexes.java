/*
 * Holds index SQL for local_tag and local_tag_link. Each Copy constant matches its partner
 * exactly, so IF NOT EXISTS makes whichever runs second a no-op.
 */
package com.talrerel.osmose.core.database.schema.tags;

import com.talrerel.osmose.core.database.schema.IndexSql;
import com.talrerel.osmose.core.sync.QueryBuilder.Direction;

/**
 * Indexes to optimize querying tags
 */
public interface LocalTagIndexes {
	public interface LocalTagTableIndexes {

		/**
		 * Composite index with category first, so it also serves queries that filter on category
		 * alone.
		 */
		public static final String categoryNameIndex = IndexSql.createIndex("local_tag", Direction.ASC, "category","name" );
		public static final String categoryNameIndexCopy = IndexSql.createIndex("local_tag", Direction.ASC, "category","name" );
	}

	public interface LocalTagLinkIndexes {
		/**
		 * Composite index on taggable_type then taggable_id. It matches the filter used by the
		 * project delete cleanup trigger.
		 */
		public static final String taggableLinkIndex = IndexSql.createIndex("local_tag_link", Direction.ASC, "taggable_type","taggable_id" );
		public static final String tagLinkIdIndex = IndexSql.createIndex("local_tag_link", Direction.ASC, "tag_id" );
		public static final String taggableLinkIndexCopy = IndexSql.createIndex("local_tag_link", Direction.ASC, "taggable_type","taggable_id" );
		public static final String tagLinkIdIndexCopy = IndexSql.createIndex("local_tag_link", Direction.ASC, "tag_id" );
	}

}
