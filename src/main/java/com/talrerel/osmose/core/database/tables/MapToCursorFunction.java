/*
 * Stateless singleton RxJava function that wraps each raw Map in a MapParameters built with the
 * flag true; the input must be a Map, or the cast fails.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.sync.MapParameters;

import io.reactivex.functions.Function;

import java.util.Map;

public final class MapToCursorFunction implements Function {
    private static final MapToCursorFunction INSTANCE = new MapToCursorFunction();

    private MapToCursorFunction() {
        super();
    }

    public static Function get() {
        return MapToCursorFunction.INSTANCE;
    }

    @Override
    public Object apply(final Object map) {
        return new MapParameters((Map) map, true);
    }
}
