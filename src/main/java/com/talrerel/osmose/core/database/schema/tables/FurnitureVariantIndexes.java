/*
 * Holds one ascending index on furniture_variants_link, with variant_id as the leading column and
 * furniture_id second.
 */
package com.talrerel.osmose.core.database.schema.tables;

import com.talrerel.osmose.core.database.schema.IndexSql;
import com.talrerel.osmose.core.sync.QueryBuilder.Direction;

/**
 * Indexes associated with FurnitureVariantLinks
 */
public interface FurnitureVariantIndexes {

	public static final String variantFurnitureIndex = IndexSql.createIndex("furniture_variants_link",Direction.ASC, "variant_id","furniture_id");
}
