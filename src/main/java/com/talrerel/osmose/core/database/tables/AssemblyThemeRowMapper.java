/*
 * Turns one synced record into a one-row TableRows batch for assembly_themes. It renames
 * accessorization_assembly_id to assembly_id and fills defaults for missing flags.
 * AssemblyThemesTable.prepareUpdates applies the shared instance to each record.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TypedValues;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

final class AssemblyThemeRowMapper implements Function {
    private static final AssemblyThemeRowMapper INSTANCE = new AssemblyThemeRowMapper();

    private AssemblyThemeRowMapper() {}

    public static Function getInstance() {
        return INSTANCE;
    }

    @Override
    public Object apply(final Object parameters) {
        final MapParameters mapParameters = (MapParameters) parameters;
        final List<TypedValues> rows = new ArrayList<>();
        final TypedValues row = new TypedValues();
        row.putLong("_id", mapParameters.getNullableLong("id"));
        row.putLong(
                "assembly_id",
                mapParameters.getNullableLong("accessorization_assembly_id"));
        row.putString("name", mapParameters.getNullableString("name"));
        // price stays null when the record has none; otherwise it is written as a double.
        row.putDouble("price", mapParameters.getNullableDouble("price"));
        // is_default falls back to false and position to 0 when missing. Such themes are therefore
        // left out of default-only searches and sort ahead of positive positions.
        row.putBoolean(
                "is_default", mapParameters.getBoolean("is_default", false));
        row.putLong("position", mapParameters.getLongOrDefault("position", 0L));
        rows.add(row);
        return new TableRows("assembly_themes", rows);
    }
}
