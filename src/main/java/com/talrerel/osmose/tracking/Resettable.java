/*
 * Declares a single no-argument reset operation for implementing classes.
 */
package com.talrerel.osmose.tracking;

public interface Resettable {
    void reset();
}
