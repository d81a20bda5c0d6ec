/*
 * Turns one synced record into a one-row TableRows batch for assembly_locations. It renames server
 * keys to local column names and fills in defaults where the record has no value.
 * AssemblyLocationsTable.prepareUpdates applies the shared instance to each record.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TypedValues;
import com.talrerel.osmose.core.model.enums.assembly.LocationType;
import com.talrerel.osmose.core.model.objects.server.AssemblyTags;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

final class AssemblyLocationRowMapper implements Function {
    private static final AssemblyLocationRowMapper INSTANCE = new AssemblyLocationRowMapper();

    private AssemblyLocationRowMapper() {}

    public static Function getInstance() {
        return INSTANCE;
    }

    @Override
    public Object apply(final Object parameters) {
        final MapParameters mapParameters = (MapParameters) parameters;
        final List<TypedValues> rows = new ArrayList<>();
        final TypedValues row = new TypedValues();
        row.putLong("_id", mapParameters.getNullableLong("id"));
        // When the record has no location_type, the FEMALE server value is stored instead of null,
        // so such rows never match the MALE filter in buildMaleLocationsQuery.
        row.putString(
                "location_type",
                mapParameters.getStringOrDefault(
                        "location_type", LocationType.FEMALE.serverValue()));
        row.putString("name", mapParameters.getNullableString("name"));
        row.putString("guidance", mapParameters.getNullableString("guidance"));
        // The server key zone_guidance is stored under the column zones_guidance; the keys differ
        // by one letter.
        row.putString(
                "zones_guidance",
                mapParameters.getNullableString("zone_guidance"));
        row.putString(
                "location_tab",
                mapParameters.getNullableString("location_tab"));
        row.putString(
                "zones_tab", mapParameters.getNullableString("zones_tab"));
        row.putString(
                "internal_id",
                mapParameters.getNullableString("internal_id"));
        // AssemblyTags.tagsToString flattens the tag list into one string, which is kept in the
        // TEXT column tags and read back as a STRING by the location queries.
        row.putString(
                "tags",
                AssemblyTags.tagsToString(mapParameters.getStringList("tags")));
        // A missing position becomes 0, so such rows sort ahead of any positive position under
        // POSITION ordering.
        row.putLong(
                "position",
                mapParameters.getLongOrDefault("position", 0L));
        rows.add(row);
        return new TableRows("assembly_locations", rows);
    }
}
