/*
 * Turns one synced record into a one-row TableRows batch for assembly_theme_links, tying together
 * a theme, a location and an accessory. AssemblyThemeLinksTable.prepareUpdates applies the shared
 * instance to each record.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TypedValues;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

final class AssemblyThemeLinkRowMapper implements Function {
    /**
     * The mapper keeps no state, so a single instance serves every record.
     */
    private static final AssemblyThemeLinkRowMapper INSTANCE = new AssemblyThemeLinkRowMapper();

    private AssemblyThemeLinkRowMapper() {
    }

    public static Function getInstance() {
        return INSTANCE;
    }

    @Override
    public Object apply(final Object parameters) {
        final MapParameters mapParameters = (MapParameters) parameters;
        final List<TypedValues> rows = new ArrayList<>();
        final TypedValues row = new TypedValues();
        row.putLong("_id", mapParameters.getNullableLong("id"));
        // The server keys accessorization_theme_id and accessorization_location_id become the
        // local columns theme_id and location_id. accessory_id keeps its name and is the column
        // that buildThemeLinksQuery joins to accessories._id.
        row.putLong(
                "theme_id",
                mapParameters.getNullableLong("accessorization_theme_id"));
        row.putLong(
                "location_id",
                mapParameters.getNullableLong("accessorization_location_id"));
        row.putLong(
                "accessory_id", mapParameters.getNullableLong("accessory_id"));
        rows.add(row);
        return new TableRows("assembly_theme_links", rows);
    }
}
