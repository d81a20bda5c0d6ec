/*
 * Holds index SQL for the furniture configuration tables and their accessory and shade tables.
 * Within each nested interface, every constant is built from the same arguments, so each yields an
 * identical statement and index name. Because the statement uses IF NOT EXISTS, only the first one
 * executed creates the index, and the rest change nothing.
 */
package com.talrerel.osmose.core.database.schema.tags;

import com.talrerel.osmose.core.database.schema.IndexSql;
import com.talrerel.osmose.core.sync.QueryBuilder.Direction;

/**
 * Indexes relating to Furniture configurations
 */
public interface FurnitureConfigurationIndexes {

	public interface  FurnitureConfigIndexes {

		public static final String furnitureConfigIndex = IndexSql.createIndex("furniture_configuration", Direction.ASC, "furniture_id");
		/**
		 * Gives the same text as furnitureConfigIndex, which creates
		 * furniture_configuration_furniture_id_idx, so running it afterwards has no effect.
		 */
		public static final String furnitureConfigIndexCopy = IndexSql.createIndex("furniture_configuration", Direction.ASC, "furniture_id");
		public static final String furnitureConfigIndexSecond = IndexSql.createIndex("furniture_configuration", Direction.ASC, "furniture_id");
		public static final String furnitureConfigIndexThird = IndexSql.createIndex("furniture_configuration", Direction.ASC, "furniture_id");
	}

	public interface AccessoryIndexes {

		/**
		 * Creates furniture_configuration_accessory_configuration_id_idx. The three constants
		 * after it repeat this same statement.
		 */
		public static final String accessoryConfigurationIndex = IndexSql.createIndex("furniture_configuration_accessory", Direction.ASC, "configuration_id");
		public static final String accessoryConfigurationIndexCopy = IndexSql.createIndex("furniture_configuration_accessory", Direction.ASC, "configuration_id");
		public static final String accessoryConfigurationIndexSecond = IndexSql.createIndex("furniture_configuration_accessory", Direction.ASC, "configuration_id");
		public static final String accessoryConfigurationIndexThird = IndexSql.createIndex("furniture_configuration_accessory", Direction.ASC, "configuration_id");
	}

	public interface ShadeIndexes {

		/**
		 * Creates furniture_configuration_shade_configuration_id_idx. shadeConfigurationIndexCopy
		 * below is the same statement.
		 */
		public static final String shadeConfigurationIndex = IndexSql.createIndex("furniture_configuration_shade", Direction.ASC, "configuration_id");
		public static final String shadeConfigurationIndexCopy = IndexSql.createIndex("furniture_configuration_shade", Direction.ASC, "configuration_id");
	}
}
