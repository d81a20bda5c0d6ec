/*
 * Builds a floating column of up to four selection buttons (delete, replace, shade, rotate) and
 * ties each one to scene actions on the SceneController. The public Visibility flags decide which
 * buttons layoutButtons places, and Mode decides which of them shows as checked; setMode is the
 * only place that changes the checked state. Each button reacts only to the first pointer: a press
 * runs its scene action once per mode change and sets the mode. On release, delete and rotate
 * return to FREE, while replace and shade keep their mode. show rebuilds the layout, clamps the
 * table inside the bounds and fades it in; refresh repeats show at the last requested centre.
 */
package com.talrerel.osmose.visualization.gdxengine.toolbar;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraFraming;
import com.talrerel.osmose.visualization.gdxengine.furniture.BasePointRepresentation;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.scene2.PoiPicker;
import com.talrerel.osmose.visualization.gdxengine.scene2.PoiPlacementController;
import com.talrerel.osmose.visualization.gdxengine.scene2.SceneController;
import com.talrerel.osmose.visualization.gdxengine.collision.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.scene2.ItemManager;
import com.talrerel.osmose.visualization.gdxengine.screen.VisualizationListener;

import java.util.HashMap;
import java.util.Map;

public final class SelectionToolbar extends Table implements ToolbarView {
  /*
   * Replace.
   */
  public static final String ICON_REPLACE =
      VisualizationListener.iconPath + "ic_replace.png";

  /*
   * Open themes selector.
   */
  public static final String ICON_THEMES =
      VisualizationListener.iconPath + "ic_themes.png";

  /*
   * Rotate.
   */
  public static final String ICON_ROTATE =
      VisualizationListener.iconPath + "ic_acc_rotate.png";

  /*
   * Deletes the current selection.
   */
  public static final String ICON_DELETE =
      VisualizationListener.iconPath + "ic_delete.png";
  public static final String ICON_CLOSE =
      VisualizationListener.iconPath + "ic_close.png";

  public static final String ICON_REPLACE_SELECTED =
      VisualizationListener.iconPath + "ic_replace_selected.png";

  /*
   * Rotate, selected.
   */
  public static final String ICON_ROTATE_SELECTED =
      VisualizationListener.iconPath + "ic_acc_rotate_selected.png";

  /*
   * Open themes selector.
   */
  public static final String ICON_THEMES_SELECTED =
      VisualizationListener.iconPath + "ic_themes_selected.png";
  /*
   * Deletes the current selection.
   */
  public static final String ICON_DELETE_SELECTED =
      VisualizationListener.iconPath + "ic_delete_selected.png";

  /** Size of the actions bar buttons, responsive (depends on screen size). */
  private static int buttonSize = 60;

  /** Skin to build buttons from. */
  private final Skin skin;

  /** Use this to trigger actions from toolbar buttons. */
  private final SceneController controller;

  /** Constrain to this area. */
  private final Rectangle bounds;

  /** Last screen point the toolbar was shown near. */
  private final Vector2 position;

  /** Modes select buttons, mutually exclusive buttons for pseudo-modal behavior. */
  public enum Mode {
    /**
     * Each constant sets at most one flag, so at most one button is checked at a time; FREE sets
     * none and unchecks all four.
     */
    DELETE(true, false, false, false),
    REPLACE(false, true, false, false),
    SHADE(false, false, true, false),
    ROTATE(false, false, false, true),
    FREE(false, false, false, false);

    boolean isDelete;
    boolean isReplace;
    boolean isShade;
    boolean isRotate;

    Mode(boolean isDelete, boolean isReplace, boolean isShade, boolean isRotate) {
      this.isDelete = isDelete;
      this.isReplace = isReplace;
      this.isShade = isShade;
      this.isRotate = isRotate;
    }
  }

  /** Current mode of the toolbar. */
  private Mode mode;

  /**
   * Every flag starts false except rotatable, so a new toolbar lays out no buttons until a caller
   * sets flags and calls refresh or show.
   */
  public static final class Visibility {
    /** Shows/hides the delete button. */
    public boolean showDelete;
    /** Shows/hides the replace button. */
    public boolean showReplace;
    /** Shows/hides the color button. */
    public boolean showShade;
    /** Shows/hides the rotate button. */
    public boolean showRotate;

