package com.talrerel.osmose.visualization.gdxengine.scene.shape.command;

import com.talrerel.osmose.visualization.gdxengine.scene.shape.ShapeModel;

/**
 * A finished drag of one point: apply moves it to the end position, revert back to the start.
 */
public final class DragCommand extends Command {
    private final int index;
    private final int startX;
    private final int startY;
    public int endX;
    public int endY;

    public DragCommand(int index, int startX, int startY) {
        this.index = index;
        this.startX = startX;
        this.startY = startY;
        this.endX = startX;
        this.endY = startY;
    }

    @Override
    public final boolean apply(ShapeModel model) {
        if (model.getPoint(index) == null) {
            return false;
        }
        model.movePoint(index, endX, endY);
        return true;
    }

    @Override
    public final void revert(ShapeModel model) {
        model.movePoint(index, startX, startY);
    }
}
