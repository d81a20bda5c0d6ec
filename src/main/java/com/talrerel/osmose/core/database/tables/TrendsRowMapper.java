/*
 * Maps one server record to a single-row TableRows for the trends table, copying the record's id
 * into _id and its position into position.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TypedValues;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

final class TrendsRowMapper
    implements Function {
    private static final TrendsRowMapper INSTANCE;

    static {
        INSTANCE = new TrendsRowMapper();
    }

    private TrendsRowMapper() {}

    static Function getInstance() {
        return INSTANCE;
    }

    @Override
    public final Object apply(final Object parametersObject) {
        final MapParameters parameters = (MapParameters) parametersObject;
        final List<TypedValues> rows = new ArrayList<>();
        final TypedValues values = new TypedValues();
        values.putLong("_id", parameters.getNullableLong("id"));
        // A record without position is stored with position 0, unlike id, which is read with
        // getNullableLong and has no default.
        values.putLong(
                "position", parameters.getLongOrDefault("position", 0L)
        );
        rows.add(values);
        return new TableRows("trends", rows);
    }
}