    public boolean showFree;
    /** Whether the item may be rotated at all; the rotate button needs it. */
    public boolean rotatable = true;
  }

  /**
   * Public and mutable; changes take effect only on the next layoutButtons call, which show and
   * refresh make.
   */
  public final Visibility visibility;

  private Button deleteButton;
  private Button replaceButton;
  private Button shadeButton;
  private Button rotateButton;

  /**
   *
   * @param skin Skin to build the buttons.
   * @param controller Controller to trigger on button pressed.
   * @param constrainTo Area to keep the toolbar into.
   */
  public SelectionToolbar(
      final Skin skin, final SceneController controller, final Rectangle constrainTo) {
    super();
    this.skin = skin;
    this.controller = controller;
    this.bounds = constrainTo;
    this.position = new Vector2();

    // Starts hidden and in FREE mode; show is what makes it visible.
    this.setVisible(false);
    this.mode = Mode.FREE;
    this.visibility = new Visibility();
    Button deleteButton = new Button(this.skin, "buttonDeleteSel");
    deleteButton.setName("delete");
    deleteButton.addListener(
        new InputListener() {
          @Override
          public boolean touchDown(
              InputEvent event, float x, float y, int pointer, int button) {
            // True is returned only for pointer 0, so scene2d sends touchUp to this listener only
            // for the first pointer and ignores touches by other pointers.
            boolean wasHandled = false;
            if (pointer == 0) {
              // Pressing again while already in DELETE runs nothing, but the touch still counts as
              // handled.
              if (mode != Mode.DELETE) {
                // Scene actions run only when both world and scene exist; the mode changes in
                // either case, so the button can show as checked with nothing done in the scene.
                if (controller.world != null && controller.scene != null) {
                  controller.emitState(PoiPicker.PoiRenderMode.DELETE);
                  controller.settings.selectItem((BasePointRepresentation) null);
                  controller.release();
                  controller.notifyReady();
                }
                SelectionToolbar.this.setMode(Mode.DELETE);
              }
              wasHandled = true;
            }
            return wasHandled;
          }

          @Override
          public void touchUp(
              InputEvent event, float x, float y, int pointer, int button) {
            if (pointer == 0) {
              // Delete returns to FREE on release, so its button stays checked only while it is
              // held.
              SelectionToolbar.this.setMode(Mode.FREE);
            } else {
              event.cancel();
            }
          }
        });
    this.deleteButton = deleteButton;

    // Set up replace button
    Button replaceButton = new Button(this.skin, "buttonReplaceSel");
    replaceButton.setName("replace");
    replaceButton.addListener(
        new InputListener() {
          @Override
          public boolean touchDown(
              InputEvent event, float x, float y, int pointer, int button) {
            boolean wasHandled = false;
            if (pointer == 0) {
              if (mode != Mode.REPLACE) {
                // The item is switched to ACTIVE and centred before the REPLACE state is emitted,
                // so listeners of that state see the layout already changed.
                if (controller.world != null && controller.scene != null) {
                  controller.settings.layoutMode = PoiPlacementController.ItemState.ACTIVE;
                  controller.settings.scene.centerSingleItem();
                  controller.emitState(PoiPicker.PoiRenderMode.REPLACE);
                }
                SelectionToolbar.this.setMode(Mode.REPLACE);
              }
              wasHandled = true;
            }
            return wasHandled;
          }

          @Override
          public void touchUp(
              InputEvent event, float x, float y, int pointer, int button) {
            if (pointer == 0) {
              // Unlike delete, releasing keeps REPLACE, so the button stays checked until another
              // mode is set.
              SelectionToolbar.this.setMode(Mode.REPLACE);
            } else {
              event.cancel();
            }
          }
        });
    this.replaceButton = replaceButton;

    Button shadeButton = new Button(this.skin, "buttonColorSel");
    shadeButton.setName("color");
    shadeButton.addListener(
        new InputListener() {
          @Override
          public boolean touchDown(
              InputEvent event, float x, float y, int pointer, int button) {
            boolean wasHandled = false;
            if (pointer == 0) {
              if (mode != Mode.SHADE) {
                // Same order as replace: activate the item, centre it, then emit SHADE; the mode
                // also persists after release.
                if (controller.world != null && controller.scene != null) {
                  controller.settings.layoutMode = PoiPlacementController.ItemState.ACTIVE;
                  controller.settings.scene.centerSingleItem();
                  controller.emitState(PoiPicker.PoiRenderMode.SHADE);
                }
                SelectionToolbar.this.setMode(Mode.SHADE);
              }
              wasHandled = true;
            }
            return wasHandled;
          }

          @Override
          public void touchUp(
              InputEvent event, float x, float y, int pointer, int button) {
            if (pointer == 0) {
              SelectionToolbar.this.setMode(Mode.SHADE);
            } else {
              event.cancel();
            }
          }
        });
    this.shadeButton = shadeButton;

    Button rotateButton = new Button(this.skin, "buttonRotateAccSel");
    rotateButton.setName("rotate");
    rotateButton.addListener(
        new InputListener() {
          @Override
          public boolean touchDown(
              InputEvent event, float x, float y, int pointer, int button) {
            boolean wasHandled = false;
            if (pointer == 0) {
              if (mode != Mode.ROTATE) {
                // Only world is required here, not scene as in the other buttons.
                if (controller.world != null) {
                  // Quarter turn around the centre of the rotated bounds
                  switch (((Furniture2) SceneNode.getRoot(controller.world)).orientation) {
                    case floor:
                    case floor_and_wall:
                      controller.world.rotateAround(
                          Vector3.Y,
                          90f,
                          controller.world.getBounds().duplicate()
                              .rotateAroundCenter(controller.world.rotation)
                              .getCenter(new Vector3())
                              .add(controller.world.position));
                      break;
                    case wall:
                      controller.world.rotateAround(
                          Vector3.Z,
                          90f,
                          controller.world.getBounds().duplicate()
                              .rotateAroundCenter(controller.world.rotation)
                              .getCenter(new Vector3())
                              .add(controller.world.position));
                      break;
                    default:
                      break;
                  }
                  // The root furniture becomes the current point of interest and the points are
                  // redrawn, so they follow the new orientation.
                  if (controller.settings != null) {
                    controller.settings.setCurrentPoi(
                        (Furniture2) SceneNode.getRoot(controller.world));
                    controller.settings.showPois();
                  }
                  // One entry, keyed by the world id, holds the position and rotation after the
                  // turn; it is published through controller.state together with the root's serial
                  // id.
                  Map<Long, Model3D.Transform> transforms = new HashMap<>();
                  transforms.put(
                      controller.world.id,
                      new Model3D.Transform(
                          controller.world.position, controller.world.rotation));
                  controller.state.setValue(
                      new ItemManager.TransformEvent(
                          transforms,
                          ((Furniture2) SceneNode.getRoot(controller.world)).getSerialId()));
                  CameraFraming camera = controller.cameraSettings;
                  // Passes the camera its own current state again.
                  camera.applyState(camera.getState());
                }
                SelectionToolbar.this.setMode(Mode.ROTATE);
              }
              wasHandled = true;
            }
            return wasHandled;
          }

          @Override
          public void touchUp(
              InputEvent event, float x, float y, int pointer, int button) {
            if (pointer == 0) {
              // Rotate acts once per press and returns to FREE on release, so another press turns
              // the item again.
              SelectionToolbar.this.setMode(Mode.FREE);
            } else {
              event.cancel();
            }
          }
        });
    this.rotateButton = rotateButton;

    // Setup buttons size based on screen size
    buttonSize = FloatingToolbar.computeButtonSize(
        Gdx.graphics.getWidth(), Gdx.graphics.getHeight());

    this.setFillParent(true);
    this.layoutButtons(); // will set up the table's minimum size

    this.setOriginX(0);
    this.setOriginY(0);
    this.setX(0);
    this.setY(0);
  }

