/*
 * Three constants with no fields or methods.
 */
package com.talrerel.osmose.core.loading;

public enum PhotoRequirement {
    ALL,
    REQUIRED,
    REQUIRED_WITH_PHOTOS
}
