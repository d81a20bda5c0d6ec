/*
 * STAND-IN for the Vuforia SDK (com.vuforia), which is not served: only the members the app calls,
 * so that the tracker runs on the JVM.
 */
package com.vuforia;

public final class Vec3F {
    private final float[] data;

    public Vec3F(float x, float y, float z) {
        this.data = new float[] {x, y, z};
    }

    public float[] getData() {
        return data;
    }
}
