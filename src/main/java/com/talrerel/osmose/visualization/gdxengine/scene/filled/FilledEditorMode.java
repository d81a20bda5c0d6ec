/*
 * Editor-mode stage controller for filled shapes: it reports RENDER_MODE_EDITOR, hands out a fresh
 * FilledEditor as the shape, and owns two event channels. Buttons passed to setToolbarButtons are
 * mirrored into buttonHistory. While creationPending is set, the first draw that finds an overlay
 * publishes one FilledShapeEvent with the overlay's pixmap and description. dispose closes and
 * nulls both channels, so they cannot be used afterwards.
 */
package com.talrerel.osmose.visualization.gdxengine.scene.filled;

import com.badlogic.gdx.InputMultiplexer;
import com.talrerel.events.Observable;
import com.talrerel.events.Publisher;
import com.talrerel.osmose.tracking.Resettable;
import com.talrerel.osmose.visualization.gdxengine.scene.ImageOverlay;
import com.talrerel.osmose.visualization.gdxengine.scene.StageController;
import com.talrerel.osmose.visualization.gdxengine.scene.shape.GestureListener;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager;

public final class FilledEditorMode extends StageController {
    /**
     * Set from outside to request one FilledShapeEvent; cleared when afterDraw publishes it, or
     * when a mode change leaves the controller inactive.
     */
    public boolean creationPending;

    @Override
    protected final RenderModeManager.RenderMode getRenderMode() {
        return RenderModeManager.RenderMode.RENDER_MODE_EDITOR;
    }

    public FilledEditorMode(InputMultiplexer mux, RenderModeManager manager) {
        super(mux, manager);
        mux.addProcessor(this);
        this.pendingEvents = new Publisher<>();
        this.buttonHistory = new Observable<>();
    }

    @Override
    protected final void afterDraw() {
        // With no overlay yet the flag stays set, and the check repeats on each later draw.
        if (this.creationPending && this.view.overlay != null) {
            this.creationPending = false;
            this.pendingEvents.publish(new FilledShapeEvent(this.view.overlay.renderToPixmap(true), this.view.overlay.describe()));
        }
    }

    public Observable<GestureListener.GesturePhase[]> buttonHistory;
    public Publisher<FilledShapeEvent> pendingEvents;

    @Override
    public final void onModeChangedDetailed(RenderModeManager.RenderMode old, RenderModeManager.RenderMode now, Resettable reason) {
        super.onModeChangedDetailed(old, now, reason);
        // Reads active after the super call, so a request made before switching away is dropped
        // instead of firing when the mode returns.
        this.creationPending = this.creationPending && this.active;
    }

    @Override
    public final void setToolbarButtons(GestureListener.GesturePhase... buttons) {
        super.setToolbarButtons(buttons);
        this.buttonHistory.setValue(buttons);
    }

    @Override
    public final ImageOverlay getShape() {
        return new FilledEditor();
    }

    @Override
    public final void dispose() {
        super.dispose();
        Observable<GestureListener.GesturePhase[]> observable = this.buttonHistory;
        // The null checks let a second dispose pass without touching channels that are already
        // closed.
        if (observable != null) {
            observable.close();
        }
        Publisher<FilledShapeEvent> publisher = this.pendingEvents;
        if (publisher != null) {
            publisher.close();
        }
        this.buttonHistory = null;
        this.pendingEvents = null;
    }
}
