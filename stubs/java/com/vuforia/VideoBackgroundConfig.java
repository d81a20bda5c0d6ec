/*
 * STAND-IN for the Vuforia SDK (com.vuforia), which is not served: only the members the app calls,
 * so that the tracker runs on the JVM. It keeps the settings it is given.
 */
package com.vuforia;

public final class VideoBackgroundConfig {
    private boolean enabled;
    private Vec2I position;
    private Vec2I size;
    private int reflection;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPosition(Vec2I position) {
        this.position = position;
    }

    public void setSize(Vec2I size) {
        this.size = size;
    }

    public void setReflection(int reflection) {
        this.reflection = reflection;
    }
}
