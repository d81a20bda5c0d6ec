/*
 * Exposes configuration, accessory and shade data from the projects of a JSON source through row
 * queries shaped like database rows. findConfiguration searches each project's configurations
 * array and then its room. Each select method builds a JsonRowQuery whose readRows, run during
 * construction, copies fields of the found node into numbered columns, and the matching fillRow
 * then moves each column into the typed map chosen for it. Column numbers and types in readRows
 * and fillRow must agree, because the put helpers cast each value.
 */
package com.talrerel.osmose.core.export.json.project;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.c.d.store.ConfigurationStore;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.util.exception.NotImplementedException;
import com.talrerel.osmose.core.util.json.JsonNode;

import java.util.List;
import java.util.Map;

/**
 * Read-only configuration store backed by the projects of a JSON source; insert, update and delete
 * always throw.
 */
public final class JsonFurnitureSource extends JsonProviderBase implements ConfigurationStore {

    /**
     * Holds only the project source; every query re-reads the projects through
     * JsonProjectProvider.getProjects.
     */
    public JsonFurnitureSource(JsonProjectSource source) {
        super(source);
    }

    /**
     * Looks up the configuration with the given id in every project, the room configuration
     * included.
     */
    private Optional<JsonNode> findConfiguration(long id) {
        // Projects are searched in order and the first hit wins; within a project the
        // configurations array is checked before the room, so if a configuration and the room of
        // the same project share an id, the configuration is returned.
        for (JsonNode project : JsonProjectProvider.getProjects(source)) {
            for (JsonNode configuration : project.firstChild("configurations").asArray()) {
                // longValue unboxes the stored id so the comparison is numeric; comparing the Long
                // object with == against another Long would test identity.
                if (configuration.getLong("id").longValue() == id) {
                    return Optional.of(configuration);
                }
            }
            final Optional<JsonNode> room = JsonCaptureSource.findRoom(project);
            if (room.isPresent() && room.get().getLong("id").longValue() == id) {
                return room;
            }
        }
        // An id found nowhere gives absent, which each select method turns into an empty query.
        return Optional.absent();
    }

