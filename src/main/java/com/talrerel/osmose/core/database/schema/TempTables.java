/*
 * Index SQL for the TempProjectTagLinks table on project_id. Both constants produce the same
 * statement, so once one has run, IF NOT EXISTS turns the other into a no-op.
 */
package com.talrerel.osmose.core.database.schema;

import com.talrerel.osmose.core.sync.QueryBuilder.Direction;

public interface TempTables {

	public interface TempProjectTagLinks {

		public static final String projectIdIndex = IndexSql.createIndex("TempProjectTagLinks", Direction.ASC, "project_id");
		public static final String projectIdIndexCopy = IndexSql.createIndex("TempProjectTagLinks", Direction.ASC, "project_id");
	}
}
