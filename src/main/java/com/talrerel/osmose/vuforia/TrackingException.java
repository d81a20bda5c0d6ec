package com.talrerel.osmose.vuforia;

/**
 * A failure of the Vuforia initialisation or of the camera, with its code: 0 Vuforia could not be
 * initialised, 2 the trackers could not be initialised, 3 the tracking data could not be loaded,
 * 6 the camera could not be opened or started, 7 the focus mode could not be set.
 */
public final class TrackingException extends Exception {
    private final int code;

    public TrackingException(final int code, final String message) {
        super(message);
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
