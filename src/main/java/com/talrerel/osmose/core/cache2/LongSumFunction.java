/*
 * A stateless shared Rx BiFunction that adds two Long values, suited to reducing per-item counts
 * into a total. Non-Long input fails on the cast, and null fails on unboxing.
 */
package com.talrerel.osmose.core.cache2;

import io.reactivex.functions.BiFunction;

public final class LongSumFunction implements BiFunction {
    private static final LongSumFunction INSTANCE = new LongSumFunction();

    private LongSumFunction() {
    }

    public static BiFunction getInstance() {
        return INSTANCE;
    }

    @Override
    public final Object apply(final Object l, final Object j)
    {
        return (Long) l + (Long) j;
    }
}
