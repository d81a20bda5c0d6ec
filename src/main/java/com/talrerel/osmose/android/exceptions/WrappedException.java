/*
 * Unchecked exception that carries any throwable as its cause, so it can propagate without being
 * declared.
 */
package com.talrerel.osmose.android.exceptions;

/**
 * Wraps a {@link Throwable}.
 */
public final class WrappedException extends RuntimeException {
    public WrappedException() {}

    public WrappedException(final Throwable cause) {
        super(cause);
    }
}