  /** Tries to layout buttons in a proper matrix. */
  private void layoutButtons() {
    // reset drops all earlier cells, so each call rebuilds the column from the current flags. The
    // size is one button wide and five tall; with a button size of 60 that is 60 by 300.
    this.reset();
    this.left().top();
    this.setSize(buttonSize, buttonSize * 5);

    this.defaults().size(buttonSize, buttonSize);

    // Buttons keep a fixed top-down order of delete, replace, shade, rotate, one per row. A new
    // row is opened only when a later button is visible, so there is never an empty trailing row.
    // With only delete and rotate shown, the result is delete, a row break, then rotate.
    if (visibility.showDelete) {
      this.add(this.deleteButton);
      if (visibility.showRotate || visibility.showShade || visibility.showReplace) {
        this.row().pad(2, 0, 2, 0).space(5).height(buttonSize).width(buttonSize);
      }
    }

    if (visibility.showReplace) {
      this.add(this.replaceButton);
      if (visibility.showRotate || visibility.showShade) {
        this.row().pad(2, 0, 2, 0).space(5).height(buttonSize).width(buttonSize);
      }
    }

    if (visibility.showShade) {
      this.add(this.shadeButton);
      if (visibility.showRotate) {
        this.row().pad(2, 0, 2, 0).space(5).height(buttonSize).width(buttonSize);
      }
    }

    if (visibility.showRotate) {
      this.add(this.rotateButton);
    }
  }

