/*
 * Tests the SQL text produced by QueryBuilder. Single quotes inside values are doubled, a null
 * comparison becomes IS NULL, and nulls are dropped from IN lists. whereOrNull and forOr groups
 * are each bracketed, and successive conditions are joined with AND. The expected strings
 * reproduce the builder's spacing exactly, including leading and trailing spaces.
 */
package com.talrerel.osmose.core.sync;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.Lists;

import org.junit.Test;

public class QueryBuilderTest {

    @Test
    public void valuesAreQuotedAndNullBecomesIsNull() {
        final String sql = QueryBuilder.create(100)
                .select("tags", false, "_id", "name")
                .from("tags")
                .where("tags", "name", "it's")
                .where("tags", "catalog_id", (Long) null)
                .whereIn("tags", "_id", Lists.newArrayList(1L, null, 2L))
                .orderBy("tags", "name", QueryBuilder.Direction.DESC)
                .toString();
        // Worked through: "it's" becomes 'it''s', the null catalog_id becomes IS NULL, and the
        // list 1, null, 2 gives IN(1,2). DESC follows the column.
        assertEquals(" SELECT tags._id,tags.name FROM tags WHERE tags.name='it''s' AND tags.catalog_id IS NULL"
                + " AND tags._id IN(1,2) ORDER BY tags.name DESC ", sql);
    }

    @Test
    public void orNullComparisonIsBracketedAndAlternativesAreJoinedByOr() {
        final String sql = QueryBuilder.create(100)
                .select("shades", false, "_id")
                .from("shades")
                .whereOrNull("shades", "price", QueryBuilder.Comparison.MORE, 5f)
                .where(QueryBuilder.Conditions.forOr()
                        .whereLike("shades", "name", "oak")
                        .whereLike("shades", "reference", "oak"))
                .toString();
        // The float 5f prints as 5.0. whereLike wraps the value in % on both sides, and the two
        // alternatives share one pair of brackets, joined by OR.
        assertEquals(" SELECT shades._id FROM shades WHERE (shades.price>5.0 OR shades.price IS NULL )"
                + " AND (shades.name LIKE '%oak%' OR shades.reference LIKE '%oak%')", sql);
        // The static whereInClause returns only the clause, with no leading space, and quotes
        // string values.
        assertEquals("refresh_dates.table_name IN('comments','tags')",
                QueryBuilder.whereInClause("refresh_dates", "table_name", Lists.newArrayList("comments", "tags")));
    }
}
