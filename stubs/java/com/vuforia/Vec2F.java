/*
 * STAND-IN for the Vuforia SDK (com.vuforia), which is not served: only the members the app calls,
 * so that the tracker runs on the JVM.
 */
package com.vuforia;

public final class Vec2F {
    private final float[] data;

    public Vec2F(float x, float y) {
        this.data = new float[] {x, y};
    }

    public float[] getData() {
        return data;
    }
}
