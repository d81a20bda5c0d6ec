/*
 * Unchecked exception for failed validation, created with or without a message.
 */
package com.talrerel.osmose.android.exceptions;

public final class ValidationException extends RuntimeException {
    public ValidationException() {}

    public ValidationException(final String message) {
        super(message);
    }
}
