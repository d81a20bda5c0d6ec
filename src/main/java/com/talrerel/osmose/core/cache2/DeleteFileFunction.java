/*
 * A stateless shared Rx Function that maps File objects to deletion counts, which LongSumFunction
 * can then add up. Any input that is not a File fails on the cast with ClassCastException.
 */
package com.talrerel.osmose.core.cache2;

import io.reactivex.functions.Function;

import java.io.File;

public final class DeleteFileFunction implements Function
{
    private static final DeleteFileFunction INSTANCE = new DeleteFileFunction();

    private DeleteFileFunction()
    {
    }

    public static Function getInstance()
    {
        return INSTANCE;
    }

    // Returns 1 when the file existed and was deleted, 0 otherwise
    @Override
    public final Object apply(final Object o)
    {
        final File file = (File) o;
        return (file.exists() && file.delete()) ? 1L : 0L;
    }
}
