/*
 * Holds one composite ascending index on ecolix_configuration_matching, keyed by furniture_id
 * first and theme_id second.
 */
package com.talrerel.osmose.core.database.schema.tables;

import com.talrerel.osmose.core.database.schema.IndexSql;
import com.talrerel.osmose.core.sync.QueryBuilder.Direction;

public interface EcolixMatchingIndexes {

    public static final String furnitureThemeIndex = IndexSql.createIndex("ecolix_configuration_matching", Direction.ASC, "furniture_id", "theme_id");
}
