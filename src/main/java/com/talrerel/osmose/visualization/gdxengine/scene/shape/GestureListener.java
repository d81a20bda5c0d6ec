package com.talrerel.osmose.visualization.gdxengine.scene.shape;

import com.badlogic.gdx.math.Vector2;

import java.util.List;

/**
 * Told of the edited shape's state: the toolbar actions now possible and the current points.
 */
public interface GestureListener {

    /** Toolbar actions of the 2D editors. */
    enum GesturePhase {
        UNDO,
        REDO,
        CLEAR_ALL,
        VALIDATE
    }

    void setToolbarButtons(GesturePhase... phases);

    void setPoints(List<Vector2> points);
}
