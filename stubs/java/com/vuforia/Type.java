/*
 * STAND-IN for the Vuforia SDK (com.vuforia), which is not served: only the members the app calls,
 * so that the tracker runs on the JVM.
 */
package com.vuforia;

public final class Type {
    private final short data;

    Type(short data) {
        this.data = data;
    }
}
