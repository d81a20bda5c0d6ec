/*
 * STAND-IN for the Vuforia SDK (com.vuforia), which is not served: only the members the app calls,
 * so that the tracker runs on the JVM. begin() gives a state with no trackable
 * result.
 */
package com.vuforia;

public final class Renderer {
    private static final Renderer INSTANCE = new Renderer();
    private VideoBackgroundConfig config;

    private Renderer() {
    }

    public static Renderer getInstance() {
        return INSTANCE;
    }

    public void setVideoBackgroundConfig(VideoBackgroundConfig config) {
        this.config = config;
    }

    public State begin() {
        return new State();
    }

    public void end() {
    }
}
