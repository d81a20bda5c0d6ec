/*
 * STAND-IN for the Vuforia SDK (com.vuforia), which is not served: only the members the app calls,
 * so that the tracker runs on the JVM. A 4 x 4 matrix as 16 floats.
 */
package com.vuforia;

public final class Matrix44F {
    private final float[] data = new float[16];

    public float[] getData() {
        return data;
    }
}
