/*
 * Fixed drawing parameters for filled shapes: the FILLED_SHAPE style type, 4-unit lines, an 8-unit
 * point radius, and border, fill and highlight colours built from packed RGBA8888 ints.
 */
package com.talrerel.osmose.visualization.gdxengine.scene.filled;

import com.badlogic.gdx.graphics.Color;
import com.talrerel.osmose.visualization.gdxengine.scene.ShapeStyle;

public final class FilledStyle extends ShapeStyle {
    @Override
    protected final StyleType getStyleType() {
        return StyleType.FILLED_SHAPE;
    }

    @Override
    protected final float getLineWidth() {
        return 4.0f;
    }

    @Override
    protected final float getPointRadius() {
        return 8.0f;
    }

    @Override
    protected final Color getBorderColor() {
        // Each colour getter builds a new Color, so a caller that changes the one it gets does not
        // affect later calls.
        return new Color(-9502635);
    }

    @Override
    protected final Color getFillColor() {
        return new Color(-9502465);
    }

    @Override
    protected final Color getHighlightColor() {
        return new Color(-2797569);
    }
}
