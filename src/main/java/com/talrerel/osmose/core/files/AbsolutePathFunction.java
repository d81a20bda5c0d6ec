/*
 * Singleton Guava function that turns a File into its absolute path string, used to map an
 * Optional File; any input that is not a File fails the cast.
 */
package com.talrerel.osmose.core.files;

import com.google.common.base.Function;

import java.io.File;

final class AbsolutePathFunction implements Function {

    private static final AbsolutePathFunction instance = new AbsolutePathFunction();

    private AbsolutePathFunction() {}

    public static Function getInstance() {
        return instance;
    }

    @Override
    public final Object apply(final Object input) {
        return ((File) input).getAbsolutePath();
    }
}
