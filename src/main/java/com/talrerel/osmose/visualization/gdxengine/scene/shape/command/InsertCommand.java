package com.talrerel.osmose.visualization.gdxengine.scene.shape.command;

import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.visualization.gdxengine.scene.shape.ShapeModel;

/**
 * Puts the point at an index to a position, as a drag goes; revert puts it back where it was.
 */
public final class InsertCommand extends Command {
    private final int index;
    private final int x;
    private final int y;
    private Vector2 previous;

    public InsertCommand(int index, int x, int y) {
        this.index = index;
        this.x = x;
        this.y = y;
    }

    @Override
    public final boolean apply(ShapeModel model) {
        Vector2 point = model.getPoint(index);
        if (point == null) {
            return false;
        }
        previous = point.cpy();
        model.movePoint(index, x, y);
        return true;
    }

    @Override
    public final void revert(ShapeModel model) {
        if (previous != null) {
            model.movePoint(index, (int) previous.x, (int) previous.y);
        }
    }
}