    @Override
    public final PropertyCache selectConfigurations(final long id) {
        return new JsonRowQuery() {
            @Override
            protected final void readRows(List<Map<Integer, Object>> rows) {
                // Runs while the query is constructed, so this lookup and the checks below happen
                // inside selectConfigurations() itself; an unknown id yields no rows.
                final Optional<JsonNode> configuration = findConfiguration(id);

                if (configuration.isPresent()) {
                    // Field values are kept as the JSON getters return them; fillRow later relies
                    // on columns 0, 1, 10 and 11 being Long, 2 a String, and 14 to 16 Float.
                    final JsonNode json = configuration.get();
                    final Map<Integer, Object> row = Maps.newHashMap();
                    // Column layout: 0 id, 1 furniture_id, 2 date, 3 to 5 position, 6 to 9
                    // rotation, 10 and 11 theme ids, 12 empty, 13 param_count, 14 to 16 depth,
                    // height and width.
                    row.put(0, json.getLong("id"));
                    row.put(1, json.getLong("furniture_id"));
                    row.put(2, json.getString("date"));

                    final JsonNode transformations = json.firstChild("furniture_transformations");

                    // Position must hold exactly three values and rotation exactly four; each is
                    // read with asFloat into consecutive columns, e.g. position [1.0, 2.5, 0.0]
                    // fills columns 3, 4 and 5.
                    final List<JsonNode> position = transformations.firstChild("position")
                            .asArray();
                    // A position or rotation array of the wrong length makes selectConfigurations()
                    // throw instead of returning an empty query.
                    if (position.size() != 3) {
                        throw new IllegalArgumentException(
                                "Trying to read " + position.size() + " positions, expected 3");
                    }
                    row.put(3, position.get(0).asFloat());
                    row.put(4, position.get(1).asFloat());
                    row.put(5, position.get(2).asFloat());
                    final List<JsonNode> rotation = transformations.firstChild("rotation")
                            .asArray();
                    if (rotation.size() != 4) {
                        throw new IllegalArgumentException(
                                "Trying to read " + rotation.size() + " rotations, expected 4");
                    }
                    row.put(6, rotation.get(0).asFloat());
                    row.put(7, rotation.get(1).asFloat());
                    row.put(8, rotation.get(2).asFloat());
                    row.put(9, rotation.get(3).asFloat());

                    row.put(10, json.getLong("dressing_theme_id"));
                    row.put(11, json.getLong("assembly_theme_id"));
                    // Column 12 is always null; the cast to Long in putLong accepts null, so
                    // fillRow passes null on to the long map.
                    row.put(12, null);
                    row.put(13, json.getInteger("param_count"));
                    row.put(14, json.getFloat("param_depth"));
                    row.put(15, json.getFloat("param_height"));
                    row.put(16, json.getFloat("param_width"));

                    rows.add(row);
                }
            }

            @Override
            protected final void fillRow(JsonRowQuery stmt, Map<Integer, Object> row) {
                // Each put helper casts its value, so a column read with the wrong getter in
                // readRows fails here with a ClassCastException.
                stmt.putLong(0, row.get(0));
                stmt.putLong(1, row.get(1));
                stmt.putString(2, row.get(2));
                stmt.putFloat(3, row.get(3));
                stmt.putFloat(4, row.get(4));
                stmt.putFloat(5, row.get(5));
                stmt.putFloat(6, row.get(6));
                stmt.putFloat(7, row.get(7));
                stmt.putFloat(8, row.get(8));
                stmt.putFloat(9, row.get(9));
                stmt.putLong(10, row.get(10));
                stmt.putLong(11, row.get(11));
                stmt.putLong(12, row.get(12));
                // Column 13 is an Integer, and putLong would fail casting it to Long, so it goes
                // straight into the integer map.
                stmt.integers.put(13, (Integer) row.get(13));
                stmt.putFloat(14, row.get(14));
                stmt.putFloat(15, row.get(15));
                stmt.putFloat(16, row.get(16));
            }
        };
    }

