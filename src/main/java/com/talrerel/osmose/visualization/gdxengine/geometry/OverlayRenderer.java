package com.talrerel.osmose.visualization.gdxengine.geometry;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.talrerel.events.Publisher;
import com.talrerel.osmose.visualization.gdxengine.objects.InfoPanelOverlay;
import com.talrerel.osmose.visualization.gdxengine.scene2.ScreenLifecycle;

/**
 * Draws the info panel overlay on request and publishes a screen capture of the result.
 */
public final class OverlayRenderer implements ScreenLifecycle {

    @Override
    public void render() {
        // Nothing is drawn or published until dirty is set, so each request yields one capture.
        if (!this.dirty) {
            return;
        }

        if (this.overlay != null) {
            // clear the textOverlay object
            this.overlay.clearLines();
            // draw the textOverlay shapes
            this.shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
            this.overlay.drawShapes(this.shapeRenderer);
            this.shapeRenderer.end();
            // draw the textOverlay texts
            this.spriteBatch.begin();
            this.overlay.drawSprites(this.spriteBatch);
            this.spriteBatch.end();
        }

        // publish the captured screen
        this.pixmapQueue.publish(ScreenCapture.capture());

        // Cleared only after publishing; setting dirty again requests another capture.
        this.dirty = false;
    }

    @Override
    public void dispose() {
    }

    @Override
    public void show() {

    }

    @Override
    public void init() {
    }

    @Override
    public void resize(final int width, final int height) {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    /** Sprite batch for screen space rectangles rendering. */
    public SpriteBatch spriteBatch;
    /** Shape renderer used for filled shapes rendering. */
    public ShapeRenderer shapeRenderer;
    /**
     * Textoverlay to fill following textOverlay write action.
     *
     */
    public InfoPanelOverlay overlay;

    /**
     * Screen state has changed,
     * input data will be collected, drawn and published.
     */
    public boolean dirty;
    /** Publish rendered screen data. */
    public Publisher<Pixmap> pixmapQueue;

    public OverlayRenderer() {
        this.spriteBatch = new SpriteBatch();
        this.shapeRenderer = new ShapeRenderer();
        this.pixmapQueue = new Publisher<>();
    }
}
