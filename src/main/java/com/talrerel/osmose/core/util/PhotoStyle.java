/*
 * Maps the image scaling styles to their lowercase server strings and back, and resolves a user's
 * optional choice against a fallback style.
 */
package com.talrerel.osmose.core.util;

import com.google.common.base.Optional;

public enum PhotoStyle {

    PARENT_POLICY("parent_policy"),
    FIT_CENTER("fit_center"),
    CENTER_CROP("center_crop");

    private final String serverValue;

    PhotoStyle(final String serverValue) {
        // Stored in lowercase so safeFromValue can match it against input it has lowercased.
        this.serverValue = serverValue.toLowerCase();
    }

    public static PhotoStyle safeFromValue(final String serverValue) {
        final String lowerCaseValue = (serverValue == null) ? "" : serverValue.toLowerCase();
        final PhotoStyle photoStyle;
        try {
            photoStyle = PhotoStyle.fromValue(lowerCaseValue);
        } catch (IllegalArgumentException unrecognizedServerValue) {
            // Unknown, empty or null input yields CENTER_CROP instead of throwing. fromValue, by
            // contrast, compares case-sensitively and throws.
            return CENTER_CROP;
        }
        return photoStyle;
    }

    public static PhotoStyle fromValue(final String serverValue) {
        for (final PhotoStyle thisPhotoStyle : values()) {
            if (thisPhotoStyle.serverValue.equals(serverValue)) {
                return thisPhotoStyle;
            }
        }
        throw new IllegalArgumentException("Unrecognized photo style : " + serverValue);
    }

    public final String serverValue() {
        return this.serverValue;
    }

    public static PhotoStyle from(final PhotoStyle fallback,
                                  final Optional<PhotoStyle> maybeUserDefined) {
        // PARENT_POLICY counts as no choice: an absent option or PARENT_POLICY yields the
        // fallback, so (FIT_CENTER, PARENT_POLICY) gives FIT_CENTER.
        return maybeUserDefined.isPresent() &&
                        !maybeUserDefined.get().equals(PARENT_POLICY) ?
                maybeUserDefined.get() :
                fallback;
    }

}