    @Override
    public final PropertyCache selectAccessories(final long configurationId) {
        return new JsonRowQuery() {
            @Override
            protected final void readRows(List<Map<Integer, Object>> rows) {
                // Accessories come from the same configuration lookup, so a room can also supply
                // them.
                final Optional<JsonNode> configuration = findConfiguration(configurationId);

                if (configuration.isPresent()) {
                    final Optional<JsonNode> opt_accessories = configuration.get()
                            .optionalChild("accessories");
                    // A configuration without an "accessories" child gives an empty query rather
                    // than an error.
                    if (opt_accessories.isPresent()) {
                        // One row per array element, in array order; columns 0 to 6 hold ids,
                        // location strings and level, 7 to 9 position and 10 to 13 rotation.
                        for (JsonNode json : opt_accessories.get().asArray()) {
                            final Map<Integer, Object> row = Maps.newHashMap();
                            row.put(0, json.getLong("relationship_id"));
                            row.put(1, json.getLong("accessory_id"));
                            row.put(2, json.getLong("parent_id"));
                            row.put(3, json.getLong("location_id"));
                            row.put(4, json.getString("location_internal_id"));
                            row.put(5, json.getString("location_internal_id_suffix"));
                            row.put(6, json.getLong("level"));

                            // Each accessory must carry an "accessory_transformation" child with
                            // "position" and "rotation" arrays, read the same way as the furniture
                            // transforms of a configuration.
                            final JsonNode transformation =
                                    json.firstChild("accessory_transformation");

                            final List<JsonNode> position =
                                    transformation.firstChild("position").asArray();
                            // A malformed transform in any accessory makes the whole query throw,
                            // discarding rows already added for earlier accessories.
                            if (position.size() != 3) {
                                throw new IllegalArgumentException(
                                        "Trying to read " + position.size() + " positions, " +
                                                "expected 3");
                            }
                            row.put(7, position.get(0).asFloat());
                            row.put(8, position.get(1).asFloat());
                            row.put(9, position.get(2).asFloat());

                            final List<JsonNode> rotation =
                                    transformation.firstChild("rotation").asArray();
                            if (rotation.size() != 4) {
                                throw new IllegalArgumentException(
                                        "Trying to read " + rotation.size() + " rotations, " +
                                                "expected 4");
                            }
                            row.put(10, rotation.get(0).asFloat());
                            row.put(11, rotation.get(1).asFloat());
                            row.put(12, rotation.get(2).asFloat());
                            row.put(13, rotation.get(3).asFloat());

                            rows.add(row);
                        }
                    }
                }
            }

            @Override
            protected final void fillRow(JsonRowQuery stmt, Map<Integer, Object> row) {
                stmt.putLong(0, row.get(0));
                stmt.putLong(1, row.get(1));
                stmt.putLong(2, row.get(2));
                stmt.putLong(3, row.get(3));
                // Columns 4 and 5 are the location strings and go to the string map; the other
                // columns up to 6 are longs.
                stmt.putString(4, row.get(4));
                stmt.putString(5, row.get(5));
                stmt.putLong(6, row.get(6));
                stmt.putFloat(7, row.get(7));
                stmt.putFloat(8, row.get(8));
                stmt.putFloat(9, row.get(9));
                stmt.putFloat(10, row.get(10));
                stmt.putFloat(11, row.get(11));
                stmt.putFloat(12, row.get(12));
                stmt.putFloat(13, row.get(13));
            }
        };
    }

    @Override
    public final PropertyCache selectShades(final long configuration_ref) {
        return new JsonRowQuery() {
            @Override
            protected final void readRows(List<Map<Integer, Object>> rows) {
                // A missing configuration and a configuration without shades both give an empty
                // query.
                final Optional<JsonNode> configuration = findConfiguration(configuration_ref);

                if (configuration.isPresent()) {
                    final Optional<JsonNode> opt_shades = configuration.get().optionalChild("shades");
                    // The braceless if governs the whole loop, so with no "shades" child no rows
                    // are added.
                    if (opt_shades.isPresent())
                        for (JsonNode json : opt_shades.get().asArray()) {
                            final Map<Integer, Object> row = Maps.newHashMap();
                            row.put(0, json.getLong("relationship_id"));
                            row.put(1, json.getLong("shade_id"));
                            row.put(2, json.getLong("zone_id"));
                            // material_ids is kept as one string column, not split into separate
                            // ids.
                            row.put(3, json.getString("material_ids"));
                            row.put(4, json.getLong("parent_id"));
                            // opaque and rotated fill columns 5 and 6 and must be Booleans for the
                            // cast in putBoolean.
                            row.put(5, json.getBoolean("opaque"));
                            row.put(6, json.getBoolean("rotated"));
                            rows.add(row);
                        }
                }
            }

            @Override
            protected final void fillRow(JsonRowQuery stmt, Map<Integer, Object> row) {
                stmt.putLong(0, row.get(0));
                stmt.putLong(1, row.get(1));
                stmt.putLong(2, row.get(2));
                stmt.putString(3, row.get(3));
                stmt.putLong(4, row.get(4));
                stmt.putBoolean(5, row.get(5));
                stmt.putBoolean(6, row.get(6));
            }
        };
    }

    @Override
    public final long insert(Configuration p) {
        throw new NotImplementedException("Not implemented in json provider !");
    }

    @Override
    public final void update(Configuration p) {
        throw new NotImplementedException("Not implemented in json provider !");
    }

    @Override
    public final boolean delete(long id) {
        throw new NotImplementedException("Not implemented in json provider !");
    }
}
