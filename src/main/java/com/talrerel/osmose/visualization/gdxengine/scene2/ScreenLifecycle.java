package com.talrerel.osmose.visualization.gdxengine.scene2;

/**
 * A layer of the render loop. VisualizationListener calls init once, then per frame beginFrame,
 * update, preRender, render and endFrame, in layer order; each layer overrides the phases it uses.
 */
public interface ScreenLifecycle {

    default void init() {}

    default void beginFrame() {}

    default void update() {}

    default void preRender() {}

    default void render() {}

    default void endFrame() {}

    default void resize(int width, int height) {}

    default void pause() {}

    default void resume() {}

    default void show() {}

    default void hide() {}

    default void dispose() {}
}
