package com.talrerel.osmose.core.util.exception;

/**
 * Thrown by operations a class does not support.
 */
public class NotImplementedException extends RuntimeException {

    public NotImplementedException(final String message) {
        super(message);
    }

}
