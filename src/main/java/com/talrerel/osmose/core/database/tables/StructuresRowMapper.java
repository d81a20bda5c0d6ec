/*
 * Maps one server structure record to a single structures row, and StructuresTable.prepareUpdates
 * applies the shared, stateless instance to each record. Several server keys are renamed or folded
 * into flag columns on the way.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TypedValues;
import com.talrerel.osmose.core.model.enums.shades.ShadeOpacityStyle;
import com.talrerel.osmose.core.model.enums.shades.ShadeRotationStyle;
import com.talrerel.osmose.core.model.objects.server.Structure;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

final class StructuresRowMapper implements Function<MapParameters, TableRows> {
    private static final StructuresRowMapper INSTANCE = new StructuresRowMapper();

    private StructuresRowMapper() {}

    public static Function<MapParameters, TableRows> getInstance() {
        return INSTANCE;
    }

    @Override public TableRows apply(MapParameters params) {
        final List<TypedValues> rows = new ArrayList<>();
        final TypedValues values = new TypedValues();
        values.putLong("_id", params.getNullableLong("id"));
        values.putString("name", params.getNullableString("name"));
        values.putDouble("price", Double.valueOf(params.getDouble("price")));
        values.putLong("catalog_id", params.getNullableLong("catalog_id"));
        values.putString("reference", params.getNullableString("reference"));
        values.putDouble("surface", params.getNullableDouble("surface"));
        // A missing blackout_support falls back to the DEACTIVATED server value. Every value is
        // passed through safeFromValue and back to serverValue before being stored; shade_rotation
        // is handled the same way.
        values.putString("opacity_style", ShadeOpacityStyle.safeFromValue(params.getStringOrDefault("blackout_support", ShadeOpacityStyle.DEACTIVATED.serverValue())).serverValue());
        values.putString("rotation_style", ShadeRotationStyle.safeFromValue(params.getStringOrDefault("shade_rotation", ShadeRotationStyle.DEACTIVATED.serverValue())).serverValue());
        // Booleans missing from the record take the default given here; is_room, is_shelf and
        // need_shelf default to false.
        values.putBoolean("is_room", params.getBoolean("is_room", false));
        // The wall, floor and ceiling booleans are packed into one integer by Structure. Floor
        // defaults to true, so a record without these keys passes (false, true, false).
        values.putInteger("support", Structure.dbSupportFlagFromBooleans(params.getBoolean("wall", false), params.getBoolean("floor", true), params.getBoolean("ceiling", false)));
        // Move, up and rotate are packed the same way into transformation. Only move defaults to
        // true, so a record without these keys passes (true, false, false).
        values.putInteger("transformation", Structure.dbTransformationFlagFromBooleans(params.getBoolean("move", true), params.getBoolean("up", false), params.getBoolean("rotate", false)));
        values.putBoolean("is_shelf", params.getBoolean("is_shelf", false));
        // The server key need_shelf is stored under the column needs_shelf.
        values.putBoolean("needs_shelf", params.getBoolean("need_shelf", false));
        rows.add(values);
        return new TableRows("structures", rows);
    }
}
