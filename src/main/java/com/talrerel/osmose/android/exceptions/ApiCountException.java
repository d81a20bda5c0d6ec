package com.talrerel.osmose.android.exceptions;

/**
 * Unchecked. Thrown when the cached json list names fewer api types than the sync requires.
 */
public final class ApiCountException extends RuntimeException {
    public ApiCountException(final String message) {
        super(message);
    }
}
