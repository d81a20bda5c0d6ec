/*
 * Editing behaviour for a filled polygon overlay: drawing uses FilledStyle, a vertex move reported
 * with index -1 adds a point, and selecting any vertex removes it, each change going through
 * applyCommand.
 */
package com.talrerel.osmose.visualization.gdxengine.scene.filled;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.visualization.gdxengine.scene.ImageOverlay;
import com.talrerel.osmose.visualization.gdxengine.scene.ShapeStyle;
import com.talrerel.osmose.visualization.gdxengine.scene.shape.command.AddPointCommand;
import com.talrerel.osmose.visualization.gdxengine.scene.shape.command.RemovePointCommand;

public final class FilledEditor extends ImageOverlay {
    @Override
    protected final ShapeStyle createStyle() {
        return new FilledStyle();
    }

    @Override
    protected final void onVertexMoved(int index, Vector2 point) {
        // -1 is also what ShapeModel.indexOfPointNear returns when no point is in range; the casts
        // truncate toward zero, so (12.7, -0.5) becomes (12, 0).
        if (index == -1) {
            applyCommand(new AddPointCommand((int) point.x, (int) point.y, true), true);
        }
    }

    @Override
    protected final void onVertexSelected(int index) {
        // Unlike LineEditor, any vertex qualifies; the 80 ms vibration comes before the removal.
        if (index != -1) {
            Gdx.input.vibrate(80);
            applyCommand(new RemovePointCommand(index), true);
        }
    }
}
