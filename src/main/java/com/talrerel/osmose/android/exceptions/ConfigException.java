/*
 * Unchecked exception for configuration errors, with or without a message.
 */
package com.talrerel.osmose.android.exceptions;

public final class ConfigException extends RuntimeException {
    public ConfigException() {}

    public ConfigException(final String message) {
        super(message);
    }
}
