/*
 * Holds the create-table SQL for documents and documents_temp, plus three ascending indexes on
 * documents.
 */
package com.talrerel.osmose.core.database.schema.tables;

import com.talrerel.osmose.core.database.schema.IndexSql;
import com.talrerel.osmose.core.sync.QueryBuilder.Direction;

public interface DocumentTables {
	public static final String documentsTable = DocumentTableFactory.createTableSql("documents");
	/**
	 * This index and fileTypeIndex cover the same three columns in a different order. Each one
	 * therefore serves lookups that start with a different leading column.
	 */
	public static final String fileableIndex = IndexSql.createIndex("documents",Direction.ASC,"fileable_id","file_type","fileable_type");
	public static final String fileTypeIndex = IndexSql.createIndex("documents",Direction.ASC,"file_type","fileable_type","fileable_id");
	public static final String downloadedIndex = IndexSql.createIndex("documents",Direction.ASC,"downloaded","ignored");

	public interface TempDocumentTables {
		public static final String documentsTempTable = DocumentTableFactory.createTableSql("documents_temp");
	}

	public final class DocumentTableFactory {
		/**
		 * Both tables are built from this one column list, so documents and documents_temp always
		 * share the same layout. _id is the integer primary key.
		 */
		static String createTableSql(String tableName) {
			return "CREATE TABLE " + tableName + " (_id INTEGER PRIMARY KEY,url VARCHAR,size INTEGER,position INTEGER," +
					"fileable_id INTEGER,fileable_type VARCHAR,file_type VARCHAR,directory VARCHAR,downloaded BOOLEAN,ignored BOOLEAN," +
					"last_modification DATETIME )";
		}
	}
}
