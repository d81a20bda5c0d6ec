/*
 * Index statements for assembly_locations. For example, internalIdIndex becomes "CREATE INDEX IF
 * NOT EXISTS assembly_locations_internal_id_idx ON assembly_locations(internal_id ASC)".
 */
package com.talrerel.osmose.core.database.schema.tables;

import com.talrerel.osmose.core.database.schema.IndexSql;
import com.talrerel.osmose.core.sync.QueryBuilder.Direction;

/**
 * Indexes associated with AssemblyLocation
 */
public interface AssemblyLocationIndexes {

	public static final String internalIdIndex = IndexSql.createIndex("assembly_locations", Direction.ASC, "internal_id");
	public static final String locationTypeIndex = IndexSql.createIndex("assembly_locations", Direction.ASC, "location_type");
}
