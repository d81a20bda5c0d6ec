/*
 * Keeps the local product_sheet_field table. clearAll issues its schema, recreateTable drops it,
 * prepareUpdates turns each incoming server record into at most one row for it, and selectFields
 * reads rows back, optionally filtered by catalog and by ids. The nine cursor types in
 * selectFields follow, in order, the nine columns declared in clearAll. A column added or moved in
 * the schema therefore has to be matched in that type list as well as in the row mapping.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.c.d.search.OptionalIdSearches;
import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.QueryBuilder;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.sync.TypedValues;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.model.enums.fields.FieldSearchType;
import com.talrerel.osmose.core.model.enums.fields.FieldType;
import com.talrerel.osmose.core.util.Pair;
import io.reactivex.Flowable;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class ProductSheetFieldTable extends BaseTable implements OptionalIdSearches {
    public ProductSheetFieldTable(CacheDatabase cacheDatabase, DataLayerFactory.DataLayerType dbType) {
        super(cacheDatabase, dbType);
    }

    @Override
    public final void clearAll() {
        // Creates the table rather than emptying it. catalog_id, type, name, position and
        // search_type are declared NOT NULL, and prepareUpdates falls back to an empty string for
        // name and 0 for position.
        database.database.execute("CREATE TABLE product_sheet_field (_id INTEGER PRIMARY KEY,catalog_id INTEGER NOT NULL,type TEXT NOT NULL,name TEXT NOT NULL,position INTEGER NOT NULL,icon TEXT,units TEXT,search_type TEXT NOT NULL,search_name TEXT )");
    }

    @Override
    protected final void recreateTable(boolean recreating) {
        // Drops only this table, passing the recreating flag to TableUtils unchanged.
        TableUtils.dropTable(database.database, getTableName(), recreating);
    }

    @Override
    public final Flowable<TableRows> prepareUpdates(Flowable<MapParameters> dataUpdates) {
        // Each emitted MapParameters yields exactly one TableRows for product_sheet_field, holding
        // either one row or none.
        return dataUpdates.map(new Function<MapParameters, TableRows>() {
            @Override
            public final TableRows apply(MapParameters params) {
                FieldType type;
                FieldSearchType searchType;
                // Both enum parses share one try, so a failure in either drops the whole record by
                // returning an empty row list. Letting the exception escape from map would instead
                // end the Flowable with an error and stop every later update.
                try {
                    // A record without field_type reaches safeFromValue as an empty string; the
                    // same holds for search_type.
                    type = FieldType.safeFromValue(params.getStringOrDefault("field_type", ""));
                    searchType = FieldSearchType.safeFromValue(params.getStringOrDefault("search_type", ""));
                } catch (IllegalArgumentException e) {
                    return new TableRows("product_sheet_field", Collections.emptyList());
                }

                final List<TypedValues> rows = new ArrayList<>();
                final TypedValues values = new TypedValues();
                // The server key id becomes the local _id primary key; catalog_id is read under
                // the same key on both sides.
                values.putLong("_id", params.getNullableLong("id"));
                values.putLong("catalog_id", params.getNullableLong("catalog_id"));
                values.putString("type", type.serverValue());
                values.putString("name", params.getStringOrDefault("name", ""));
                // An absent position is stored as 0.
                values.putLong("position", Long.valueOf(params.getLongOrDefault("position", 0L)));
                values.putString("icon", params.getNullableString("icon"));
                values.putString("units", params.getNullableString("units"));
                values.putString("search_type", searchType.serverValue());
                values.putString("search_name", params.getNullableString("search_name"));
                rows.add(values);
                return new TableRows("product_sheet_field", rows);
            }
        });
    }

    @Override
    public final String getTableName() {
        return "product_sheet_field";
    }

    @Override
    public final List<Pair<String, String>> getTableColumns() {
        // Returns a new empty list on every call.
        return Lists.newArrayList();
    }

    @Override
    public final PropertyCache selectFields(final Optional<Long> catalogId, final Collection<Long> ids) {
        final QueryBuilder queryBuilder = QueryBuilder.create(100)
                .select("product_sheet_field", false, new String[0])
                .from(new String[]{"product_sheet_field"});
        // The two filters are independent. With catalogId absent and ids empty, no condition is
        // added and every row is read. With both given, a row must belong to that catalog and have
        // one of the ids.
        if (catalogId.isPresent()) {
            queryBuilder.where("product_sheet_field", "catalog_id", catalogId.get());
        }
        if (!ids.isEmpty()) {
            queryBuilder.whereIn("product_sheet_field", "_id", ids);
        }

        // The types give LONG for _id, catalog_id and position and STRING for the six text
        // columns, in schema order.
        return database.database.query(
                queryBuilder.toString(),
                CursorReader.DataType.LONG,
                CursorReader.DataType.LONG,
                CursorReader.DataType.STRING,
                CursorReader.DataType.STRING,
                CursorReader.DataType.LONG,
                CursorReader.DataType.STRING,
                CursorReader.DataType.STRING,
                CursorReader.DataType.STRING,
                CursorReader.DataType.STRING
        );
    }
}
