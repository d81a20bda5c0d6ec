/*
 * STAND-IN for the Vuforia SDK (com.vuforia), which is not served: only the members the app calls,
 * so that the tracker runs on the JVM. Data sets load when their file exists.
 */
package com.vuforia;

public final class ObjectTracker extends Tracker {
    private static final Type TYPE = new Type((short) 1);
    private boolean started;

    ObjectTracker() {
    }

    public static Type getClassType() {
        return TYPE;
    }

    public DataSet createDataSet() {
        return new DataSet();
    }

    public boolean activateDataSet(DataSet dataSet) {
        return dataSet.loaded;
    }

    @Override
    public boolean start() {
        started = true;
        return true;
    }

    @Override
    public void stop() {
        started = false;
    }
}
