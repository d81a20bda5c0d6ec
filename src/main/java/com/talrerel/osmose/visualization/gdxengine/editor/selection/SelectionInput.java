package com.talrerel.osmose.visualization.gdxengine.editor.selection;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.math.Vector2;
import com.talrerel.events.Publisher;
import com.talrerel.osmose.visualization.gdxengine.scene.ImageOverlay;
import com.talrerel.osmose.visualization.gdxengine.scene.StageController;
import com.talrerel.osmose.visualization.gdxengine.scene.filled.FilledEditor;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager;

import java.util.List;

/**
 * The white-page editor: the third stage controller, beside the mask and line editors. The user
 * outlines the white page of the photo as a polygon.
 */
public final class SelectionInput extends StageController {

    /** Points tapped on the page, in the photo's pixels (y from the bottom). */
    public final Publisher<Vector2> clicks = new Publisher<>();
    /** The outline of the page each time it changes. */
    public final Publisher<List<Vector2>> paths = new Publisher<>();

    public SelectionInput(final InputMultiplexer mux, final RenderModeManager manager) {
        super(mux, manager);
    }

    @Override
    protected final RenderModeManager.RenderMode getRenderMode() {
        return RenderModeManager.RenderMode.RENDER_MODE_WHITE_PAGE_EDITOR;
    }

    @Override
    protected final void afterDraw() {
    }

    @Override
    public boolean touchUp(final int screenX, final int screenY, final int pointer, final int button) {
        if (active && view != null && view.overlay != null) {
            // The photo is shown fitted to the view: the tap is converted as the overlay converts its own
            clicks.publish(view.overlay.screenToLocal(screenX, Gdx.graphics.getHeight() - screenY));
        }
        return super.touchUp(screenX, screenY, pointer, button);
    }

    @Override
    public final void setPoints(final List<Vector2> closedPoints) {
        super.setPoints(closedPoints);
        paths.publish(closedPoints);
    }

    @Override
    public final ImageOverlay getShape() {
        return new FilledEditor();
    }
}
