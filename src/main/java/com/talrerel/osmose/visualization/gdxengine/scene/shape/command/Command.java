package com.talrerel.osmose.visualization.gdxengine.scene.shape.command;

import com.talrerel.osmose.visualization.gdxengine.scene.shape.ShapeModel;

/**
 * An undoable change of a {@link ShapeModel}.
 */
public abstract class Command {

    /** @return Whether the change took effect, and so may be recorded. */
    public abstract boolean apply(ShapeModel model);

    public abstract void revert(ShapeModel model);
}