  @Override
  public void show(int centerX, int centerY) {
    // childrenOnly lets the buttons take touches while touches on the table's empty area pass
    // through.
    this.setTouchable(Touchable.childrenOnly);
    this.layoutButtons();

    if (!this.isVisible()) this.setVisible(true);
    Vector2 pos = this.position;

    final int size = buttonSize;
    final float width = bounds.getWidth();
    final float height = bounds.getHeight();
    // The minimum size comes from the layout just rebuilt, padded by one button size.
    final float w = getMinWidth() + size;
    final float h = getMinHeight() + size;

    // The y value flips the top-down screen coordinate and places the table one full height below
    // the point.
    Vector2 testPos = new Vector2(centerX, height - centerY - h);

    // Keep the toolbar inside the bounds
    if (centerX < ((size / 2) + bounds.getX())) testPos.x = (size / 2) + bounds.getX();
    else if (centerX > width - w / 2) testPos.x = width - w;

    // With bounds (0, 0, 800, 600), a size of 60 and a minimum size of 60 by 240, w is 120 and h
    // is 300. A centre of (400, 100) starts at testPos (400, 200). x stays at 400, since it is
    // neither below 30 nor above 740. y is above -180, so it is clamped to -180. The second branch
    // applies only below -330.
    if (testPos.y > (-bounds.getY() - (size * 3))) testPos.y = -(size * 3) - bounds.getY();
    else if (testPos.y < h - height - size / 2) {
      testPos.y = h - height - size / 2;
    }

    // The unclamped requested centre is stored, not the final position, so refresh clamps again
    // from the same point.
    pos.set(centerX, centerY);
    setX(testPos.x);
    setY(testPos.y);

    // Each call starts a 0.3-second fade-in.
    this.addAction(Actions.fadeIn(0.3f));
  }

  @Override
  public void hide() {
    // Touch is disabled at once, while the fade-out only lowers alpha; isVisible stays true.
    this.setTouchable(Touchable.disabled);
    this.addAction(Actions.fadeOut(0.3f));
  }

  /**
   * Refresh in case of button visibility changes.
   */
  @Override
  public void refresh() {
    // Re-lays out the buttons and repositions the table from the stored centre, truncated to int.
    this.show((int) this.position.x, (int) this.position.y);
  }

  /**
   * Set new button size.
   * @param width Current viewport width.
   * @param height Current viewport height.
   */
  public static void setButtonSize(final int width, final int height) {
    // The next show or refresh lays out at the new size; nothing is re-laid out here.
    SelectionToolbar.buttonSize = FloatingToolbar.computeButtonSize(width, height);
  }

  public void setMode(final Mode mode) {
    // All four buttons are set every time, so the one matching the mode is checked and the rest
    // are unchecked.
    this.mode = mode;
    // Only toggles mode buttons
    this.deleteButton.setChecked(this.mode.isDelete);
    this.replaceButton.setChecked(this.mode.isReplace);
    this.shadeButton.setChecked(this.mode.isShade);
    this.rotateButton.setChecked(this.mode.isRotate);
  }
}
