/*
 * Keeps the local shades table and a helper table, TempShadeTagLinks, used only while filtering by
 * tags. selectShades runs in up to two phases. When tag groups are given, it first rebuilds
 * TempShadeTagLinks from tag_links, storing each matching shade with the index of its group. It
 * then builds the main query over shades, joined to dressing_shade_link for the part instance's
 * zone and dressing. That query is optionally restricted to shades present in every tag group, to
 * a name or reference match, or to one id. The request type decides both the select list and the
 * cursor types used to read the result.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.c.d.search.PartInstanceSearches;
import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.QueryBuilder;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.interfaces.Taggable;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.util.Pair;
import io.reactivex.Flowable;

import java.util.List;

public final class ShadesTable extends BaseTable implements PartInstanceSearches {
    public ShadesTable(CacheDatabase cacheDatabase, DataLayerFactory.DataLayerType dbType) {
        super(cacheDatabase, dbType);
    }

    @Override
    public final void clearAll() {
        database.database.execute("CREATE TABLE shades (_id INTEGER PRIMARY KEY,name VARCHAR,price REAL,catalog_id INTEGER,reference VARCHAR,surface REAL,unit VARCHAR,description VARCHAR,categories VARCHAR,position INTEGER,family TEXT )");
        database.database.execute("CREATE INDEX shades_catalog_id_idx ON shades(catalog_id ASC)");
        // Helper table refilled by selectShades: shade_id is a taggable_id from tag_links and
        // category holds a tag group's index, not a tag id.
        database.database.execute("CREATE TABLE TempShadeTagLinks (_id INTEGER PRIMARY KEY,shade_id INTEGER,category INTEGER )");
        database.database.execute("CREATE INDEX TempShadeTagLinks_shade_id_idx ON TempShadeTagLinks(shade_id ASC)");
    }

    @Override
    protected final void recreateTable(boolean recreating) {
        TableUtils.dropTable(database.database, getTableName(), recreating);
        // The helper table is dropped together with shades so both are recreated as a pair.
        TableUtils.dropTable(database.database, "TempShadeTagLinks", recreating);
    }

    @Override
    public final Flowable<TableRows> prepareUpdates(Flowable<MapParameters> dataUpdates) {
        return dataUpdates.map(ShadesRowMapper.getInstance());
    }

    @Override
    public final String getTableName() {
        return "shades";
    }

    @Override
    public final List<Pair<String, String>> getTableColumns() {
        return Lists.newArrayList();
    }

    @Override
    public final PropertyCache selectShades(
            final Optional<Long> shadeId,
            final PartInstance partInstance,
            final Optional<List<List<Long>>> tagIds,
            final Optional<String> searchName,
            final PartInstanceSearchType requestType,
            final SortingOrder sortingOrder) {

        // An empty outer list counts as no tag filter, so the helper table is neither rebuilt nor
        // read.
        final boolean hasTags = tagIds.isPresent() && !tagIds.get().isEmpty();
        if (hasTags) {
            // Rebuild TempShadeTagLinks: one row per shade and matching tag group, the group index as category
            database.database.delete("TempShadeTagLinks", null);
            QueryBuilder tagsQuery = null;
            // Example: tagIds [[3,5],[8]] gives group 0 rows (shade, 0) for shades tagged 3 or 5,
            // and group 1 rows (shade, 1) for shades tagged 8. A shade tagged 5 and 8 ends up with
            // categories 0 and 1.
            for (int i = 0; i < tagIds.get().size(); i++) {
                final List<Long> tagsList = tagIds.get().get(i);
                QueryBuilder newTagQuery = QueryBuilder.create(60)
                        .select("tag_links", true, new String[]{"taggable_id"})
                        .selectLong(i, false)
                        .from(new String[]{"tag_links"})
                        .where("tag_links", "taggable_type", Taggable.TaggableType.SHADES.dbValue)
                        .whereIn("tag_links", "tag_id", tagsList);
                // After the first group, tagsQuery stays the first builder: each later group is
                // unioned onto it, and the reassignments leave tagsQuery pointing at that same
                // head.
                if (tagsQuery != null) {
                    tagsQuery.union(newTagQuery);
                    newTagQuery = tagsQuery;
                }
                tagsQuery = newTagQuery;
            }
            if (tagsQuery != null) {
                database.database.execute(QueryBuilder
                        .create(1000)
                        .insertInto("TempShadeTagLinks", tagsQuery, new String[]{"shade_id", "category"})
                        .toString());
            }
        }

        // Each request type selects differently: full shade columns, a count of _id, or the _id
        // column alone.
        final QueryBuilder queryBuilder = QueryBuilder.create(5000);
        switch (requestType) {
            case CLASSIC:   queryBuilder.select("shades", true, new String[0]); break;
            case FOR_COUNT: queryBuilder.selectCount("shades", "_id", true); break;
            case IDS_ONLY:  queryBuilder.select("shades", true, new String[]{"_id"}); break;
            default: throw new IllegalArgumentException("Unsupported request type : " + requestType);
        }

        // The join keeps only shades linked to both the target zone and the container dressing of
        // partInstance's compatibility.
        queryBuilder
                .from(new String[]{"shades"})
                .join(
                        new QueryBuilder.Join("dressing_shade_link", "shade_id", "shades", "_id")
                                .where("dressing_shade_link", "zone_id",
                                        partInstance.compatibility().targetId)
                                .where("dressing_shade_link", "dressing_id",
                                        partInstance.compatibility().containerId)
                );

        if (hasTags) {
            // Keep only shades found in every tag group
            queryBuilder.whereExists(
                    QueryBuilder
                            .create(80)
                            .select("TempShadeTagLinks", true, new String[]{"category"})
                            .from(new String[]{"TempShadeTagLinks"})
                            .whereEqualsColumn("TempShadeTagLinks", "shade_id", "shades", "_id")
                            .groupBy("TempShadeTagLinks", "shade_id")
                            .having(QueryBuilder.Comparison.MORE_OR_EQUAL, tagIds.get().size())
            );
        }

        // An empty search string adds no condition. Otherwise a shade matches if either its name
        // or its reference is LIKE the text.
        if (searchName.isPresent() && !searchName.get().isEmpty()) {
            queryBuilder.where(QueryBuilder.Conditions.forOr().whereLike("shades", "name", searchName.get())
                    .whereLike("shades", "reference", searchName.get()));
        }
        // A shadeId narrows the result to that shade, on top of every other filter.
        if (shadeId.isPresent()) {
            queryBuilder.where("shades", "_id", shadeId.get());
        }

        // Counting skips ORDER BY. Any SortingOrder without its own case sorts by name ascending.
        if (!requestType.equals(PartInstanceSearchType.FOR_COUNT)) {
            switch (sortingOrder) {
                case PRICE_ASC:
                    queryBuilder.orderBy("shades", "price", QueryBuilder.Direction.ASC);
                    break;
                case PRICE_DSC:
                    queryBuilder.orderBy("shades", "price", QueryBuilder.Direction.DESC);
                    break;
                case POSITION:
                    queryBuilder.orderBy("shades", "position", QueryBuilder.Direction.ASC);
                    break;
                case NAME_DSC:
                    queryBuilder.orderBy("shades", "name", QueryBuilder.Direction.DESC);
                    break;
                default:
                    queryBuilder.orderBy("shades", "name", QueryBuilder.Direction.ASC);
                    break;
            }
        }
        final CursorReader.DataType[] dataTypes;
        switch (requestType) {
            case CLASSIC:
                // Eleven types, following the shades columns in schema order; catalog_id is read
                // as INT.
                dataTypes = new CursorReader.DataType[] {
                        CursorReader.DataType.LONG,
                        CursorReader.DataType.STRING,
                        CursorReader.DataType.BIG_DECIMAL,
                        CursorReader.DataType.INT,
                        CursorReader.DataType.STRING,
                        CursorReader.DataType.BIG_DECIMAL,
                        CursorReader.DataType.STRING,
                        CursorReader.DataType.STRING,
                        CursorReader.DataType.STRING,
                        CursorReader.DataType.LONG,
                        CursorReader.DataType.STRING
                };
                break;
            case FOR_COUNT:
            case IDS_ONLY:
                // A count and an id list each come back as a single LONG column.
                dataTypes = new CursorReader.DataType[] {
                        CursorReader.DataType.LONG
                };
                break;
            default:
                throw new IllegalArgumentException("Unsupported request type : " + requestType);
        }
        return database.database.query(queryBuilder.toString(), dataTypes);
    }
}
