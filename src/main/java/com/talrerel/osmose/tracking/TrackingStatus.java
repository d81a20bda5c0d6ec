/*
 * Declares read access to tracking counts, scores, confidence and label, plus clear().
 */
package com.talrerel.osmose.tracking;

public interface TrackingStatus {
    int getStatusCode();

    void clear();

    float getRotationScore();

    float getTranslationScore();

    int getFrameCount();

    int getLostFrameCount();

    float getConfidence();

    String getLabel();

    /**
     * Holds the two integer mode constants; the protected constructor limits instantiation to
     * subclasses and this package.
     */
    final class Modes {
        public static final int MODE_PRIMARY = 1;
        public static final int MODE_SECONDARY = 2;
        private static final int[] ALL_MODES = {MODE_PRIMARY, MODE_SECONDARY};

        protected Modes() {
        }
    }
}
