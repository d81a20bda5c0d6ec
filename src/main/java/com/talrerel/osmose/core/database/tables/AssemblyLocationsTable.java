/*
 * Manages the assembly_locations table and builds the queries that read it. clearAll creates the
 * table and its internal_id index, recreateTable drops the table, and prepareUpdates maps each
 * synced record through AssemblyLocationRowMapper. Each of the three FileableSearches queries
 * builds SQL text with QueryBuilder. It then runs that text through database.database.query with a
 * list of CursorReader data types, one per selected column in select order, and returns a
 * PropertyCache. Locations reach documents only through assembly_location_link, and reach
 * assemblies through assembly_link and assembly_configuration.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.c.d.search.FileableSearches;
import com.talrerel.osmose.core.database.schema.tables.AssemblyLocationIndexes;
import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.QueryBuilder;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.assembly.LocationType;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.util.Pair;
import io.reactivex.Flowable;

import java.util.Collection;
import java.util.List;

public final class AssemblyLocationsTable extends BaseTable implements FileableSearches {

    public AssemblyLocationsTable(
                                  final CacheDatabase cacheDatabase,
                                  final DataLayerFactory.DataLayerType dataLayerType) {
        super(cacheDatabase, dataLayerType);
    }

    @Override
    public void clearAll() {
        // The first ten data types read back in buildLocationsQuery follow this column order, so
        // adding or moving a column here means changing that list as well.
        database.database.execute("CREATE TABLE assembly_locations (_id INTEGER PRIMARY KEY,location_type TEXT,name VARCHAR,guidance VARCHAR,zones_guidance VARCHAR,location_tab VARCHAR,zones_tab VARCHAR,internal_id VARCHAR,tags TEXT,position INTEGER )");
        database.database.execute(AssemblyLocationIndexes.internalIdIndex);
    }

    @Override
    protected void recreateTable(boolean forceRecreate) {
        TableUtils.dropTable(database.database, "assembly_locations", forceRecreate);
    }

    @Override
    public Flowable<TableRows> prepareUpdates(
                                 final Flowable<MapParameters> parameters) {
        return parameters.map(AssemblyLocationRowMapper.getInstance());
    }

    @Override
    public String getTableName() {
        return "assembly_locations";
    }

    @Override
    public List<Pair<String, String>> getTableColumns() {
        return Lists.newArrayList();
    }

    /**
     * Lists the locations of the given assemblies that have an ANCHOR document attached to one of
     * fileableIds of the given fileable type. Each row carries the location's columns, its
     * configuration flags for that assembly, and the matching fileable_id.
     */
    @Override
    public PropertyCache buildLocationsQuery(
                                             FileableType fileableType,
                                             Collection<Long> fileableIds,
                                             Collection<Long> assemblyIds,
                                             SortingOrder sortingOrder) {
        final QueryBuilder queryBuilder = QueryBuilder.create(600);
        // The selected columns are assembly_locations first, then seven flags and assembly_id from
        // assembly_configuration, then fileable_id from documents. This order must match the data
        // types passed to query below.
        queryBuilder
            .select("assembly_locations", true)
            .select(
                    "assembly_configuration", false,
                    "override", "filterable",
                    "auto_apply_everywhere", "auto_add",
                    "removable", "rotatable",
                    "allow_parent_rotation", "assembly_id")
            .select(
                    "documents", false,
                    "fileable_id")
            .from("assembly_locations");
        // The joins run from locations to assembly_link rows within assemblyIds, then to the
        // configuration row for the same assembly and location pair, then through
        // assembly_location_link to documents. The documents must match fileableType, one of
        // fileableIds and file_type ANCHOR. One location can yield several rows that differ in
        // assembly_id or fileable_id, for example one row for each of two linked assemblies.
        queryBuilder.join(
                    new QueryBuilder.Join(
                            "assembly_link",
                            "location_id",
                            "assembly_locations",
                            "_id")
                            .whereIn("assembly_link", "assembly_id", assemblyIds))
            .join(
                    new QueryBuilder.Join(
                            "assembly_configuration",
                            "assembly_id",
                            "assembly_link",
                            "assembly_id")
                            .whereEqualsColumn(
                                    "assembly_configuration",
                                    "location_id",
                                    "assembly_link",
                                    "location_id"))
            .join(
                    new QueryBuilder.Join(
                            "assembly_location_link",
                            "location_id",
                            "assembly_locations",
                            "_id"))
            .join(
                    new QueryBuilder.Join(
                            "documents",
                            "_id",
                            "assembly_location_link",
                            "document_id")
                            .where(
                                    "documents",
                                    "fileable_type",
                                    fileableType.serverValue())
                            .whereIn(
                                    "documents",
                                    "fileable_id",
                                    fileableIds)
                            .where(
                                    "documents",
                                    "file_type",
                                    FileType.ANCHOR.serverValue()));
        // POSITION sorts by position ascending and NAME_DSC sorts by name descending. Every other
        // SortingOrder value falls to name ascending; PRICE_ASC, for example, sorts by name here
        // because locations have no price.
        switch (sortingOrder) {
            case POSITION:
                queryBuilder.orderBy(
                        "assembly_locations",
                        "position",
                        QueryBuilder.Direction.ASC);
                break;
            case NAME_DSC:
                queryBuilder.orderBy(
                        "assembly_locations",
                        "name",
                        QueryBuilder.Direction.DESC);
                break;
            default:
                queryBuilder.orderBy(
                        "assembly_locations",
                        "name",
                        QueryBuilder.Direction.ASC);
        }
        // Nineteen types are read in select order. If a selected column is removed or moved
        // without updating this list, every later value shifts into the wrong slot.
        return database.database.query(
                queryBuilder.toString(),
                CursorReader.DataType.LONG,     // id
                CursorReader.DataType.STRING,   // location type
                CursorReader.DataType.STRING,   // name
                CursorReader.DataType.STRING,   // guidance
                CursorReader.DataType.STRING,   // zones guidance
                CursorReader.DataType.STRING,   // location tab
                CursorReader.DataType.STRING,   // zones tab
                CursorReader.DataType.STRING,   // internal id
                CursorReader.DataType.STRING,   // tags
                CursorReader.DataType.LONG,     // position
                CursorReader.DataType.BOOLEAN,  // override
                CursorReader.DataType.BOOLEAN,  // filterable
                CursorReader.DataType.BOOLEAN,  // auto apply everywhere
                CursorReader.DataType.BOOLEAN,  // auto add
                CursorReader.DataType.BOOLEAN,  // is removable
                CursorReader.DataType.BOOLEAN,  // is rotatable
                CursorReader.DataType.BOOLEAN,  // allow parent rotation
                CursorReader.DataType.LONG,     // assembly id (not actually in this table)
                CursorReader.DataType.LONG);    // fileable id, not in this table
    }

    /**
     * Returns one row per location_id among the assembly_link rows of assemblyIds, because of the
     * GROUP BY on location_id. A location linked to two of the given assemblies still yields a
     * single row.
     */
    @Override
    public PropertyCache buildLinkQuery(Collection<Long> assemblyIds) {
        final QueryBuilder queryBuilder = QueryBuilder.create(600);

        queryBuilder
            .select(
                    "assembly_link", false,
                    "assembly_id", "location_id")
            .select(
                    "assembly_link", false, "_id")
            .from("assembly_link")
            .whereIn(
                    "assembly_link", "assembly_id", assemblyIds)
            .groupBy("assembly_link", "location_id");

        // The three LONG types are assembly_id, location_id, then the link's _id, matching the
        // order of the two select calls.
        return database.database.query(
                queryBuilder.toString(),
                CursorReader.DataType.LONG,
                CursorReader.DataType.LONG,
                CursorReader.DataType.LONG);
    }

    /**
     * Returns only MALE-typed locations that have an ANCHOR document of the given fileable type
     * and ids. The columns are limited to _id, tags and fileable_id, and the order is always name
     * ascending because this method takes no sorting order.
     */
    @Override
    public PropertyCache buildMaleLocationsQuery(FileableType fileableType, Collection<Long> fileableIds) {
        final QueryBuilder queryBuilder = QueryBuilder.create(600);
        queryBuilder
            .select("assembly_locations", true, "_id", "tags")
            .select("documents", false, "fileable_id")
            .from("assembly_locations");
        // The location_type condition is attached to the first join, so only MALE locations go on
        // to the document join; rows stored with the mapper's FEMALE default never match.
        queryBuilder
            .join(
                    new QueryBuilder.Join(
                            "assembly_location_link",
                            "location_id",
                            "assembly_locations",
                            "_id")
                            .where(
                                    "assembly_locations",
                                    "location_type",
                                    LocationType.MALE.serverValue()))
            .join(
                    new QueryBuilder.Join(
                            "documents",
                            "_id",
                            "assembly_location_link",
                            "document_id")
                            .where(
                                    "documents",
                                    "fileable_type",
                                    fileableType.serverValue())
                            .whereIn(
                                    "documents",
                                    "fileable_id",
                                    fileableIds)
                            .where(
                                    "documents",
                                    "file_type",
                                    FileType.ANCHOR.serverValue()));
        queryBuilder.orderBy("assembly_locations", "name", QueryBuilder.Direction.ASC);

        // The three types follow the select order: _id as LONG, tags as STRING, then
        // documents.fileable_id as LONG.
        return database.database.query(
                queryBuilder.toString(),
                CursorReader.DataType.LONG,     // id
                CursorReader.DataType.STRING,   // tags
                CursorReader.DataType.LONG);    // fileable id, not in this table
    }
}
