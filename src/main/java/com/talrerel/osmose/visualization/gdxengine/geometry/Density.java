package com.talrerel.osmose.visualization.gdxengine.geometry;

import com.badlogic.gdx.Gdx;

/**
 * Screen density buckets, as Android names them, taken from libGDX's logical density (1 for
 * 160 dpi).
 */
public final class Density {
    public static final int DEFAULT = 0;
    public static final int LDPI = 1;
    public static final int MDPI = 2;
    public static final int TVDPI = 3;
    public static final int HDPI = 4;
    public static final int XHDPI = 5;
    public static final int XXHDPI = 6;
    public static final int QHD = 7;
    public static final int XXXHDPI = 8;

    private Density() {
    }

    /**
     * The bucket of the current screen: for example 1.5 gives HDPI and 3.5 (560 dpi) QHD. A
     * density of 0 or above 4 gives DEFAULT.
     */
    public static int detect() {
        final float density = Gdx.graphics.getDensity();
        if (density <= 0f) {
            return DEFAULT;
        } else if (density <= 0.75f) {
            return LDPI;
        } else if (density <= 1f) {
            return MDPI;
        } else if (density <= 1.33f) {
            return TVDPI;
        } else if (density <= 1.5f) {
            return HDPI;
        } else if (density <= 2f) {
            return XHDPI;
        } else if (density <= 3f) {
            return XXHDPI;
        } else if (density <= 3.5f) {
            return QHD;
        } else if (density <= 4f) {
            return XXXHDPI;
        }
        return DEFAULT;
    }
}
