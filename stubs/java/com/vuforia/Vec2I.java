/*
 * STAND-IN for the Vuforia SDK (com.vuforia), which is not served: only the members the app calls,
 * so that the tracker runs on the JVM.
 */
package com.vuforia;

public final class Vec2I {
    private final int[] data;

    public Vec2I(int x, int y) {
        this.data = new int[] {x, y};
    }
}
