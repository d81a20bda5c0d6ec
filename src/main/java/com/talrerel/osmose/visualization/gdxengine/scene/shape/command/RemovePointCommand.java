/*
 * Deletes one point of a ShapeModel and reinserts the same Vector2 at the same index on revert.
 */
package com.talrerel.osmose.visualization.gdxengine.scene.shape.command;

import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.visualization.gdxengine.scene.shape.ShapeModel;

/**
 * Removes the point at an index, and puts it back on revert.
 */
public final class RemovePointCommand extends Command {
    private final int index;
    private Vector2 removed;

    public RemovePointCommand(int index) {
        this.index = index;
    }

    @Override
    public final boolean apply(ShapeModel model) {
        // An out-of-range index fails without touching the model, so removed stays null and revert
        // does nothing.
        if (index < 0 || index >= model.points.size()) {
            return false;
        }
        removed = model.removePoint(index);
        return true;
    }

    @Override
    public final void revert(ShapeModel model) {
        if (removed != null) {
            model.insertPoint(removed, index);
        }
    }
}
