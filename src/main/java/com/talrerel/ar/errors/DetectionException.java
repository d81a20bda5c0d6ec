package com.talrerel.ar.errors;

/**
 * Thrown when no sheet of paper can be found around the given point.
 */
public class DetectionException extends RuntimeException {
    public DetectionException() {
        super("No sheet of paper detected");
    }
}
