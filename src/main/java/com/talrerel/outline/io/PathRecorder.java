/*
 * Records path commands as strokes of absolute points. Relative commands are offset from the last
 * point, and moves are stored like line points. beginStroke and endStroke bracket each stroke, and
 * beginStroke must come before any point command, since it creates the list that points go into.
 */
package com.talrerel.outline.io;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

public final class PathRecorder extends PathBuilder {
    private Array<Vector2> currentStroke;
    final Array<Array<Vector2>> strokes = new Array<>();
    /**
     * Holds a copy of the last point and is reset to the origin at each beginStroke, so a stroke's
     * first relative command is measured from (0, 0).
     */
    private final Vector2 lastPoint = new Vector2();

    /**
     * Flips each point vertically.
     */
    public final void flipVertically() {
        for (final Array<Vector2> stroke : this.strokes) {
            for (final Vector2 point : stroke) {
                point.y = -point.y;
            }
        }
    }

    /**
     * Adds a point to the stroke and keeps it as last point encountered.
     *
     * @param point
     *         the point.
     */
    private void addPoint(final Vector2 point) {
        this.currentStroke.add(point);
        this.lastPoint.set(point);
    }

    @Override
    public final void beginStroke() {
        this.currentStroke = new Array<>();
        this.lastPoint.setZero();
    }

    @Override
    public final void endStroke() {
        // Adds the stroke by reference; calling it twice adds the same list twice.
        this.strokes.add(this.currentStroke);
    }

    @Override
    public final void relativeLineTo(final float x, final float y) {
        // After lastPoint (1, 1), relativeLineTo(3, 4) stores (4, 5).
        addPoint(new Vector2(x, y).add(this.lastPoint));
    }

    @Override
    public final void lineTo(final float x, final float y) {
        addPoint(new Vector2(x, y));
    }

    @Override
    public final void closeStroke() {
        // Copies the first point so flipVertically does not negate the same object twice; the
        // stroke needs at least one point.
        addPoint(this.currentStroke.first().cpy());
    }

    @Override
    public final void moveTo(final float x, final float y) {
        lineTo(x, y);
    }

    @Override
    public final void relativeMoveTo(final float x, final float y) {
        relativeLineTo(x, y);
    }

    @Override
    public final void relativeHorizontalLineTo(final float x) {
        relativeLineTo(x, 0.0F);
    }

    @Override
    public final void horizontalLineTo(final float x) {
        lineTo(x, this.lastPoint.y);
    }

    @Override
    public final void verticalLineTo(final float y) {
        lineTo(this.lastPoint.x, y);
    }

    @Override
    public final void relativeVerticalLineTo(final float y) {
        relativeLineTo(0.0F, y);
    }

    @Override
    public final void horizontalLineToOrigin() {
        lineTo(0.0F, this.lastPoint.y);
    }
}
