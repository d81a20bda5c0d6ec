package com.talrerel.osmose.visualization.gdxengine.scene;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.talrerel.osmose.tracking.Resettable;
import com.talrerel.osmose.visualization.gdxengine.scene.shape.GestureListener;
import com.talrerel.osmose.visualization.gdxengine.scene.shape.UndoHistory;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeListener;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager;
import com.talrerel.osmose.visualization.gdxengine.scene2.ScreenLifecycle;

import java.util.List;

/** Responds to user interaction through a {@link TextureStage stage}. */
public abstract class StageController
    implements InputProcessor, ShapeSource, GestureListener, RenderModeListener, ScreenLifecycle {
  /**
   * The view that contains the {@link ShapeSource shape texture} and the {@link ImageOverlay
   * overlay.}
   */
  public TextureStage view;
  /**
   * A listener for dispatching {@link TextureStage stage}-related events.
   */
  private InputProcessor inputRouter;
  /**
   * Whether this controller's render mode is the current one.
   */
  public boolean active;

  /**
   * A controller for contextualizing user interaction with a {@link ImageOverlay shape model}.
   *
   * @param mux The application's arbitrator for delegating events between the UI and the render
   *     screen.
   * @param renderModeManager The application's arbitrator for detecting render mode transitions.
   * @see StageController
   */
  public StageController(final InputMultiplexer mux,
      final RenderModeManager renderModeManager) {
    // getRenderMode runs during construction, so overrides must not rely on subclass fields. This
    // controller receives input from the multiplexer from here on.
    mux.addProcessor(this);
    active = renderModeManager.controller.equals(getRenderMode());
  }

  /**
   * Sets the displayed texture thumbnail.
   *
   * @param source A material's snapshot.
   */
  public final void setPreviewTexture(final Pixmap source) {
    view.setTexture(new Texture(source));
  }

  /** @see ImageOverlay#undo() */
  public final void undo() {
    view.overlay.undo();
  }

  /** @see ImageOverlay#redo() */
  public final void redo() {
    view.overlay.redo();
  }

  /** @see ImageOverlay#clearShape() */
  public final void clearView() {
    view.overlay.clearShape();
  }

  /**
   * Sets the shape's points from the given {@link String}.
   *
   * @param state The shape's previous state.
   */
  public final void appendCommand(final String state) {
    // Null or empty state is ignored. The points are set on the model directly, not through a
    // command, so this adds no undo entry.
    if (view != null && state != null && !state.isEmpty()) {
      final UndoHistory history = view.overlay.history;
      history.model.setPoints(UndoHistory.deserialize(state));
      history.refreshToolbar();
    }
  }

  /** @inheritDoc */
  @Override
  public boolean keyDown(final int keycode) {
    // Input is consumed only while this mode is current and initialize has run. Returning false
    // lets the outer multiplexer offer the event to the next processor.
    return active && inputRouter != null && inputRouter.keyDown(keycode);
  }

  /** @inheritDoc */
  @Override
  public boolean keyUp(final int keycode) {
    return active && inputRouter != null && inputRouter.keyUp(keycode);
  }

  /** @inheritDoc */
  @Override
  public boolean keyTyped(final char character) {
    return active && inputRouter != null && inputRouter.keyTyped(character);
  }

  /** @inheritDoc */
  @Override
  public boolean touchDown(final int screenX, final int screenY, final int pointer,
      final int button) {
    return active && inputRouter != null &&
        inputRouter.touchDown(screenX, screenY, pointer, button);
  }

  /** @inheritDoc */
  @Override
  public boolean touchUp(final int screenX, final int screenY, final int pointer,
      final int button) {
    return active && inputRouter != null && inputRouter.touchUp(screenX, screenY, pointer, button);
  }

  /** @inheritDoc */
  @Override
  public boolean touchDragged(final int screenX, final int screenY, final int pointer) {
    return active && inputRouter != null && inputRouter.touchDragged(screenX, screenY, pointer);
  }

  /** @inheritDoc */
  @Override
  public boolean mouseMoved(final int screenX, final int screenY) {
    return active && inputRouter != null && inputRouter.mouseMoved(screenX, screenY);
  }

  /** @inheritDoc */
  @Override
  public boolean scrolled(final float amountX, final float amount) {
    return active && inputRouter != null && inputRouter.scrolled(amountX, amount);
  }

  // Lifecycle methods:

  /** @inheritDoc */
  @Override
  public final void init() {
    // Must run before resize, undo, redo or clearView, which use view without a null check.
    view = new TextureStage(new ScreenViewport(), this);
    view.setListener(this);
    final TextureStage stage = view;
    // The stage sees each event first, then its own processor. The multiplexer stops at the first
    // one that returns true.
    inputRouter = new InputMultiplexer(stage, stage.createInputProcessor());
  }

  /** @inheritDoc */
  @Override
  public final void pause() {
    // no op
  }

  /** @inheritDoc */
  @Override
  public final void resume() {
    // no op
  }

  /** @inheritDoc */
  @Override
  public final void hide() {
    // no op
  }

  /** @inheritDoc */
  @Override
  public final void onChanged() {
    // no op
  }

  /** @inheritDoc */
  @Override
  public final void render() {
    if (active && view != null) {
      view.draw();
      afterDraw();
    }
  }

  /** @inheritDoc */
  @Override
  public final void resize(final int width, final int height) {
    view.getViewport().update(width, height, true);
    view.layoutImage();
  }

  /** @inheritDoc */
  @Override
  public final void update() {
    // Actors are not advanced while another render mode is current.
    if (active) view.act(Gdx.graphics.getDeltaTime());
  }

  /** Disposes of the {@link TextureStage stage}. */
  public void dispose() {
    if (view != null) {
      view.dispose();
      // Clearing view makes render and appendCommand skip after disposal.
      view = null;
    }
  }

  /** @inheritDoc */
  @Override
  public void setToolbarButtons(final GestureListener.GesturePhase... modes) {
    // no op
  }

  // RenderModeManager listeners:

  /** @inheritDoc */
  @Override
  public void onModeChangedDetailed(final RenderModeManager.RenderMode from,
      final RenderModeManager.RenderMode to, final Resettable tracker) {
    // Recomputed on every transition, so only the controller whose mode is the target stays
    // active.
    active = to.equals(getRenderMode());
  }

  /** @inheritDoc */
  @Override
  public final void onModeChanged(final RenderModeManager.RenderMode modeFrom,
      final RenderModeManager.RenderMode to) {
    // A controller that is no longer current drops its texture and takes the stage listener back.
    if (!active && view != null) {
      view.setTexture(null);
      view.setListener(this);
    }
  }

  /** @return The {@link RenderModeManager.RenderMode render mode} when the application should use input processors. */
  protected abstract RenderModeManager.RenderMode getRenderMode();

  @Override
  public void setPoints(final List<Vector2> closedPoints) {
    // no op
  }

  /**
   * Called after the {@link TextureStage stage} is drawn.
   */
  protected abstract void afterDraw();
}
