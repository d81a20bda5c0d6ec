/*
 * Maps one server capture record to a single server_captures row, and
 * ServerCapturesTable.prepareUpdates applies the shared instance to every record. The mapper holds
 * no fields of its own, and each apply call builds a fresh list and value set, so one instance
 * serves every stream.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TypedValues;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

final class ServerCapturesRowMapper implements Function<MapParameters, TableRows> {
    /**
     * Single shared instance, reachable only through getInstance because the constructor is
     * private.
     */
    private static final ServerCapturesRowMapper INSTANCE = new ServerCapturesRowMapper();

    private ServerCapturesRowMapper() {}

    public static Function<MapParameters, TableRows> getInstance() {
        return INSTANCE;
    }

    @Override
    public TableRows apply(MapParameters params) {
        final List<TypedValues> rows = new ArrayList<>();
        final TypedValues values = new TypedValues();
        // Id, name, description and catalog_id use nullable getters, so a missing key can store
        // null.
        values.putLong("_id", params.getNullableLong("id"));
        values.putString("name", params.getNullableString("name"));
        values.putString("description", params.getNullableString("description"));
        values.putLong("catalog_id", params.getNullableLong("catalog_id"));
        // The nine camera values (focal length, sensor height, three position and four rotation
        // components) use getDouble rather than a nullable getter, and are boxed for putDouble.
        values.putDouble("focal_length", Double.valueOf(params.getDouble("focal_length")));
        values.putDouble("sensor_height", Double.valueOf(params.getDouble("sensor_height")));
        values.putDouble("position_x", Double.valueOf(params.getDouble("position_x")));
        values.putDouble("position_y", Double.valueOf(params.getDouble("position_y")));
        values.putDouble("position_z", Double.valueOf(params.getDouble("position_z")));
        values.putDouble("rotation_w", Double.valueOf(params.getDouble("rotation_w")));
        values.putDouble("rotation_x", Double.valueOf(params.getDouble("rotation_x")));
        values.putDouble("rotation_y", Double.valueOf(params.getDouble("rotation_y")));
        values.putDouble("rotation_z", Double.valueOf(params.getDouble("rotation_z")));
        // An absent position is stored as 0.
        values.putLong("position", Long.valueOf(params.getLongOrDefault("position", 0L)));
        rows.add(values);
        return new TableRows("server_captures", rows);
    }
}
