/*
 * Measures seconds since start() from wall-clock milliseconds; it reads 0 whenever not running,
 * and reset() stops it and clears the start time.
 */
package com.talrerel.osmose.visualization.gdxengine.geometry;

import com.badlogic.gdx.utils.TimeUtils;

public final class Stopwatch {

    private long startTime = 0;
    private float elapsed = 0.0f;
    public boolean running = false;

    public void start() {
        this.running = true;
        this.startTime = TimeUtils.millis();
    }

    public float getElapsed() {
        if (this.running) {
            // Recomputed on each call, e.g. 1500 ms after start gives 1.5.
            this.elapsed = ((TimeUtils.millis() - this.startTime) / 1000f);
        } else {
            return 0.0f;
        }

        return this.elapsed;

    }

    public void reset() {
        this.startTime = 0;
        this.elapsed = 0.0f;
        this.running = false;
    }
}
