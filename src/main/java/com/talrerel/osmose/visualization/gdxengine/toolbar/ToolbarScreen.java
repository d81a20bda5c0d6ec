/*
 * Builds and drives the toolbar overlay layer. init loads the icon textures synchronously, creates
 * a scene2d Stage over the shared camera, and creates the floating ruler, the offset button panel
 * and the popup label, wiring them into the stage and the touch handler. The stage goes first in
 * the input multiplexer, so these widgets see touches before later processors. resize passes the
 * screen size to the viewport and to each toolbar's static button size, update advances actions
 * with a capped delta, and render only draws. init must run before update or render, which use
 * stage without a null check.
 */
package com.talrerel.osmose.visualization.gdxengine.toolbar;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.talrerel.osmose.visualization.gdxengine.input.InactiveInputHandler;
import com.talrerel.osmose.visualization.gdxengine.input.TouchInputHandler;
import com.talrerel.osmose.visualization.gdxengine.scene2.AssetCleanup;
import com.talrerel.osmose.visualization.gdxengine.scene2.HudScreen;
import com.talrerel.osmose.visualization.gdxengine.scene2.ScreenLifecycle;
import com.talrerel.osmose.visualization.gdxengine.screen.VisualizationListener;

public final class ToolbarScreen extends AssetCleanup implements ScreenLifecycle {

  /**
   * Asset keys. Each must also be queued in load, or primaryAssets.get fails.
   */
  public static final String ICON_MOVE = VisualizationListener.iconPath + "ic_move.png";
  public static final String ICON_UP = VisualizationListener.iconPath + "ic_up.png";
  public static final String ICON_ROTATE = VisualizationListener.iconPath + "ic_rotate.png";

  public static final String ICON_ARROW_UP = VisualizationListener.iconPath + "ic_arrow_up.png";
  public static final String ICON_ARROW_LEFT = VisualizationListener.iconPath + "ic_arrow_left.png";
  public static final String ICON_ARROW_RIGHT = VisualizationListener.iconPath + "ic_arrow_right.png";
  public static final String ICON_ARROW_DOWN = VisualizationListener.iconPath + "ic_arrow_down.png";
  public static final String ICON_ARROW_CLOCKWISE = VisualizationListener.iconPath + "ic_arrow_clockwise.png";

  public static final String ICON_ARROW_COUNTERCLOCKWISE = VisualizationListener.iconPath + "ic_arrow_cclockwise.png";
  public static final String ICON_MOVE_SELECTED = VisualizationListener.iconPath + "ic_move_selected.png";
  public static final String ICON_UP_SELECTED = VisualizationListener.iconPath + "ic_up_selected.png";
  public static final String ICON_ROTATE_SELECTED = VisualizationListener.iconPath + "ic_rotate_selected.png";

  /**
   * Null until init, which resize allows for but render and update do not.
   */
  public Stage stage;
  public FloatingToolbar ruler;
  public PopupLabel feedbackLabel;
  /**
   * Not assigned in this class. resize updates SelectionToolbar's button size only once something
   * else has set it.
   */
  public SelectionToolbar overlayLayer;
  public Skin skin;

  private OffsetToolbar toolbar;

  private final InputMultiplexer inputMultiplexer;
  private final TouchInputHandler interactionState;
  private final OrthographicCamera camera;
  public final Rectangle viewBounds;
  private final InactiveInputHandler sceneHandles;

  public ToolbarScreen(
      InputMultiplexer inputMultiplexer,
      final TouchInputHandler interactionState,
      final OrthographicCamera camera,
      final Rectangle viewBounds,
      final InactiveInputHandler sceneHandles) {
    this.inputMultiplexer = inputMultiplexer;
    this.interactionState = interactionState;
    this.camera = camera;
    this.viewBounds = viewBounds;
    this.sceneHandles = sceneHandles;
  }

