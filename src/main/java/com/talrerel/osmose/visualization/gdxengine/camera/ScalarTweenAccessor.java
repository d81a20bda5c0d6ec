/*
 * Lets the tween engine read and write a DimensionOverlay's labelAlpha as one float under tween
 * type 1; other types read and change nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.camera;

import aurelienribon.tweenengine.TweenAccessor;
import com.talrerel.osmose.visualization.gdxengine.furniture.DimensionOverlay;

/**
 * The {@link TweenAccessor} for the scale of a {@link DimensionOverlay}.
 * Only tween type 1 is handled.
 */
public final class ScalarTweenAccessor implements TweenAccessor {

    @Override
    public final int getValues(Object target, int tweenType, final float[] returnValues) {
        // Stays 0 for other tween types, telling the engine that no values were read.
        int valuesProcessed = 0;
        // Any target other than a DimensionOverlay makes this cast throw.
        DimensionOverlay dimensions = (DimensionOverlay) target;
        switch (tweenType) {
            case 1:
                returnValues[0] = dimensions.labelAlpha;
                valuesProcessed = 1;
                break;
            default:
                break;
        }
        return valuesProcessed;
    }

    @Override
    public final void setValues(Object target, int tweenType, final float[] newValues) {
        DimensionOverlay dimensions = (DimensionOverlay) target;
        switch (tweenType) {
            case 1:
                // Only newValues[0] is used, matching the single value getValues reports.
                dimensions.labelAlpha = newValues[0];
                break;
            default:
                break;
        }
    }
}
