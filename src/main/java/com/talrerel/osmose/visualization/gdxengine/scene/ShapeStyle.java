package com.talrerel.osmose.visualization.gdxengine.scene;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.utils.Disposable;

/**
 * How an {@link ImageOverlay} draws its shape. The values come from the subclass getters once, at
 * construction; the renderer is made by the overlay when it is put on a stage.
 */
public abstract class ShapeStyle implements Disposable {

    public enum StyleType {
        FILLED_SHAPE,
        LINES
    }

    public ShapeRenderer renderer;
    public final Color lineColor;
    public final Color fillColor;
    public final Color pointColor;
    public final float lineWidth;
    public final float pointRadius;

    protected ShapeStyle() {
        lineColor = getBorderColor();
        fillColor = getFillColor();
        pointColor = getHighlightColor();
        lineWidth = getLineWidth();
        pointRadius = getPointRadius();
    }

    protected abstract StyleType getStyleType();

    protected abstract float getLineWidth();

    protected abstract float getPointRadius();

    protected abstract Color getBorderColor();

    protected abstract Color getFillColor();

    protected abstract Color getHighlightColor();

    @Override
    public void dispose() {
        if (renderer != null) {
            renderer.dispose();
            renderer = null;
        }
    }
}
