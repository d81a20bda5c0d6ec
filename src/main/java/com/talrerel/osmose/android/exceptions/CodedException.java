package com.talrerel.osmose.android.exceptions;

/**
 * {@link Exception} associated with an error code.
 */
public class CodedException extends RuntimeException {

    /**
     * Set once in the constructor and read directly by callers.
     */
    public final int code;

    public CodedException(final int code, final String message) {
        super(message);
        this.code = code;
    }
}