  @Override
  public void init() {
    // Every icon is queued, then finishLoading blocks. The OffsetToolbar constructor calls
    // primaryAssets.get while building buttons, so loading must come first.
    primaryAssets.load(ICON_MOVE, Texture.class);
    primaryAssets.load(ICON_UP, Texture.class);
    primaryAssets.load(ICON_ROTATE, Texture.class);
    primaryAssets.load(ICON_ARROW_UP, Texture.class);
    primaryAssets.load(ICON_ARROW_DOWN, Texture.class);
    primaryAssets.load(ICON_ARROW_LEFT, Texture.class);
    primaryAssets.load(ICON_ARROW_RIGHT, Texture.class);
    primaryAssets.load(ICON_ARROW_CLOCKWISE, Texture.class);
    primaryAssets.load(ICON_ARROW_COUNTERCLOCKWISE, Texture.class);
    primaryAssets.load(ICON_MOVE_SELECTED, Texture.class);
    primaryAssets.load(ICON_UP_SELECTED, Texture.class);
    primaryAssets.load(ICON_ROTATE_SELECTED, Texture.class);

    // The selection toolbar's icons go into the same manager, so one finishLoading covers them
    // too.
    primaryAssets.load(SelectionToolbar.ICON_REPLACE, Texture.class);
    primaryAssets.load(SelectionToolbar.ICON_REPLACE_SELECTED, Texture.class);
    primaryAssets.load(SelectionToolbar.ICON_THEMES, Texture.class);
    primaryAssets.load(SelectionToolbar.ICON_THEMES_SELECTED, Texture.class);
    primaryAssets.load(SelectionToolbar.ICON_DELETE, Texture.class);
    primaryAssets.load(SelectionToolbar.ICON_DELETE_SELECTED, Texture.class);

    primaryAssets.load(SelectionToolbar.ICON_CLOSE, Texture.class);
    primaryAssets.load(SelectionToolbar.ICON_ROTATE, Texture.class);
    primaryAssets.load(SelectionToolbar.ICON_ROTATE_SELECTED, Texture.class);

    primaryAssets.finishLoading();

    skin = HudScreen.createSkin();

    this.stage = new Stage(new ScreenViewport(camera));

    // Index 0 puts the stage ahead of every processor already added, so a touch on a widget is
    // handled before the scene's input.
    inputMultiplexer.addProcessor(0, stage);
    this.ruler = new FloatingToolbar(skin, interactionState, viewBounds);
    this.feedbackLabel = new PopupLabel(skin);
    // interactionState is passed as the ToolbarListener, so presses on the offset panel go
    // straight to the touch handler.
    this.toolbar = new OffsetToolbar(primaryAssets, skin, interactionState, ruler, feedbackLabel);

    // The stage draws actors in the order added, so the offset panel draws over the ruler, and the
    // ruler over the popup label.
    stage.addActor(feedbackLabel);
    stage.addActor(ruler);
    stage.addActor(toolbar);
    ruler.setTransform(true);
    toolbar.setTransform(true);
    interactionState.overlay = ruler;
    interactionState.overlay.hide();
    interactionState.hudOverlay = toolbar;
    // The panel is already invisible from its constructor. hide additionally turns off its touch,
    // and only when hudVisible is set.
    if (interactionState.hudVisible) interactionState.hudOverlay.hide();

    // sceneHandles is optional. When it is present, it gets the same ruler and panel references.
    if (sceneHandles != null) {
      sceneHandles.overlay = ruler;
      sceneHandles.hud = toolbar;
    }
  }

  @Override
  public void resize(int width, int height) {
    // Passing true centres the camera, so stage coordinates run from 0 to the new width and height
    // in pixels.
    if (stage != null) stage.getViewport().update(width, height, true);

    // Each static size is updated only once its widget exists. The offset panel picks its new size
    // up on its next relayout.
    if (ruler != null) FloatingToolbar.updateButtonSize(width, height);
    if (this.toolbar != null) OffsetToolbar.setScreenSize(width, height);
    if (this.overlayLayer != null) SelectionToolbar.setButtonSize(width, height);

    // update widget positions
    if (interactionState.toolActive && !interactionState.locked)
      interactionState.updateTouch(Gdx.input.getX(), Gdx.input.getY());
  }

  @Override
  public void pause() {}

  @Override
  public void resume() {}

  @Override
  public void render() {
    // Only draws. Actions advance in update.
    stage.draw();
  }

  @Override
  public void update() {
    // Capping the delta at 1/30 s means a 0.2 s stall advances actions by only about 0.033 s. A
    // 0.3 s fade therefore always spans at least 9 updates.
    stage.act(Math.min(Gdx.graphics.getDeltaTime(), 1 / 30f));
  }

  @Override
  public void dispose() {}
}
