/*
 * Holds index SQL for whitepage_capture, whitepage_capture_mask and user_capture. Within each
 * nested interface, every constant repeats the same table, direction and column, so each produces
 * the same statement and index name. When they run in sequence, only the first creates the index,
 * and IF NOT EXISTS makes every later one a no-op.
 */
package com.talrerel.osmose.core.database.schema.tags;

import com.talrerel.osmose.core.database.schema.IndexSql;
import com.talrerel.osmose.core.sync.QueryBuilder.Direction;

/**
 * Indexes relating to whitepage and user captures
 */
public interface WhitepageIndexes {

	public interface WhitepageCaptureIndexes {

		/**
		 * Creates whitepage_capture_project_id_idx, an ascending index on project_id. The five
		 * constants after it are the same statement.
		 */
		public static final String whitepageProjectIndex = IndexSql.createIndex("whitepage_capture", Direction.ASC, "project_id");
		public static final String whitepageProjectIndexCopy = IndexSql.createIndex("whitepage_capture", Direction.ASC, "project_id");
		public static final String whitepageProjectIndexSecond = IndexSql.createIndex("whitepage_capture", Direction.ASC, "project_id");
		public static final String whitepageProjectIndexThird = IndexSql.createIndex("whitepage_capture", Direction.ASC, "project_id");
		public static final String whitepageProjectIndexFourth = IndexSql.createIndex("whitepage_capture", Direction.ASC, "project_id");
		public static final String whitepageProjectIndexFifth = IndexSql.createIndex("whitepage_capture", Direction.ASC, "project_id");
	}

	public interface WhitepageCaptureMaskIndexes {

		/**
		 * Creates whitepage_capture_mask_capture_id_idx on capture_id. The two constants after it
		 * repeat this same statement.
		 */
		public static final String captureMaskIndex = IndexSql.createIndex("whitepage_capture_mask", Direction.ASC, "capture_id");
		public static final String captureMaskIndexCopy = IndexSql.createIndex("whitepage_capture_mask", Direction.ASC, "capture_id");
		public static final String captureMaskIndexSecond = IndexSql.createIndex("whitepage_capture_mask", Direction.ASC, "capture_id");
	}

	public interface UserCaptureIndexes {

		/**
		 * Creates user_capture_project_id_idx, an ascending index on project_id. The four
		 * constants after it produce the same text.
		 */
		public static final String userCaptureProjectIndex = IndexSql.createIndex("user_capture", Direction.ASC, "project_id");
		public static final String userCaptureProjectIndexCopy = IndexSql.createIndex("user_capture", Direction.ASC, "project_id");
		public static final String userCaptureProjectIndexSecond = IndexSql.createIndex("user_capture", Direction.ASC, "project_id");
		public static final String userCaptureProjectIndexThird = IndexSql.createIndex("user_capture", Direction.ASC, "project_id");
		public static final String userCaptureProjectIndexFourth = IndexSql.createIndex("user_capture", Direction.ASC, "project_id");
	}

}
