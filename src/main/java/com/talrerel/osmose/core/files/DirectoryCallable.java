package com.talrerel.osmose.core.files;

import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.DirectoryType;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Callable to retrieve a directory from the application's file handling.
 */
final class DirectoryCallable implements Callable {

    private final DirectoryType directoryType;

    private DirectoryCallable(final DirectoryType directoryType) {
        this.directoryType = directoryType;
    }

    /**
     * Gets the specific directory instance from the provided directory type.
     *
     * @param directoryType Root directory type to create the new callable.
     * @return Callable to retrieve the desired directory instance (once called).
     */
    public static Callable of(final DirectoryType directoryType) {
        return new DirectoryCallable(directoryType);
    }

    @Override
    public final Object call() {
        // Guava's Cache.get(key, callable) runs this only on a miss, so directoryFor runs once per
        // type while the entry stays cached.
        return new File(Model.files().directoryFor(directoryType));
    }
}
