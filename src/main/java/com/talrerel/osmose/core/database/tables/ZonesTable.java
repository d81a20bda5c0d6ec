/*
 * Stores zones with their name, guidance, flattened material ids and position, and answers two
 * lookups for document searches. selectZonesFor starts from zones and joins dressing_shade_link,
 * dressing_configuration, zone_link and documents. It filters on the given dressings and on model
 * documents of the given fileable type and ids, and adds the dressing configuration flags and the
 * fileable id to each row. selectZoneIdsByDressings reads dressing_shade_link alone and groups the
 * result by zone. Both return a PropertyCache whose reader types have to follow the order of the
 * selected columns.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache3.DataLayerFactory.DataLayerType;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.c.d.search.DocumentSearches;
import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.QueryBuilder;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.sync.TypedValues;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.objects.server.Zone;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ZonesTable
    extends BaseTable
    implements DocumentSearches {

    public ZonesTable(
        final CacheDatabase database, final DataLayerType manager) {
        super(database, manager);
    }

    @Override
    public final void clearAll() {
        database.database.execute(
            "CREATE TABLE zones (" +
                "_id INTEGER PRIMARY KEY," +
                "name VARCHAR," +
                "guidance VARCHAR," +
                "material_ids VARCHAR," +
                "position INTEGER" +
                " )"
        );
    }

    @Override
    protected final void recreateTable(final boolean clearIfExists) {
        TableUtils.dropTable(database.database, getTableName(), clearIfExists);
    }

    @Override
    public final Flowable<TableRows> prepareUpdates(
            final Flowable<MapParameters> zonesObservable
    ) {
        return zonesObservable.map(serverZone -> {
            final List<TypedValues> rows = new ArrayList<>();
            final TypedValues values = new TypedValues();
            values.putLong("_id", serverZone.getNullableLong("id"));
            values.putString("name", serverZone.getNullableString("name"));
            values.putString("guidance", serverZone.getNullableString("guidance"));
            // The list of material ids is stored as one VARCHAR built by Zone.materialIdsToString,
            // so readers get it back as a string in the material_ids column.
            values.putString(
                "material_ids",
                Zone.materialIdsToString(serverZone.getStringList("material_ids"))
            );
            // Unlike trends, position has no default here; the value is stored as getNullableLong
            // returns it.
            values.putLong("position", serverZone.getNullableLong("position"));
            rows.add(values);
            return new TableRows("zones", rows);
        });
    }

    @Override
    public final String getTableName() {
        return "zones";
    }

    @Override
    public final List<Pair<String, String>> getTableColumns() {
        return Lists.newArrayList();
    }

    @Override
    public
    final PropertyCache selectZonesFor(
            final FileableType fileableType,
            final Collection<Long> fileableIds,
            final Collection<Long> dressingIds,
            final SortingOrder order
    ) {
        final QueryBuilder query = QueryBuilder.create(600);

        // The select order fixes the result columns. The zone columns come first, then override,
        // filterable, auto_apply_everywhere and dressing_id from dressing_configuration, then
        // fileable_id from documents, matching the ten reader types below.
        query.select("zones", true)
            .select("dressing_configuration", false,
                "override",
                "filterable",
                "auto_apply_everywhere",
                "dressing_id"
            )
            .select("documents", false, "fileable_id")
            .from(
                "zones");

        // Links dressing_shade_link.zone_id to zones._id and restricts the links to dressingIds.
        query.join(new QueryBuilder
            .Join(
                "dressing_shade_link",
                "zone_id",
                "zones",
                "_id"
            )
            .whereIn("dressing_shade_link", "dressing_id", dressingIds)
        );

        // dressing_configuration is matched on dressing_id and must also share the link's zone_id,
        // so a configuration row counts only for the zone of the link it came through.
        query.join(new QueryBuilder
            .Join("dressing_configuration",
                "dressing_id",
                "dressing_shade_link",
                "dressing_id"
            )
            .whereEqualsColumn("dressing_configuration", "zone_id",
               "dressing_shade_link", "zone_id"
            )
        );

        // zone_link connects each zone to its document ids through zone_id.
        query.join(
            new QueryBuilder.Join(
                "zone_link",
                "zone_id",
                "zones",
                "_id"
            )
        );

        // The documents side is narrowed to the given fileable type, to fileableIds and to the
        // MODEL file type.
        query.join(
            new QueryBuilder.Join(
                "documents",
                "_id",
                "zone_link",
                "document_id")
                .where("documents", "fileable_type", fileableType.serverValue())
                .whereIn("documents", "fileable_id", fileableIds)
                .where("documents", "file_type", FileType.MODEL.serverValue())
        );

        // POSITION sorts by position ascending and NAME_DSC sorts by name descending; every other
        // order falls to the default of name ascending.
        switch (order) {
            case POSITION:
                query.orderBy("zones", "position", QueryBuilder.Direction.ASC);
                break;
            case NAME_DSC:
                query.orderBy("zones", "name", QueryBuilder.Direction.DESC);
                break;
            default:
                query.orderBy("zones", "name", QueryBuilder.Direction.ASC);
                break;
        }

        // Query
        return database.database
            .query(query.toString(),
                CursorReader.DataType.LONG,     // id
                CursorReader.DataType.STRING,   // name
                CursorReader.DataType.STRING,   // guidance
                CursorReader.DataType.STRING,   // material_ids
                CursorReader.DataType.LONG,     // position
                CursorReader.DataType.BOOLEAN,  // override
                CursorReader.DataType.BOOLEAN,  // filterable
                CursorReader.DataType.BOOLEAN,  // auto_apply_everywhere
                CursorReader.DataType.LONG,     // dressing_id
                CursorReader.DataType.LONG      // fileable_id
            );
    }

    @Override
    public final PropertyCache selectZoneIdsByDressings(
            final Collection<Long> dressingIds
    ) {
        final QueryBuilder query = QueryBuilder.create(600);
        // Columns come back as dressing_id, zone_id, then _id, matching the three LONG reader
        // types.
        query.select("dressing_shade_link", false,
            "dressing_id", "zone_id")
            .select("dressing_shade_link", false, "_id")
            .from("dressing_shade_link")
            .whereIn(
                "dressing_shade_link",
                "dressing_id", dressingIds
            )
            .groupBy("dressing_shade_link", "zone_id");
        // Query
        return database.database.query(query.toString(),
            CursorReader.DataType.LONG,
            CursorReader.DataType.LONG,
            CursorReader.DataType.LONG
        );
    }
}
