package com.talrerel.osmose.visualization.gdxengine.scene.filled;

import com.badlogic.gdx.graphics.Pixmap;

/**
 * The result of the filled-shape editor: the shape drawn as a black-on-white mask, and its points
 * as serialized by UndoHistory.
 */
public final class FilledShapeEvent {
    public final Pixmap mask;
    public final String polylines;

    public FilledShapeEvent(Pixmap mask, String polylines) {
        this.mask = mask;
        this.polylines = polylines;
    }
}
