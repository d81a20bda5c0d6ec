/*
 * Unchecked exception for an invalid state, created with an optional message.
 */
package com.talrerel.osmose.android.exceptions;

public final class StateException extends RuntimeException {
    public StateException() {}

    public StateException(final String message) {
        super(message);
    }
}
