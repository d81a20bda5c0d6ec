/*
 * Inserts one point into a ShapeModel and removes it again on revert, keeping the index chosen at
 * apply time so that revert deletes that same slot.
 */
package com.talrerel.osmose.visualization.gdxengine.scene.shape.command;

import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.visualization.gdxengine.scene.shape.ShapeModel;

import java.util.List;

/**
 * Adds a point. On an open line it goes at the end; on a closed shape of three points or more it
 * goes into the nearest edge.
 */
public final class AddPointCommand extends Command {
    private final int x;
    private final int y;
    private final boolean closedShape;
    private int index = -1;

    public AddPointCommand(int x, int y, boolean closedShape) {
        this.x = x;
        this.y = y;
        this.closedShape = closedShape;
    }

    @Override
    public final boolean apply(ShapeModel model) {
        Vector2 point = new Vector2(x, y);
        // The append position is the size before the insert, and it is kept whenever no edge
        // search runs.
        index = model.points.size();
        if (closedShape && model.points.size() >= 3) {
            List<Vector2> closed = model.getClosedPoints();
            double best = Double.POSITIVE_INFINITY;
            for (int i = 0; i < closed.size() - 1; i++) {
                double d = ShapeModel.distanceToSegment(point, closed.get(i), closed.get(i + 1), false);
                if (d < best) {
                    best = d;
                    // Edge i runs from closed[i] to closed[i+1], so index i+1 puts the point
                    // between its two ends. The strict less-than keeps the earliest edge on ties.
                    index = i + 1;
                }
            }
        }
        model.insertPoint(point, index);
        return true;
    }

    @Override
    public final void revert(ShapeModel model) {
        // Guards a revert with no prior apply, where index is still -1.
        if (index >= 0 && index < model.points.size()) {
            model.removePoint(index);
        }
    }
}
