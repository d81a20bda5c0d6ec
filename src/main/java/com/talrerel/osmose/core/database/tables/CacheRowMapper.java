/*
 * Stateless shared mapper that casts each item to MapParameters and hands it to
 * AssemblyConfigurationTable.toTableRows, so the row layout is defined there rather than here.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.sync.MapParameters;

import io.reactivex.functions.Function;

final class CacheRowMapper
    implements Function {

    private static final CacheRowMapper INSTANCE;

    static {
        INSTANCE = new CacheRowMapper();
    }

    private CacheRowMapper() {}

    static Function getInstance() {
        return INSTANCE;
    }

    @Override
    public final Object apply(final Object parametersObject) {
        final MapParameters parameters = (MapParameters) parametersObject;
        return AssemblyConfigurationTable.toTableRows(parameters);
    }
}
