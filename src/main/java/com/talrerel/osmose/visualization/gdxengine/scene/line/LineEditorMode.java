/*
 * Line-editor stage controller: it reports RENDER_MODE_LINE_EDITOR, supplies a fresh LineEditor as
 * the shape, keeps the latest list given to setPoints in points, and owns an undoHistory publisher
 * that dispose closes and nulls. Its afterDraw does nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.scene.line;

import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.math.Vector2;
import com.google.common.collect.Lists;
import com.talrerel.events.Publisher;
import com.talrerel.osmose.visualization.gdxengine.scene.ImageOverlay;
import com.talrerel.osmose.visualization.gdxengine.scene.StageController;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager;

import java.util.List;

public final class LineEditorMode extends StageController {
    /**
     * Never null: it starts empty, and setPoints replaces a null argument with a new empty list.
     */
    public List<Vector2> points = Lists.newArrayList();

    @Override
    protected final RenderModeManager.RenderMode getRenderMode() {
        return RenderModeManager.RenderMode.RENDER_MODE_LINE_EDITOR;
    }

    @Override
    protected final void afterDraw() {
    }

    public LineEditorMode(InputMultiplexer mux, RenderModeManager manager) {
        super(mux, manager);
        mux.addProcessor(this);
        this.undoHistory = new Publisher<>();
    }

    @Override
    public final ImageOverlay getShape() {
        return new LineEditor();
    }

    public Publisher<LineEvent> undoHistory;

    @Override
    public final void setPoints(List<Vector2> pts) {
        super.setPoints(pts);
        if (pts != null) {
            // The list itself is kept, not a copy, so later changes the caller makes to it show
            // through here.
            this.points = pts;
        } else {
            this.points = Lists.newArrayList();
        }
    }

    @Override
    public final void dispose() {
        super.dispose();
        Publisher<LineEvent> publisher = this.undoHistory;
        if (publisher != null) {
            publisher.close();
        }
        this.undoHistory = null;
    }
}
