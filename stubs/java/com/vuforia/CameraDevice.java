/*
 * STAND-IN for the Vuforia SDK (com.vuforia), which is not served: only the members the app calls,
 * so that the tracker runs on the JVM. The camera opens, starts and focuses,
 * with one 640 x 480 video mode.
 */
package com.vuforia;

public final class CameraDevice {
    private static final CameraDevice INSTANCE = new CameraDevice();
    private boolean open;
    private boolean started;

    private CameraDevice() {
    }

    public static CameraDevice getInstance() {
        return INSTANCE;
    }

    public boolean init(int camera) {
        open = true;
        return true;
    }

    public boolean deinit() {
        open = false;
        return true;
    }

    public boolean selectVideoMode(int index) {
        return open;
    }

    public VideoMode getVideoMode(int index) {
        return new VideoMode(640, 480);
    }

    public boolean start() {
        started = open;
        return started;
    }

    public boolean stop() {
        final boolean wasStarted = started;
        started = false;
        return wasStarted;
    }

    public boolean setFocusMode(int mode) {
        return started;
    }

    public CameraCalibration getCameraCalibration() {
        return new CameraCalibration();
    }
}
