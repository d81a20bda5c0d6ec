/*
 * Turns one synced record (a MapParameters) into a TableRows batch for assembly_location_link that
 * holds exactly one row. AssemblyLocationLinkTable.prepareUpdates applies the shared instance to
 * every record in its stream.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TypedValues;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

final class AssemblyLocationLinkRowMapper implements Function {
    /**
     * The mapper keeps no state, so one shared instance can serve every map call.
     */
    private static final AssemblyLocationLinkRowMapper INSTANCE =
            new AssemblyLocationLinkRowMapper();

    private AssemblyLocationLinkRowMapper() {}

    public static Function getInstance() {
        return INSTANCE;
    }

    @Override
    public Object apply(final Object parameters) {
        final MapParameters mapParameters = (MapParameters) parameters;
        final List<TypedValues> rows = new ArrayList<>();
        final TypedValues row = new TypedValues();
        row.putLong("_id", mapParameters.getNullableLong("id"));
        // The server key accessorization_location_id is stored under the local column location_id,
        // which is the column the location queries join on.
        row.putLong(
                "location_id",
                mapParameters.getNullableLong("accessorization_location_id"));
        row.putLong(
                "document_id", mapParameters.getNullableLong("document_id"));
        rows.add(row);
        return new TableRows("assembly_location_link", rows);
    }
}
