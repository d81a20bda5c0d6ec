/*
 * Fixed drawing parameters for lines: the LINES style type with the same 4-unit width, 8-unit
 * point radius and border colour as FilledStyle, but its own fill and highlight colours from
 * packed RGBA8888 ints. Each colour call builds a new Color.
 */
package com.talrerel.osmose.visualization.gdxengine.scene.line;

import com.badlogic.gdx.graphics.Color;
import com.talrerel.osmose.visualization.gdxengine.scene.ShapeStyle;

public final class LineStyle extends ShapeStyle {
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
        return new Color(-9502635);
    }

    @Override
    protected final StyleType getStyleType() {
        return StyleType.LINES;
    }

    @Override
    protected final Color getFillColor() {
        return new Color(60548607);
    }

    @Override
    protected final Color getHighlightColor() {
        return new Color(1338243071);
    }
}
