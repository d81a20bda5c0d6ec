/*
 * Manages the assembly_theme_links table and reads it one theme at a time. clearAll creates the
 * table with indexes on theme_id and location_id, recreateTable drops it, and prepareUpdates maps
 * each synced record through AssemblyThemeLinkRowMapper. buildThemeLinksQuery joins the links to
 * accessories and returns the result as a PropertyCache.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.c.d.search.IdSearch;
import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.QueryBuilder;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.util.Pair;
import io.reactivex.Flowable;

import java.util.List;

public final class AssemblyThemeLinksTable extends BaseTable implements IdSearch {

    public AssemblyThemeLinksTable(
                                   final CacheDatabase cacheDatabase,
                                   final DataLayerFactory.DataLayerType dataLayerType) {
        super(cacheDatabase, dataLayerType);
    }

    @Override
    public void clearAll() {
        database.database.execute("CREATE TABLE assembly_theme_links (_id INTEGER PRIMARY KEY,theme_id INTEGER,location_id INTEGER,accessory_id INTEGER )");
        // theme_id is indexed because buildThemeLinksQuery filters every call on theme_id.
        database.database.execute("CREATE INDEX assembly_theme_links_theme_id_idx ON assembly_theme_links(theme_id ASC)");
        database.database.execute("CREATE INDEX assembly_theme_links_location_id_idx ON assembly_theme_links(location_id ASC)");
    }

    @Override
    protected void recreateTable(boolean forceRecreate) {
        TableUtils.dropTable(database.database, "assembly_theme_links", forceRecreate);
    }

    @Override
    public Flowable<TableRows> prepareUpdates(
                                 final Flowable<MapParameters> parameters) {
        return parameters.map(AssemblyThemeLinkRowMapper.getInstance());
    }

    @Override
    public String getTableName() {
        return "assembly_theme_links";
    }

    @Override
    public List<Pair<String, String>> getTableColumns() {
        return Lists.newArrayList();
    }

    /**
     * Returns every link of themeId together with three accessory columns joined on accessory_id.
     * No ORDER BY is added, so the rows come back in whatever order the database produces.
     */
    @Override
    public PropertyCache buildThemeLinksQuery(long themeId) {
        final QueryBuilder queryBuilder = QueryBuilder.create(300)
                .select("assembly_theme_links", true)
                .select(
                        "accessories", false,
                        "incremental_anchor_id",
                        "reference",
                        "family")
                .from("assembly_theme_links")
                .join(
                        new QueryBuilder.Join(
                                "accessories",
                                "_id",
                                "assembly_theme_links",
                                "accessory_id"))
                .where("assembly_theme_links", "theme_id", themeId);

        // The seven types follow the select order: the four link columns in CREATE TABLE order,
        // then incremental_anchor_id read as BOOLEAN, then reference and family as STRING.
        return database.database.query(
                queryBuilder.toString(),
                CursorReader.DataType.LONG, // id
                CursorReader.DataType.LONG, // theme id
                CursorReader.DataType.LONG, // location id
                CursorReader.DataType.LONG, // accessory id
                CursorReader.DataType.BOOLEAN, // accessory incremental anchor id (not in this table)
                CursorReader.DataType.STRING, // accessory reference (not in this table)
                CursorReader.DataType.STRING); // accessory family (not in this table)
    }
}
