/*
 * Maps one server shade record to a single shades row, and ShadesTable.prepareUpdates applies the
 * shared instance to each record. The mapper keeps no state, building a new list and value set on
 * every apply call.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TypedValues;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

final class ShadesRowMapper implements Function<MapParameters, TableRows> {
    private static final ShadesRowMapper INSTANCE = new ShadesRowMapper();

    private ShadesRowMapper() {}

    public static Function<MapParameters, TableRows> getInstance() {
        return INSTANCE;
    }

    @Override
    public TableRows apply(MapParameters params) {
        final List<TypedValues> rows = new ArrayList<>();
        final TypedValues values = new TypedValues();
        values.putLong("_id", params.getNullableLong("id"));
        values.putString("name", params.getNullableString("name"));
        // Price is read with getDouble, while surface uses getNullableDouble, so only surface can
        // be stored as null.
        values.putDouble("price", Double.valueOf(params.getDouble("price")));
        values.putLong("catalog_id", params.getNullableLong("catalog_id"));
        values.putString("reference", params.getNullableString("reference"));
        values.putString("description", params.getNullableString("description"));
        values.putDouble("surface", params.getNullableDouble("surface"));
        values.putString("unit", params.getNullableString("unit"));
        // Categories arrive and are stored as one text value; tag filtering in ShadesTable uses
        // tag_links instead.
        values.putString("categories", params.getNullableString("categories"));
        // An absent position is stored as 0.
        values.putLong("position", Long.valueOf(params.getLongOrDefault("position", 0L)));
        values.putString("family", params.getNullableString("family"));
        rows.add(values);
        return new TableRows("shades", rows);
    }
}
