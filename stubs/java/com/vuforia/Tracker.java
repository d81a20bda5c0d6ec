/*
 * STAND-IN for the Vuforia SDK (com.vuforia), which is not served: only the members the app calls,
 * so that the tracker runs on the JVM.
 */
package com.vuforia;

public abstract class Tracker {
    public abstract boolean start();

    public abstract void stop();
}
