/*
 * Holds one ascending index on ecolix_option.current_article_id, named
 * ecolix_option_current_article_id_idx.
 */
package com.talrerel.osmose.core.database.schema.tables;

import com.talrerel.osmose.core.database.schema.IndexSql;
import com.talrerel.osmose.core.sync.QueryBuilder.Direction;

/**
 * Indexes for ecolix options
 */
public interface EcolixOptionIndexes {

	public static final String currentArticleIndex = IndexSql.createIndex("ecolix_option", Direction.ASC,"current_article_id");
}
