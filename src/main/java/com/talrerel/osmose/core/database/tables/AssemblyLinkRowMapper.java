/*
 * Turns one server record, passed in as a MapParameters, into a single-row TableRows for the
 * assembly_link table, renaming the server keys to column names on the way. One shared stateless
 * instance is handed out through getInstance, so every stream maps with the same object.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TypedValues;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

final class AssemblyLinkRowMapper
    implements Function {

    private static final AssemblyLinkRowMapper INSTANCE;

    static {
        INSTANCE = new AssemblyLinkRowMapper();
    }

    private AssemblyLinkRowMapper() {}

    static Function getInstance() {
        return INSTANCE;
    }

    @Override
    public final Object apply(final Object parametersObject) {
        // Any input that is not a MapParameters fails here with a ClassCastException, which the
        // surrounding stream reports as its error.
        final MapParameters parameters = (MapParameters) parametersObject;
        final List<TypedValues> rows = new ArrayList<>();
        final TypedValues values = new TypedValues();
        values.putLong("_id", parameters.getNullableLong("id"));
        values.putLong(
                "assembly_id", parameters.getNullableLong("accessorization_assembly_id")
        );
        values.putLong(
                "location_id", parameters.getNullableLong("accessorization_location_id")
        );
        values.putLong(
                "accessory_id", parameters.getNullableLong("accessory_id")
        );
        // Missing bounds fall back to fixed defaults: a record without from or to is stored with
        // accessoryFrom 0 and accessoryTo 10.
        values.putLong(
                "accessoryFrom", parameters.getLongOrDefault("from", 0L)
        );
        values.putLong(
                "accessoryTo", parameters.getLongOrDefault("to", 10L)
        );
        rows.add(values);
        return new TableRows("assembly_link", rows);
    }
}
