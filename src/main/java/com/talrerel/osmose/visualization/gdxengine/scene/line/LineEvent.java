package com.talrerel.osmose.visualization.gdxengine.scene.line;

import com.badlogic.gdx.math.Vector2;

import java.util.List;

/**
 * The validated result of the line editor: its points, and the same points as serialized by
 * UndoHistory.
 */
public final class LineEvent {
    public final List<Vector2> points;
    public final String lines;

    public LineEvent(List<Vector2> points, String lines) {
        this.points = points;
        this.lines = lines;
    }
}
