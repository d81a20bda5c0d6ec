/*
 * Four directory kinds as plain constants, with no server string attached.
 */
package com.talrerel.osmose.core.model.enums.application;

public enum DirectoryType {
    CACHE,
    USER_CAPTURE,
    USER_CAPTURE_MASK,
    PROJECT_SCREENSHOT
}
