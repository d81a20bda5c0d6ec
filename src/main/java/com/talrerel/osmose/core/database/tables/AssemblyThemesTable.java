/*
 * Manages the assembly_themes table and its searches. clearAll creates the table with indexes on
 * assembly_id and is_default, recreateTable drops it, and prepareUpdates maps each synced record
 * through AssemblyThemeRowMapper. Two ProjectSearches queries read the themes of one assembly:
 * buildThemesQuery returns full theme rows, filtered and sorted per call, and buildPriceQuery
 * returns a row count together with a price. Both run QueryBuilder SQL through
 * database.database.query with one CursorReader type per selected column.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.c.d.search.ProjectSearches;
import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.QueryBuilder;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.util.Pair;
import io.reactivex.Flowable;

import java.util.List;

public final class AssemblyThemesTable extends BaseTable implements ProjectSearches {

    public AssemblyThemesTable(
                               final CacheDatabase cacheDatabase,
                               final DataLayerFactory.DataLayerType dataLayerType) {
        super(cacheDatabase, dataLayerType);
    }

    @Override
    public void clearAll() {
        // The six data types in buildThemesQuery follow this column order. price is declared
        // INTEGER, but SQLite's INTEGER affinity still keeps a fractional value such as 12.5 as a
        // real number.
        database.database.execute("CREATE TABLE assembly_themes (_id INTEGER PRIMARY KEY,name VARCHAR,price INTEGER,is_default INTEGER,assembly_id INTEGER,position INTEGER )");
        database.database.execute("CREATE INDEX assembly_themes_assembly_id_idx ON assembly_themes(assembly_id ASC)");
        // is_default is indexed for the defaultOnly filter in buildThemesQuery.
        database.database.execute("CREATE INDEX assembly_themes_is_default_idx ON assembly_themes(is_default ASC)");
    }

    @Override
    protected void recreateTable(boolean forceRecreate) {
        TableUtils.dropTable(database.database, "assembly_themes", forceRecreate);
    }

    @Override
    public Flowable<TableRows> prepareUpdates(
                                 final Flowable<MapParameters> parameters) {
        return parameters.map(AssemblyThemeRowMapper.getInstance());
    }

    @Override
    public String getTableName() {
        return "assembly_themes";
    }

    @Override
    public List<Pair<String, String>> getTableColumns() {
        return Lists.newArrayList();
    }

    /**
     * Selects all theme columns for assemblyId and adds conditions only when the arguments ask for
     * them: an _id condition when themeId is present, and is_default = true when defaultOnly is
     * set. For example, an absent themeId with defaultOnly false returns every theme of the
     * assembly.
     */
    @Override
    public PropertyCache buildThemesQuery(
                                          Optional<Long> themeId,
                                          long assemblyId,
                                          boolean defaultOnly,
                                          SortingOrder sortingOrder) {
        final QueryBuilder queryBuilder = QueryBuilder.create(400)
                .select("assembly_themes", true)
                .from("assembly_themes");

        if (themeId.isPresent()) {
            queryBuilder.where("assembly_themes", "_id", themeId.get());
        }

        queryBuilder.where("assembly_themes", "assembly_id", assemblyId);

        if (defaultOnly) {
            queryBuilder.where("assembly_themes", "is_default", true);
        }

        // PRICE_ASC and PRICE_DSC sort by price, POSITION sorts by position, and NAME_DSC sorts by
        // name descending. Any other value falls back to name ascending.
        switch (sortingOrder) {
            case POSITION:
                queryBuilder.orderBy("assembly_themes", "position", QueryBuilder.Direction.ASC);
                break;
            case NAME_DSC:
                queryBuilder.orderBy("assembly_themes", "name", QueryBuilder.Direction.DESC);
                break;
            case PRICE_ASC:
                queryBuilder.orderBy("assembly_themes", "price", QueryBuilder.Direction.ASC);
                break;
            case PRICE_DSC:
                queryBuilder.orderBy("assembly_themes", "price", QueryBuilder.Direction.DESC);
                break;
            default:
                queryBuilder.orderBy("assembly_themes", "name", QueryBuilder.Direction.ASC);
        }

        // The types follow the CREATE TABLE column order. price is read as BIG_DECIMAL here,
        // whereas buildPriceQuery reads it as DOUBLE.
        return database.database.query(
                queryBuilder.toString(),
                CursorReader.DataType.LONG, // id
                CursorReader.DataType.STRING, // name
                CursorReader.DataType.BIG_DECIMAL, // price
                CursorReader.DataType.BOOLEAN, // is default
                CursorReader.DataType.LONG, // assembly id
                CursorReader.DataType.LONG); // position
    }

    // PRICE QUERY

    @Override
    public PropertyCache buildPriceQuery(long assemblyId) {
        // COUNT(*) over the assembly's themes is selected next to the price column with no GROUP
        // BY, so the result is a single row. With no themes, the count is 0 and the price is null.
        final QueryBuilder queryBuilder = QueryBuilder.create(350)
                .selectCount("*", false)
                .select("assembly_themes", false, "price")
                .from("assembly_themes")
                .where("assembly_themes", "assembly_id", assemblyId);

        return database.database.query(
                queryBuilder.toString(),
                CursorReader.DataType.LONG,
                CursorReader.DataType.DOUBLE); // price
    }
}
