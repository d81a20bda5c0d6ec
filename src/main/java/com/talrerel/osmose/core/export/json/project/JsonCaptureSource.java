/*
 * Serves capture lookups from the projects of a JSON source as row queries. Each query method
 * returns an anonymous JsonRowQuery whose readRows runs during construction. It scans the projects
 * from JsonProjectProvider.getProjects for the first one with a matching id and adds at most one
 * row, holding a single long in column 0, which fillRow then copies into the long map. findRoom is
 * shared with JsonFurnitureSource, which treats the room as a configuration.
 */
package com.talrerel.osmose.core.export.json.project;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.capture.async.CaptureManager;
import com.talrerel.osmose.core.c.d.store.CaptureStore;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.util.exception.NotImplementedException;
import com.talrerel.osmose.core.util.json.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Read-only capture store over the JSON projects: only queryPrecomputedCaptures and
 * queryEnvironmentRooms return data, every other method throws.
 */
public final class JsonCaptureSource extends JsonProviderBase implements CaptureStore {

    public JsonCaptureSource(JsonProjectSource source) {
        super(source);
    }

    /**
     * Takes the first "environment" child and returns its "room" child when there is one, absent
     * otherwise; both the room query here and the configuration lookup in JsonFurnitureSource use
     * this path.
     */
    public static Optional<JsonNode> findRoom(JsonNode project) {
        return project.firstChild("environment").optionalChild("room");
    }

    @Override
    public final List<Long> insertCaptures(BaseCapture.CaptureType source_type, Set<? extends BaseCapture> captures, long parent_id) {
        throw new NotImplementedException("Not implemented in json provider !");
    }

    @Override
    public final void updateCapture(BaseCapture capture, CaptureManager.CaptureAttribute... args) {
        throw new NotImplementedException("Not implemented in json provider !");
    }

    @Override
    public final PropertyCache queryCaptures(BaseCapture.CaptureType source_type, long captured_id) {
        throw new NotImplementedException("Not implemented in json provider !");
    }

    @Override
    public final void deleteCaptures(BaseCapture.CaptureType source_type, long captured_id) {
        throw new NotImplementedException("Not implemented in json provider !");
    }

    @Override
    public final List<Long> insertMasks(BaseCapture.CaptureType source_type, Set<? extends BaseCapture> captures) {
        throw new NotImplementedException("Not implemented in json provider !");
    }

    @Override
    public final void updateMask(BaseCapture capture) {
        throw new NotImplementedException("Not implemented in json provider !");
    }

    @Override
    public final PropertyCache queryMasks(BaseCapture.CaptureType source_type, long captured_id) {
        throw new NotImplementedException("Not implemented in json provider !");
    }

    @Override
    public final void deleteMasks(BaseCapture.CaptureType source_type, long captured_id) {
        throw new NotImplementedException("Not implemented in json provider !");
    }

    @Override
    public final List<Long> insertPrecomputedCaptures(List<Pair<Long, Long>> with_ids) {
        throw new NotImplementedException("Not implemented in json provider !");
    }

    @Override
    public final PropertyCache queryPrecomputedCaptures(final long projectId) {
        // Rows are gathered in the JsonRowQuery constructor, so the project scan happens before
        // this method returns.
        return new JsonRowQuery() {
            @Override
            protected final void readRows(List<Map<Integer, Object>> rows) {
                Optional<Long> server_capture_id = Optional.absent();
                // Only the first project with a matching id is used; projectId is boxed, so equals
                // compares values.
                for (JsonNode project : JsonProjectProvider.getProjects(source)) {
                    if (project.getLong("id").equals(projectId)) {
                        // If getLong yields null, fromNullable keeps the value absent, so the
                        // query ends up with no rows instead of a row holding null.
                        server_capture_id = Optional.fromNullable(project.firstChild("environment")
                                                               .getLong("server_capture"));
                        break;
                    }
                }
                // The query holds zero or one row: none when no project matches or no capture id
                // was found.
                if (server_capture_id.isPresent()) {
                    Map<Integer, Object> row = Maps.newHashMap();
                    row.put(0, server_capture_id.get());
                    rows.add(row);
                }
            }

            @Override
            protected final void fillRow(JsonRowQuery stmt, Map<Integer, Object> row) {
                // Column 0 must hold a Long, since putLong casts it; the value ends up in the long
                // map under index 0.
                stmt.putLong(0, row.get(0));
            }
        };
    }

    @Override
    public final void insertEnvironmentRooms(List<Pair<Long, Long>> with_ids) {
        throw new NotImplementedException("Not implemented in json provider !");
    }

    @Override
    public final PropertyCache queryEnvironmentRooms(final long projectId) {
        return new JsonRowQuery() {
            @Override
            protected final void readRows(List<Map<Integer, Object>> rows) {
                Optional<JsonNode> opt_room = Optional.absent();
                // Same first-match scan as in queryPrecomputedCaptures.
                for (JsonNode project : JsonProjectProvider.getProjects(source)) {
                    if (project.getLong("id").equals(projectId)) {
                        // The break stops at the first matching project even when it has no room,
                        // so a later project with the same id is never consulted.
                        opt_room = findRoom(project);
                        break;
                    }
                }
                if (opt_room.isPresent()) {
                    Map<Integer, Object> row = Maps.newHashMap();
                    // The row carries the room's own id, not the project id: a project with id 5
                    // whose room has id 12 yields a row with 12 in column 0.
                    row.put(0, opt_room.get().getLong("id"));
                    rows.add(row);
                }
            }

            @Override
            protected final void fillRow(JsonRowQuery stmt, Map<Integer, Object> row) {
                stmt.putLong(0, row.get(0));
            }
        };
    }

    @Override
    public final PropertyCache queryCapturePhotos(BaseCapture.CaptureType source_type, long of_parent) {
        throw new NotImplementedException("Not implemented in json provider !");
    }

    @Override
    public final PropertyCache queryMaskFiles(BaseCapture.CaptureType capture_type, List<Long> ids) {
        throw new NotImplementedException("Not implemented in json provider !");
    }
}
