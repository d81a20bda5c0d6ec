/*
 * Empties a ShapeModel's point list, keeping a copy of the old points so that revert can put them
 * back.
 */
package com.talrerel.osmose.visualization.gdxengine.scene.shape.command;

import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.visualization.gdxengine.scene.shape.ShapeModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Removes every point, and restores them on revert.
 */
public final class ClearCommand extends Command {
    private List<Vector2> previous;

    @Override
    public final boolean apply(ShapeModel model) {
        // Returning false on an empty shape means nothing is recorded, and previous stays null.
        if (model.points.isEmpty()) {
            return false;
        }
        previous = new ArrayList<>(model.points);
        model.setPoints(new ArrayList<Vector2>());
        return true;
    }

    @Override
    public final void revert(ShapeModel model) {
        if (previous != null) {
            model.setPoints(previous);
        }
    }
}
