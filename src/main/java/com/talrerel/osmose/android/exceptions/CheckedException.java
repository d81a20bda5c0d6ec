package com.talrerel.osmose.android.exceptions;

/**
 * Checked exception that needs handling at compile time.
 */
public final class CheckedException extends Exception {
    /**
     * Extends Exception rather than RuntimeException, so callers must catch or declare it.
     */
    public CheckedException(final String message) {
        super(message);
    }
}
