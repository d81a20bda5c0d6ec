/*
 * STAND-IN for the Vuforia SDK (com.vuforia), which is not served: only the members the app calls,
 * so that the tracker runs on the JVM. A 3 x 4 pose matrix as 12 floats, row by row.
 */
package com.vuforia;

public final class Matrix34F {
    private final float[] data = new float[12];

    public float[] getData() {
        return data;
    }
}
