/*
 * Unchecked exception for failed lookups, created with or without a message.
 */
package com.talrerel.osmose.android.exceptions;

public final class LookupException extends RuntimeException {
    public LookupException() {}

    public LookupException(final String message) {
        super(message);
    }
}
