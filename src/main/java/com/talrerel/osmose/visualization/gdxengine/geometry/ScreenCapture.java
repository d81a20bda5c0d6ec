package com.talrerel.osmose.visualization.gdxengine.geometry;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;

/**
 * Reads back what has been drawn.
 */
public final class ScreenCapture {

    private ScreenCapture() {
    }

    /**
     * @return the whole back buffer, as read from GL (rows bottom to top); the caller disposes it
     */
    public static Pixmap capture() {
        return Pixmap.createFromFrameBuffer(0, 0, Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight());
    }
}
