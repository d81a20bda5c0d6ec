/*
 * STAND-IN for the Vuforia SDK (com.vuforia), which is not served: only the members the app calls,
 * so that the tracker runs on the JVM. Loading checks only that the file exists.
 */
package com.vuforia;

public final class DataSet {
    boolean loaded;

    DataSet() {
    }

    public boolean load(String path, int storageType) {
        loaded = new java.io.File(path).isFile();
        return loaded;
    }
}
