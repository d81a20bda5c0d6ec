/*
 * Builds SQL statement text by appending fragments to one shared StringBuilder through chained
 * calls, with static helpers that quote literals, write columns as table.column, and render
 * comparisons and IN lists. Four flags record whether a SELECT list, FROM list, condition or ORDER
 * BY has started, so a repeated call writes a comma or AND instead of the keyword again. Nothing
 * is reordered, so calls must come in SQL clause order: select, from, joins, where, group by,
 * having, order by. Conditions gathers comparisons into one bracketed AND/OR group, and Join
 * gathers the parts of an ON clause. Nested builders are embedded through their toString text.
 */
package com.talrerel.osmose.core.sync;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.util.Pair;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class QueryBuilder {
  /**
   * Sort order for orderBy; a DESC value writes " DESC " and any other value writes " ASC ".
   */
  public enum Direction {
    ASC,
    DESC
  }

  /**
   * Each constant carries the operator text written between a column and its value; LIKE carries
   * surrounding spaces because the operator is written with no padding, giving "t.c LIKE '%x%'"
   * rather than "t.cLIKE'%x%'".
   */
  public enum Comparison {
    EQUAL("="),
    NOTEQUAL("!="),
    LESS("<"),
    LESS_OR_EQUAL("<="),
    LIKE(" LIKE "),
    MORE(">"),
    MORE_OR_EQUAL(">=");

    private final String operator;

    Comparison(final String operator) {
      this.operator = operator;
    }

    /**
     * Conditions rendering appends the constant itself, so this must return the bare operator;
     * appendJoin and appendComparison read the field directly and get the same text.
     */
    @Override
    public final String toString() {
      return operator;
    }
  }

  /**
   * Set by every select* method; the first one writes " SELECT " and each later one writes "," so
   * several calls build a single column list.
   */
  private boolean hasColumns;
  /**
   * Lets repeated from calls extend one FROM list with commas.
   */
  private boolean hasFrom;
  /**
   * Public, so callers can read or reset it; it decides whether the next condition opens with "
   * WHERE " or joins the existing one with " AND " (" OR " for orWhere).
   */
  public boolean hasCondition;
  /**
   * Makes the second and later orderBy calls write " , " instead of another " ORDER BY ".
   */
  private boolean hasOrder;
  /**
   * The statement text under construction; it is public and every builder method appends to its
   * end.
   */
  public final StringBuilder sql;

  /**
   * The size is only the builder's starting capacity; the text can grow past it.
   */
  private QueryBuilder(final int size) {
    sql = new StringBuilder(size);
  }

  public static QueryBuilder create(final int size) {
    return new QueryBuilder(size);
  }

  // Joins the conditions with AND
  public static String and(final String... conditions) {
    // Appends " AND " before every entry except the first, so ("a=1","b=2") gives "a=1 AND b=2",
    // one entry comes back unchanged and an empty array gives "". The entries are not bracketed.
    final StringBuilder sql = new StringBuilder(30 * 3);
    for (int i = 0, ii = conditions.length, started = 0; i < ii; i++) {
      final String condition = conditions[i];
      if (started != 0) {
        sql.append(" AND ");
      }
      sql.append(condition);
      started = 1;
    }
    return sql.toString();
  }

  public static String whereInClause(final String table, final String column, final Collection<?> list) {
    // Yields a standalone fragment such as "t.id IN(1,2,'x')"; null elements are dropped by
    // appendValues, so a list holding only nulls gives "t.id IN()".
    final StringBuilder sql = new StringBuilder(list.size() * 3);
    appendColumn(sql, table, column).append(" IN(");
    appendValues(sql, list);
    return sql.append(")").toString();
  }

  public static String whereEqualsClause(final String table, final String column, final Long value) {
    final StringBuilder sql = new StringBuilder(20);
    // A null value renders "t.c IS NULL" rather than "t.c=null"; otherwise the Long is written
    // unquoted, e.g. 7 gives "t.c=7".
    appendComparison(sql, table, column, Comparison.EQUAL, value == null ? null : value.toString(), false);
    return sql.toString();
  }

  // <>=====<<SELECT>>======================================================<>
  // Add 'tableName.col1,tableName.col2,...'
  public final QueryBuilder select(final String tableName, final boolean distinct, final String... columns) {
    // DISTINCT can only be written by the call that opens the list; on a later call the flag is
    // ignored because the keyword is already written.
    if (!hasColumns) {
      sql.append(distinct ? " SELECT DISTINCT " : " SELECT ");
    } else {
      sql.append(",");
    }
    // With no column names the whole table is selected, e.g. select("t", false) gives " SELECT t.*
    // ".
    if (columns.length <= 0) {
      sql.append(tableName).append(".* ");
    }
    // Each name is qualified with the table and a comma goes between names but not after the last
    // one: ("t", false, "a", "b") gives " SELECT t.a,t.b".
    for (int i = 0, size = columns.length; i < size; i++) {
      final String col = columns[i];
      appendColumn(sql, tableName, col);
      if (i + 1 < size) {
        sql.append(",");
      }
    }
    hasColumns = true;
    return this;
  }

  public final QueryBuilder selectLong(final long value, final boolean distinct) {
    if (!hasColumns) {
      sql.append(distinct ? " SELECT DISTINCT " : " SELECT ");
    } else {
      sql.append(",");
    }
    // The number becomes a constant column, e.g. selectLong(1, false) gives " SELECT 1".
    sql.append(value);
    hasColumns = true;
    return this;
  }

  public final QueryBuilder selectCast(final QueryBuilder query, final String as) {
    if (!hasColumns) {
      sql.append(" SELECT ");
    } else {
      sql.append(",");
    }
    // The subquery is written in its own brackets inside CAST, e.g. " CAST(( SELECT ...) AS x)"
    // where x is the text passed in as; this opener never writes DISTINCT.
    sql.append(" CAST((").append(query.toString()).append(") AS ").append(as).append(")");
    hasColumns = true;
    return this;
  }

  public final QueryBuilder selectSum(final String tableName, final String column) {
    if (!hasColumns) {
      sql.append(" SELECT ");
    } else {
      sql.append(",");
    }
    // The column is qualified inside the function, e.g. " SELECT  SUM(t.amount)".
    sql.append(" SUM(");
    appendColumn(sql, tableName, column).append(")");
    hasColumns = true;
    return this;
  }

  // Add Count(col)
  public final QueryBuilder selectCount(final String tableName, final String column, final boolean isDistinct) {
    // Qualifies the column into a temporary builder, then hands the text to the string overload,
    // so both overloads share one list-opening rule.
    return selectCount(appendColumn(new StringBuilder(16), tableName, column).toString(), isDistinct);
  }

  public final QueryBuilder selectCount(final String col, final boolean isDistinct) {
    if (!hasColumns) {
      sql.append(" SELECT ");
    } else {
      sql.append(",");
    }
    // The column text is written unchanged here, so callers may pass "*" or an already qualified
    // name; with isDistinct it gives "COUNT(DISTINCT t.c)".
    sql.append("COUNT(").append(isDistinct ? "DISTINCT " : "").append(col).append(")");
    hasColumns = true;
    return this;
  }

  public final QueryBuilder selectMax(final String tableName, final String column) {
    if (!hasColumns) {
      sql.append(" SELECT ");
    } else {
      sql.append(",");
    }
    // Unlike selectSum, no space is written before MAX, so a following column comes out as
    // ",MAX(t.c)".
    sql.append("MAX(");
    appendColumn(sql, tableName, column);
    sql.append(")");
    hasColumns = true;
    return this;
  }

  public final QueryBuilder selectMin(final String tableName, final String column) {
    if (!hasColumns) {
      sql.append(" SELECT ");
    } else {
      sql.append(",");
    }
    // Same layout as selectMax, giving e.g. " SELECT MIN(t.c)".
    sql.append("MIN(");
    appendColumn(sql, tableName, column);
    sql.append(")");
    hasColumns = true;
    return this;
  }

  // <>=====<<FROM>>===========================================================<>
  // Tables are appended separated by commas
  public final QueryBuilder from(final String... tables) {
    // A second from call continues the list, so from("a") then from("b","c") gives " FROM a,b,c";
    // table names are written unchanged, which also allows aliases such as "t AS x".
    if (!hasFrom) {
      sql.append(" FROM ");
    } else {
      sql.append(",");
    }
    for (int i = 0, ii = tables.length; i < ii; i++) {
      final String table = tables[i];
      if (i > 0) {
        sql.append(",");
      }
      sql.append(table);
    }
    hasFrom = true;
    return this;
  }

  // <>=====<<WHERE>>=========================================================<>
    // On left part
    public final QueryBuilder whereEqualsColumn(final String tableName, final String column, final String fromTableName, final String fromColumnName) {
      // The right-hand side is a qualified column, not a literal, so it is passed unquoted:
      // ("a","id","b","a_id") gives "a.id=b.a_id".
      return where(tableName, column, Comparison.EQUAL, appendColumn(new StringBuilder(4 * 4), fromTableName, fromColumnName).toString());
    }

   public final QueryBuilder where(final String tableName, final String column, final String value) {
    // The string is quoted and inner single quotes are doubled; a null string leaves quote
    // returning null, which renders "IS NULL".
    return where(tableName, column, Comparison.EQUAL, quote(value));
  }

  public final QueryBuilder where(final String tableName, final String column, final Boolean isTrue) {
    // True is written as 1 and false as 0; null renders "t.c IS NULL".
    return where(tableName, column, Comparison.EQUAL, isTrue != null ? isTrue ? "1" : "0" : null);
  }

  public final QueryBuilder where(final String tableName, final String column, final Comparison comparison, final Float value) {
    // String.valueOf gives Java's float text, e.g. 2.5f becomes 2.5, written unquoted.
    return where(tableName, column, comparison, value == null ? null : String.valueOf(value));
  }

  public final QueryBuilder where(final String tableName, final String column, final Long value) {
    // Goes through the Comparison overload below, where a null Long renders "IS NULL".
    return where(tableName, column, Comparison.EQUAL, value);
  }

  public final QueryBuilder where(final String tableName, final String column, final Comparison comparison, final Long value) {
    return where(tableName, column, comparison, value == null ? null : String.valueOf(value));
  }

  public final QueryBuilder whereNotNull(final String tableName, final String column) {
    // There is no operand to compare, so appendComparison is bypassed and the test is written
    // directly.
    sql.append(hasCondition ? " AND " : " WHERE ");
    appendColumn(sql, tableName, column).append(" IS NOT NULL ");
    hasCondition = true;
    return this;
  }

    public final QueryBuilder whereOrNull(final String tableName, final String thisKey, final Comparison comparison, final Float value) {
      // Same as the String overload below, with the Float turned into unquoted text first.
      return whereOrNull(tableName, thisKey, comparison, value == null ? null : String.valueOf(value));
    }

    /**
     * The value is written exactly as given, so quoting is the caller's job; only the typed
     * overloads above convert their argument, and a null still renders "IS NULL".
     */
    public final QueryBuilder where(final String tableName, final String column, final Comparison comparison, String value) {
      appendComparison(
        sql.append(hasCondition ? " AND " : " WHERE ")
      , tableName, column, comparison, value, false);
      hasCondition = true;
      return this;
    }

    public final QueryBuilder whereOrNull(final String tableName, final String thisKey, final Comparison comparison, String otherTableValue) {
      // Passing orNull as true wraps a non-null comparison so rows with no value also match:
      // ("t","k",MORE,"5") gives "(t.k>5 OR t.k IS NULL )".
      appendComparison(
        sql.append(hasCondition ? " AND " : " WHERE ")
      , tableName, thisKey, comparison, otherTableValue, true);
      hasCondition = true;
      return this;
    }

    // On right part
    public final QueryBuilder whereIn(final String tableName, final String column, final Iterable<?> values) {
      // Unlike whereInClause, this joins the statement's condition chain; numbers are written raw
      // and other values quoted.
      sql.append(hasCondition ? " AND " : " WHERE ");
      appendColumn(sql, tableName, column).append(" IN(");
      appendValues(sql, values);
      sql.append(")");
      hasCondition = true;
      return this;
    }

    /**
     * The snapshot of hasCondition lets an empty Conditions leave both the text and the flag
     * unchanged.
     */
    public final QueryBuilder where(final Conditions conditions) {
      boolean hadCondition = hasCondition;
      if (!conditions.conditions.isEmpty() || !conditions.altConditions.isEmpty()) {
        // The group is bracketed so its inner OR cannot bind to conditions outside it.
        sql.append(hadCondition ? " AND (" : " WHERE (");
        final Iterator<Pair<Comparison, Pair<String, String>>> conditionsIterator = conditions.conditions.iterator();
        while (conditionsIterator.hasNext()) {
          final Pair<Comparison, Pair<String, String>> condition = conditionsIterator.next();
          // A null value was stored where the caller passed null, and it becomes an IS NULL test
          // whatever comparison was given.
          if (condition.second.second == null) {
            sql.append(condition.second.first).append(" IS NULL ");
          } else {
            sql.append(condition.second.first).append(condition.first).append(condition.second.second);
          }
          if (conditionsIterator.hasNext()) {
            sql.append(" AND ");
          }
        }
        // When both lists are filled, the OR alternatives form one nested group after the AND
        // list: forAnd-built a=1, b=2 plus alternatives c=3, d=4 give "(a=1 AND b=2 AND (c=3 OR
        // d=4))".
        if (!conditions.conditions.isEmpty() && !conditions.altConditions.isEmpty()) {
          sql.append(" AND (");
        }
        final Iterator<Pair<Comparison, Pair<String, String>>> altConditionsIterator = conditions.altConditions.iterator();
        while (altConditionsIterator.hasNext()) {
          final Pair<Comparison, Pair<String, String>> condition = altConditionsIterator.next();
          if (condition.second.second == null) {
            sql.append(condition.second.first).append(" IS NULL ");
          } else {
            sql.append(condition.second.first).append(condition.first).append(condition.second.second);
          }
          if (altConditionsIterator.hasNext()) {
            // Alternatives are separated by OR, while the entries of the first list are separated
            // by AND.
            sql.append(" OR ");
          }
        }
        if (!conditions.conditions.isEmpty() && !conditions.altConditions.isEmpty()) {
          sql.append(")");
        }
        sql.append(")");
        // Only set when something was appended, which keeps the next condition from opening with a
        // stray AND.
        hadCondition = true;
      }
      hasCondition = hadCondition;
      return this;
    }

  public final QueryBuilder orWhere(final Conditions conditions) {
    boolean hadCondition = hasCondition;
    if (!conditions.conditions.isEmpty() || !conditions.altConditions.isEmpty()) {
      // The same rendering as where(Conditions), but the group is joined to earlier conditions by
      // OR, giving e.g. " WHERE x.a=1 OR (b=2)"; with no earlier condition it opens the WHERE
      // clause.
      sql.append(hadCondition ? " OR (" : " WHERE (");
      final Iterator<Pair<Comparison, Pair<String, String>>> conditionsIterator = conditions.conditions.iterator();
      while (conditionsIterator.hasNext()) {
        final Pair<Comparison, Pair<String, String>> condition = conditionsIterator.next();
        if (condition.second.second == null) {
          sql.append(condition.second.first).append(" IS NULL ");
        } else {
          sql.append(condition.second.first).append(condition.first).append(condition.second.second);
        }
        if (conditionsIterator.hasNext()) {
          sql.append(" AND ");
        }
      }
      if (!conditions.conditions.isEmpty() && !conditions.altConditions.isEmpty()) {
        sql.append(" AND (");
      }
      final Iterator<Pair<Comparison, Pair<String, String>>> altConditionsIterator = conditions.altConditions.iterator();
      while (altConditionsIterator.hasNext()) {
        final Pair<Comparison, Pair<String, String>> condition = altConditionsIterator.next();
        if (condition.second.second == null) {
          sql.append(condition.second.first).append(" IS NULL ");
        } else {
          sql.append(condition.second.first).append(condition.first).append(condition.second.second);
        }
        if (altConditionsIterator.hasNext()) {
          sql.append(" OR ");
        }
      }
      if (!conditions.conditions.isEmpty() && !conditions.altConditions.isEmpty()) {
        sql.append(")");
      }
      sql.append(")");
      hadCondition = true;
    }
    hasCondition = hadCondition;
    return this;
  }

  public final QueryBuilder whereExists(final QueryBuilder other) {
    // The inner builder's text is embedded as written; it is typically a correlated select that
    // refers to this query's tables.
    sql.append(hasCondition ? " AND EXISTS (" : " WHERE EXISTS (").append(other.toString()).append(")");
    hasCondition = true;
    return this;
  }

  public final QueryBuilder whereNotExists(final QueryBuilder other) {
    // Mirror of whereExists with NOT, sharing the same AND or WHERE prefix rule.
    sql.append(hasCondition ? " AND NOT EXISTS (" : " WHERE NOT EXISTS (").append(other.toString()).append(")");
    hasCondition = true;
    return this;
  }

  public final QueryBuilder caseWhenExists(final QueryBuilder other) {
    // Neither a SELECT keyword nor a comma is written and hasColumns is left unchanged, so the
    // caller must place this inside a column list by hand.
    sql.append(" CASE WHEN EXISTS (").append(other.toString()).append(") THEN 1 ELSE 0 END ");
    return this;
  }

  // <>=====<<GROUPBY>>======================================================<>
  public final QueryBuilder groupBy(final String tableName, final String column) {
    // Writes the keyword on every call and sets no flag, so a single grouping column per statement
    // is what this supports.
    sql.append(" GROUP BY ");
    appendColumn(sql, tableName, column);
    return this;
  }

  // <>=====<<HAVING>>======================================================<>
  public final QueryBuilder having(final Comparison comparison, final long count) {
    // The comparison's toString supplies the operator, e.g. (MORE, 1) gives " HAVING COUNT(*)>1".
    sql.append(" HAVING COUNT(*)").append(comparison).append(String.valueOf(count));
    return this;
  }

  // <>=====<<UNION>>=================================================<>
  public final QueryBuilder union(final QueryBuilder other) {
    // The other statement is appended after the keyword; a later orderBy on this builder is
    // therefore written after the union.
    sql.append(" UNION ").append(other.toString());
    return this;
  }

  // <>=====<<INNER JOIN>>===========================================<>
  // JOIN tableName ON (firstTableName.firstColumnName = secondTableName.secondColumnName)
  public final QueryBuilder join(final Join join) {
    // The Join object holds all ON clause parts; appendJoin renders them and only the keyword
    // differs between the two join kinds.
    return appendJoin(join, " INNER JOIN ");
  }

  // <>=====<<LEFT OUTER JOIN>>===========================================<>
  // JOIN tableName ON (firstTableName.firstColumnName = secondTableName.secondColumnName)
  public final QueryBuilder leftJoin(final Join join) {
    // Same rendering as join, but rows of the left side are kept when no row of the joined table
    // matches.
    return appendJoin(join, " LEFT OUTER JOIN ");
  }

  private QueryBuilder appendJoin(final Join join, final String joinClause) {
    final boolean hasAlias = join.alias != null;
    // The alias, when present, is used to qualify the joined column: new
    // Join("b","x","id","a","b_id") gives " INNER JOIN b AS x ON (x.id = a.b_id".
    sql.append(joinClause).append(join.table).append(hasAlias ? " AS " + join.alias : "").append(" ON (");
    // If OR alternatives exist, the key equality and the alternatives are bracketed together so
    // the later AND parts apply to the whole OR.
    if (!join.orOn.isEmpty()) {
      sql.append("(");
    }
    appendColumn(sql, hasAlias ? join.alias : join.table, join.column).append(" = ").append(join.targetColumn);
    // Each alternative is a column already qualified by the Join; a null value becomes an IS NULL
    // test.
    for (final Pair<Comparison, Pair<String, String>> or : join.orOn) {
      sql.append(" OR ").append(or.second.first);
      if (or.second.second == null) {
        sql.append(" IS NULL ");
      } else {
        sql.append(or.first.operator).append(or.second.second);
      }
    }
    if (!join.orOn.isEmpty()) {
      sql.append(")");
    }
    // Extra equality or comparison tests added through the Join's where methods; their values are
    // stored already quoted or raw, as each overload chose.
    for (final Pair<Comparison, Pair<String, String>> and : join.andOn) {
      sql.append(" AND ").append(and.second.first);
      if (and.second.second == null) {
        sql.append(" IS NULL ");
      } else {
        sql.append(and.first.operator).append(and.second.second);
      }
    }
    for (final Pair<Comparison, Pair<String, String>> andNull : join.andOrNull) {
      sql.append(" AND ");
      if (andNull.second.second == null) {
        sql.append(andNull.second.first).append(" IS NULL ");
      } else {
        // Matches either the comparison or a missing value, e.g. "(t.c=5 OR t.c IS NULL )".
        sql
          .append("(")
          .append(andNull.second.first)
          .append(andNull.first.operator)
          .append(andNull.second.second)
          .append(" OR ")
          .append(andNull.second.first)
          .append(" IS NULL )")
        ;
      }
    }
    for (final Pair<String, String> inClause : join.inClauses) {
      // The second part is already a bracketed list built by Join.whereIn, e.g. " AND t.c IN
      // (1,2)".
      sql.append(" AND ").append(inClause.first).append(" IN ").append(inClause.second);
    }
    // Each Conditions is rendered like where(Conditions) but always joined with AND; an empty one
    // writes nothing.
    for (final Conditions andCondition : join.andConditions) {
        if (!andCondition.conditions.isEmpty() || !andCondition.altConditions.isEmpty()) {
          sql.append(" AND (");
          final Iterator<Pair<Comparison, Pair<String, String>>> conditionsIterator = andCondition.conditions.iterator();
          while (conditionsIterator.hasNext()) {
            final Pair<Comparison, Pair<String, String>> condition = conditionsIterator.next();
            if (condition.second.second == null) {
              sql.append(condition.second.first).append(" IS NULL ");
            } else {
              sql.append(condition.second.first).append(condition.first).append(condition.second.second);
            }
            if (conditionsIterator.hasNext()) {
              sql.append(" AND ");
            }
          }
          if (!andCondition.conditions.isEmpty() && !andCondition.altConditions.isEmpty()) {
            sql.append(" AND (");
          }
          final Iterator<Pair<Comparison, Pair<String, String>>> altConditionsIterator = andCondition.altConditions.iterator();
          while (altConditionsIterator.hasNext()) {
            final Pair<Comparison, Pair<String, String>> condition = altConditionsIterator.next();
            if (condition.second.second == null) {
              sql.append(condition.second.first).append(" IS NULL ");
            } else {
              sql.append(condition.second.first).append(condition.first).append(condition.second.second);
            }
            if (altConditionsIterator.hasNext()) {
              sql.append(" OR ");
            }
          }
          if (!andCondition.conditions.isEmpty() && !andCondition.altConditions.isEmpty()) {
            sql.append(")");
          }
          sql.append(")");
        }
    }
    // Same rendering joined with OR; since it comes after the AND parts it binds loosely, which
    // can widen the ON clause for every row.
    for (final Conditions andCondition : join.orConditions) {
        if (!andCondition.conditions.isEmpty() || !andCondition.altConditions.isEmpty()) {
          sql.append(" OR (");
          final Iterator<Pair<Comparison, Pair<String, String>>> conditionsIterator = andCondition.conditions.iterator();
          while (conditionsIterator.hasNext()) {
            final Pair<Comparison, Pair<String, String>> condition = conditionsIterator.next();
            if (condition.second.second == null) {
              sql.append(condition.second.first).append(" IS NULL ");
            } else {
              sql.append(condition.second.first).append(condition.first).append(condition.second.second);
            }
            if (conditionsIterator.hasNext()) {
              sql.append(" AND ");
            }
          }
          if (!andCondition.conditions.isEmpty() && !andCondition.altConditions.isEmpty()) {
            sql.append(" AND (");
          }
          final Iterator<Pair<Comparison, Pair<String, String>>> altConditionsIterator = andCondition.altConditions.iterator();
          while (altConditionsIterator.hasNext()) {
            final Pair<Comparison, Pair<String, String>> condition = altConditionsIterator.next();
            if (condition.second.second == null) {
              sql.append(condition.second.first).append(" IS NULL ");
            } else {
              sql.append(condition.second.first).append(condition.first).append(condition.second.second);
            }
            if (altConditionsIterator.hasNext()) {
              sql.append(" OR ");
            }
          }
          if (!andCondition.conditions.isEmpty() && !andCondition.altConditions.isEmpty()) {
            sql.append(")");
          }
          sql.append(")");
        }
    }
    // Closes the bracket opened after ON.
    sql.append(")");
    return this;
  }

  // <>=====<<ORDER BY>>======================================================<>
  public final QueryBuilder orderBy(final String tableName, final String column, final Direction direction) {
    // Several calls build one list, e.g. ("t","a",DESC) then ("t","b",ASC) give " ORDER BY t.a
    // DESC  , t.b ASC ".
    sql.append(hasOrder ? " , " : " ORDER BY ");
    appendColumn(sql, tableName, column);
    // Switching on a null enum throws NullPointerException, so direction must not be null.
    switch (direction) {
      case DESC:
        sql.append(" DESC ");
        break;
      case ASC:
      default:
        sql.append(" ASC ");
        break;
    }
    hasOrder = true;
    return this;
  }

  // <>=====<<INSERT INTO>>===========================================<>
  // INSERT INTO tableName(col1,col2) queryBuilder.toString()
  public final QueryBuilder insertInto(final String tableName, final QueryBuilder query, final String... columns) {
    // columns must hold at least one entry: ("t", q, "a", "b") gives INSERT INTO t(a,b) followed
    // by the text of q.
    sql.append("INSERT INTO ").append(tableName);
    // Column names are written unqualified, as the INSERT column list requires.
    sql.append("(");
    for (int i = 0, size = columns.length; i < size; i++) {
      sql.append(columns[i]);
      if (i + 1 < size) {
        sql.append(",");
      } else {
        sql.append(")");
      }
    }
    // The source query follows the column list, so its SELECT list must give values in the same
    // order and count as the columns.
    sql.append(" ").append(query.toString());
    return this;
  }

  @Override
  public final String toString() {
    return sql.toString();
  }

  // <>=====<<STATIC UTILITIES>>==================================================<>
  public static StringBuilder appendColumn(final StringBuilder sql, final String tableName, final String column) {
    // Qualifies a column as "table.column" on the given builder and returns that builder, letting
    // callers chain further appends.
    return sql.append(tableName).append(".").append(column);
  }

  public static String contains(final String value) {
    // Wraps the value in % wildcards for a substring match before quoting: "ab" gives "'%ab%'";
    // null stays null so it renders as IS NULL.
    return value == null ? null : quote("%" + value + "%");
  }

  /**
   * Produces an SQL string literal; null stays null so comparisons built from it turn into IS NULL
   * tests.
   */
  public static String quote(final String value) {
    if (value == null) {
      return null;
    }
    final StringBuilder sql = new StringBuilder(value.length() + 4 /*the two quotes and 2 escaping quotes*/);
    sql.append('\'');
    // Quotes inside the value are doubled so the literal cannot end early: O'Neil gives 'O''Neil';
    // values without a quote skip the per-character loop.
    if (value.indexOf('\'') != -1) {
      for (int i = 0, ii = value.length(); i < ii; i++) {
        final char c = value.charAt(i);
        if (c == '\'') {
          sql.append('\'');
        }
        sql.append(c);
      }
    } else {
      sql.append(value);
    }
    sql.append('\'');
    return sql.toString();
  }

  public static void appendComparison(final StringBuilder sql, final String tableName, final String column, final Comparison comparison, final String value, boolean orNull) {
    // A null value always renders an IS NULL test and ignores both the comparison and orNull.
    if (value == null) {
      appendColumn(sql, tableName, column);
      sql.append(" IS NULL");
    } else {
      if (orNull) {
        sql.append("(");
      }
      appendColumn(sql, tableName, column);
      sql.append(comparison.operator).append(value);
      if (orNull) {
        sql.append(" OR ");
        appendColumn(sql, tableName, column);
        sql.append(" IS NULL )");
      }
    }
  }

  public static StringBuilder appendValues(final StringBuilder sql, final Iterable<?> values) {
    final Iterator<?> iterator = values.iterator();
    boolean started = false;
    while (iterator.hasNext()) {
      final Object value = iterator.next();
      // Null elements are skipped and the started flag keeps a comma off the front even when
      // leading elements were null: [null, 3, "x"] gives "3,'x'".
      if (value != null) {
        if (started) {
          sql.append(",");
        }
        // Number subclasses are written as their toString text without quotes; anything else,
        // including a Boolean, is quoted from its toString text.
        if (value instanceof Number) {
          sql.append(value.toString());
        } else {
          sql.append(quote(value.toString()));
        }
        started = true;
      }
    }
    return sql;
  }

  /**
   * Holds comparisons as (operator, (qualified column, value text)) pairs; entries in conditions
   * are joined by AND and entries in altConditions by OR when rendered by QueryBuilder or
   * appendJoin.
   */
  public static final class Conditions {
    private final List<Pair<Comparison, Pair<String, String>>> conditions = Lists.newArrayListWithCapacity(4);
    private final List<Pair<Comparison, Pair<String, String>>> altConditions = Lists.newArrayListWithCapacity(4);
    /**
     * Points at one of the two lists for the lifetime of the object, so add always files into the
     * list picked by the factory method.
     */
    private final List<Pair<Comparison, Pair<String, String>>> target;
    private final boolean alternative;

    private Conditions(final boolean alternative) {
      this.alternative = alternative;
      this.target = this.alternative ? altConditions : conditions;
    }

    // <>=====<<STATIC CONSTRUCTORS>>============================================<>
    public static Conditions forOr() {
      // Entries added through where or whereLike land in the OR list.
      return new Conditions(true);
    }

    /**
     * Entries added through where or whereLike land in the AND list.
     */
    public static Conditions forAnd() {
      return new Conditions(false);
    }

    private Conditions add(final String tableName, final String column, final Comparison comparison, final String value) {
      return addTo(target, tableName, column, comparison, value);
    }

    private Conditions addTo(final List<Pair<Comparison, Pair<String, String>>> conditions, final String tableName, final String column, final Comparison comparison, final String value) {
      // The column is qualified once here, so the renderers write the stored text unchanged.
      conditions.add(new Pair<>(comparison, new Pair<>(appendColumn(new StringBuilder(16), tableName, column).toString(), value)));
      return this;
    }

    // <>=====<<WHEREs>>======================================================<>
    public final Conditions where(final String tableName, final String column, final Comparison comparison, final String value) {
      // String values are quoted here, unlike QueryBuilder's four-argument where; with LIKE the
      // value is also wrapped in % wildcards, and a null value is stored as null.
      return add(tableName, column, comparison, comparison.equals(Comparison.LIKE) ? contains(value) : quote(value));
    }

    public final Conditions where(final String tableName, final String column, final Long value) {
      // Numbers are stored unquoted; null is kept as null so rendering gives IS NULL.
      return add(tableName, column, Comparison.EQUAL, value == null ? null : String.valueOf(value));
    }

    public final Conditions where(final String tableName, final String column, final Comparison comparison, final Float value) {
      return add(tableName, column, comparison, value == null ? null : String.valueOf(value));
    }

    public final Conditions where(final String tableName, final String column, final Boolean value) {
      // Booleans reuse the Long overload as 1 or 0, or null for IS NULL.
      return where(tableName, column, value == null ? null : (value ? 1L : 0L));
    }

    // <>=====<<WHERE LIKEs>>======================================================<>
    public final Conditions whereLike(final String tableName, final String column, final String value) {
      // Always uses LIKE with % wildcards and files into the target list, so on a forOr object
      // each call adds one OR alternative.
      return add(tableName, column, Comparison.LIKE, contains(value));
    }

    public final Conditions whereWords(final String tableName, final String column, final String value) {
      // Splitting on single spaces means two spaces in a row yield an empty word, whose pattern
      // '%%' matches any non-null value.
      final String[] splittedText = value.split(" ");
      for (final String word : splittedText) {
        // Words go into the AND list whatever the factory chose, so every word must occur: "red
        // car" gives "t.c LIKE '%red%' AND t.c LIKE '%car%'".
        addTo(conditions, tableName, column, Comparison.LIKE, contains(word));
      }
      return this;
    }
  }

  /**
   * Collects one join's ON clause: the key equality from the constructor plus optional AND, OR and
   * IN parts that appendJoin renders in a fixed order.
   */
  public final static class Join {
    private final List<Pair<Comparison, Pair<String, String>>> orOn = Lists.newArrayListWithCapacity(1);
    private final List<Pair<Comparison, Pair<String, String>>> andOn = Lists.newArrayListWithCapacity(4);
    private final List<Pair<Comparison, Pair<String, String>>> andOrNull = Lists.newArrayListWithCapacity(4);
    private final List<Pair<String, String>> inClauses = Lists.newArrayListWithCapacity(2);
    private final List<Conditions> andConditions = Lists.newArrayListWithCapacity(2);
    private final List<Conditions> orConditions = Lists.newArrayListWithCapacity(2);
    private final String table;
    private final String alias;
    private final String column;
    private final String targetColumn;

    // <>=====<<CONSTRUCTORS>>==================================================================================================<>
    public Join(final String table, final String alias, final String column, final String targetTable, final String targetColumn) {
      // The joined column is stored bare because appendJoin qualifies it with the alias or table
      // only at render time.
      this.table = table;
      this.alias = alias;
      this.column = column;
      // The target side is qualified once here, so it is written as "targetTable.targetColumn".
      this.targetColumn = appendColumn(new StringBuilder(16), targetTable, targetColumn).toString();
    }

    public Join(final String table, final String column, final String targetTable, final String targetColumn) {
      this(table, null, column, targetTable, targetColumn);
    }

    // <>=====<<CONVENIENCE METHODS>>==================================================================================================<>
    public final Join whereEqualsColumn(final String tableName, final String column, final String fromTableName, final String fromColumnName) {
      // Compares against another qualified column, passed unquoted, giving " AND a.id=b.a_id"
      // inside the ON clause.
      return where(tableName, column, Comparison.EQUAL, appendColumn(new StringBuilder(4 * 4), fromTableName, fromColumnName).toString());
    }

    // <>=====<<WHEREs>>================================================================================================<>
    public final Join where(final String tableName, final String column, final Comparison comparison, final String value) {
      // Only LIKE values are converted; any other string is stored raw, so quoting is the caller's
      // job here.
      final String finalValue = comparison.equals(Comparison.LIKE) ? contains(value) : value;
      andOn.add(new Pair<>(comparison, new Pair<>(appendColumn(new StringBuilder(16), tableName, column).toString(), finalValue)));
      return this;
    }

    public final Join where(final String tableName, final String column, final Comparison comparison, final Long value) {
      // Numbers are stored unquoted; null is kept as null and renders as IS NULL.
      return where(tableName, column, comparison, value == null ? null : String.valueOf(value));
    }

    public final Join where(final String tableName, final String column, final Long value) {
      return where(tableName, column, Comparison.EQUAL, value);
    }

    public final Join where(final String tableName, final String column, final boolean isTrue) {
      // A primitive boolean cannot be null, so this always adds an equality with 1 or 0.
      return where(tableName, column, isTrue ? 1L : 0L);
    }

    public final Join where(final String tableName, final String column, final String value) {
      // Unlike the four-argument overload, this one quotes the value as an SQL literal.
      return where(tableName, column, Comparison.EQUAL, quote(value));
    }

    public final Join whereIn(final String tableName, final String column, final Iterable<?> values) {
      final StringBuilder sql = new StringBuilder(20 + 20);
      // The list is bracketed here because appendJoin writes the stored text after " IN " without
      // brackets of its own.
      sql.append("(");
      appendValues(sql, values);
      sql.append(")");
      inClauses.add(new Pair<>(appendColumn(new StringBuilder(16), tableName, column).toString(), sql.toString()));
      return this;
    }

    public final Join where(final Conditions conditions) {
      // Stored by reference and rendered only when the join is appended, so entries added to the
      // Conditions after this call still appear.
      andConditions.add(conditions);
      return this;
    }
  }
}
