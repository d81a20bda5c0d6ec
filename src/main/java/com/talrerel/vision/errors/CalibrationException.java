package com.talrerel.vision.errors;

/**
 * Thrown when a projection is asked for before any camera pose has been estimated.
 */
public class CalibrationException extends RuntimeException {
    public CalibrationException() {
        super("The camera pose has not been estimated");
    }
}
