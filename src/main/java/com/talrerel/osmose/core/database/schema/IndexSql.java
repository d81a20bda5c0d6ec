/*
 * Builds a CREATE INDEX IF NOT EXISTS statement that uses one direction for every column. The
 * index name joins the table and column names, so createIndex("t", ASC, "a", "b") gives "CREATE
 * INDEX IF NOT EXISTS t_a_b_idx ON t(a ASC,b ASC)".
 */
package com.talrerel.osmose.core.database.schema;

import com.talrerel.osmose.core.sync.QueryBuilder.Direction;

public final class IndexSql {

	public static String createIndex(String table, Direction direction, String... columns) {
		String dirString = null;
		switch (direction) {
			case DESC:
				dirString = " DESC"; break;
			case ASC:
				dirString = " ASC"; break;
			// Any Direction value other than DESC or ASC throws here, before any SQL is built.
			default: throw new IllegalArgumentException("Unsuported order by : "+direction);
		}
		StringBuilder builder = new StringBuilder("CREATE INDEX IF NOT EXISTS ");
		builder.append(table).append("_");
		for (String c : columns) {
			builder.append(c).append("_");
		}
		builder.append("idx ON ").append(table).append("(");
		// This flag puts a comma before every column except the first.
		boolean beforeAfter = false;
		for (String c : columns) {
			if (beforeAfter) {
				builder.append(",");
			}
			else beforeAfter = true;
			builder.append(c).append(dirString);
		}
		return builder.append(")").toString();
	}


}
