/*
 * Editing behaviour for an open line overlay: drawing uses LineStyle, a vertex move arriving with
 * index -1 adds a point, and only the newest point can be removed.
 */
package com.talrerel.osmose.visualization.gdxengine.scene.line;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.visualization.gdxengine.scene.ImageOverlay;
import com.talrerel.osmose.visualization.gdxengine.scene.ShapeStyle;
import com.talrerel.osmose.visualization.gdxengine.scene.shape.command.AddPointCommand;
import com.talrerel.osmose.visualization.gdxengine.scene.shape.command.RemovePointCommand;

public final class LineEditor extends ImageOverlay {
    @Override
    protected final ShapeStyle createStyle() {
        return new LineStyle();
    }

    @Override
    protected final void onVertexMoved(int index, Vector2 point) {
        // Matches FilledEditor except that AddPointCommand gets false as its third argument;
        // coordinates are truncated toward zero.
        if (index == -1) {
            applyCommand(new AddPointCommand((int) point.x, (int) point.y, false), true);
        }
    }

    @Override
    protected final void onVertexSelected(int index) {
        // Only the last point of the line can be removed
        if (index != -1 && index == this.polygonModel.points.size() - 1) {
            Gdx.input.vibrate(80);
            applyCommand(new RemovePointCommand(index), true);
        }
    }
}
