package com.talrerel.osmose.visualization.gdxengine.geometry;

/**
 * How moved items meet the others (VisualizationScreen's sample count). NONE moves without any
 * collision test; the bounding-box mode tests oriented boxes (the body's shape), the convex-hull
 * mode tests hulls (the body's face); NUDGE is a small step by the arrows.
 */
public final class SnapMode {
    public static final int NONE = 0;
    /** Physics off: the same as NONE. */
    public static final int DISABLED = NONE;
    public static final int BOUNDING_BOX = 1;
    public static final int SHAPE = BOUNDING_BOX;
    public static final int SIMPLE = BOUNDING_BOX;
    public static final int STANDARD = BOUNDING_BOX;
    public static final int CONVEX_HULL = 2;
    public static final int FACE = CONVEX_HULL;
    public static final int ADVANCED = CONVEX_HULL;
    public static final int NUDGE = 3;

    private SnapMode() {
    }
}
