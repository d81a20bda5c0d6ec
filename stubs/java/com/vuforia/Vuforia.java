/*
 * STAND-IN for the Vuforia SDK (com.vuforia), which is not served: only the members the app calls,
 * so that the tracker runs on the JVM. Initialisation finishes at once and no camera frame ever arrives.
 */
package com.vuforia;

import android.app.Activity;

public final class Vuforia {
    /** A frame update callback. */
    public interface UpdateCallbackInterface {
        void Vuforia_onUpdate(State state);
    }

    private static UpdateCallbackInterface callback;

    private Vuforia() {
    }

    public static void setInitParameters(Activity activity, int flags, String licenseKey) {
    }

    /** Initialisation progress: always complete (100). */
    public static int init() {
        return 100;
    }

    public static boolean setFrameFormat(int format, boolean enabled) {
        return true;
    }

    public static void registerCallback(UpdateCallbackInterface updateCallback) {
        callback = updateCallback;
    }
}
