/*
 * Moves the selected furniture in `scene.container.nodes` in response to touch drags and to
 * fixed-step nudges, turning pointer motion into a world-space offset along an axis chosen by the
 * container's orientation. `touchDown` records the selection's positions and the pointer location.
 * `touchDragged` turns the pointer change since the last event into a scaled offset, passes each
 * item to the subclass's `moveElement` and then `alignItem`, and stores the new pointer location.
 * `touchUp` and both nudges end by calling `updateModels`. `onResume` and `onPause` bracket the
 * tool with `prepareState`/`initTool` and `clearState`/`endTool`.
 */
package com.talrerel.osmose.visualization.gdxengine.drag;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.collision.AbstractNode;
import com.talrerel.osmose.visualization.gdxengine.collision.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.collision2.OrientedBoundingBox;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.geometry.SnapMode;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.scene2.ItemManager;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * Base class for tools that drag the selected furniture.
 * 
 */
public abstract class DragTool extends GridController {

  /**
   * Pointer location from the last `touchDown` or `touchDragged`, so each drag event moves items
   * by the change since the previous event rather than since the press.
   */
  private final Vector2 lastPosition;
  protected boolean nudging;

  public DragTool(final ItemManager scene2, final Camera camera) {
    super(scene2, camera);
    this.lastPosition = new Vector2();
    this.nudging = false;
    this.originalPositions = new Array<Vector3>();
    this.setActive(this .active = false);
    this.clearState();
  }

  public final void setSnap(boolean flag) {
    this.setTarget(flag ? this .scene.itemGroup : null, true);
  }

  @Override
  public final void onResume() {
    // `prepareState` runs before the subclass's `initTool`; `onPause` mirrors this with
    // `clearState` before `endTool`.
    this.prepareState();
    this.initTool();
  }

  @Override
  public final void onPause() {
    this.clearState();
    this.endTool();
  }

  @Override
  public final boolean touchDown(final int x,
                                 final int y,
                                 final int pointer) {
    // With no selection list the touch returns false, leaving it unhandled by this processor.
    if (this .scene.container.nodes == null) {
      return false;
    }

    each_selected: {
      // Rebuilt on every press in selection order, because `touchUp` and the nudges read it with
      // the same index `i` they use for `nodes`.
      this.originalPositions.clear();
      for (final Furniture2 item : this.scene.container.nodes)
        this .originalPositions.add(item.position);
      this.lastPosition.set(x, y);
    }

    return true;
  }

  private final Array<Vector3> originalPositions;
  
  @Override
  public final boolean touchUp() {

    if (this .scene.container.nodes.size <= 0) {
      return false;
    }

    for (int i = 0; i < this .scene.container.nodes.size; ++i) {
      final SceneNode item = this .scene.container.nodes.get(i);

      // start and current positions are read but not compared
      this .originalPositions.get(i);
      item.position.cpy();
    }

    // Models are updated once, at release, for the whole selection.
    this .scene.updateModels(this .scene.container.nodes);
    return true;
  }

  @Override
  public final boolean touchDragged(final int x,
                                    final int y,
                                    final int pointer) {

    if (this .scene.container.nodes.size <= 0) {
      return false;
    }
    
    final Vector3 avgPosition = new Vector3();
    final Vector2 d2d = new Vector2(x, y);

    // Example: last (100, 200), now (110, 190) gives d2d = (10, -10).
    d2d.sub(this .lastPosition); // movement vector in screen space

    this .scene.averagePosition(avgPosition);

    // Offsets grow with the selection's distance from the camera: an average position 3000 units
    // away gives 3000 / 1500 = 2.
    final float modulation = avgPosition.dst(this .camera.position) / 1500f;

    final Vector3 global;
    // Floor items move along world Y by minus the screen-y change. Wall items move along Z by the
    // screen-x change, negated when the camera's direction has a negative X component. Any other
    // orientation gets a zero offset. With d2d = (10, -10) on the floor, `global` = (0, 10, 0).
    switch (this .scene.container.orientation) {
      case floor:
        global = Vector3.Y.cpy(); // movement vector in world space
        global.scl(-d2d.y);
      break;
      case wall: {
        final float dot = this .camera.direction.cpy().nor().dot(Vector3.X.cpy());
        if (dot < 0f) {
          global = Vector3.Z.cpy();
          global.scl(-d2d.x);
        } else {
          global = Vector3.Z.cpy();
          global.scl(d2d.x);
        }
      }
      break;
      default: global = Vector3.Zero.cpy();
      break;
    }

    // Continuing the example: (0, 10, 0) scaled by 2 gives (0, 20, 0).
    global.scl(modulation);
    final Vector3 afterPosition = new Vector3();
    final Vector3 beforePosition = new Vector3();
    for (int i = 0; i < this .scene.container.nodes.size; ++i) {
      final Furniture2 item = this .scene.container.nodes.get(i);

      // Both vectors are reused for every item; `afterPosition` is the unconstrained target before
      // plus offset, taken before `moveElement` changes the item, and `alignItem` receives both.
      beforePosition.set(item.position);
      afterPosition.set(beforePosition).add(global);
      this.moveElement(item, global, item.orientation, VisualizationScreen.getSampleCount());
      this.alignItem(i, afterPosition, item, global, beforePosition);
    }

    this.setTarget(this .scene.itemGroup, false);

    // Stored only after every item has moved, so the next drag event measures from here.
    this.lastPosition.set(x, y);
    return true;
  }

  @Override
  public final OrientedBoundingBox getBounds() {
    return this.collider.duplicate();
  }

  /**
   * Moves the selection by a fixed 5 units: +Y on the floor, +Z on a wall, nothing otherwise. It
   * passes `SnapMode.NUDGE` as the sample count and updates models immediately. With debounce
   * true, the recorded positions are taken again first.
   */
  public final void nudgeForward(final boolean debounce) {

    if (debounce) {
      this.originalPositions.clear();
      for (final Furniture2 item : this.scene.container.nodes)
        this .originalPositions.add(item.position);
    }

    // nudging is true only while the nudge moves are in progress.
    this.nudging = true;

    // The default branch keeps this zero vector, so other orientations pass a zero delta.
    Vector3 delta = new Vector3();
    switch (this.scene.container.orientation) {
      case floor:
        delta = new Vector3(0f, 5f, 0f);
      break;
      case wall:
        delta = new Vector3(0f, 0f, 5f);
      break;
      default:
      break;
    }

    for (int i = 0; i < this.scene.container.nodes.size; ++i) {
      final Furniture2 item = this .scene.container.nodes.get(i);
      this.moveElement(item, delta, this .scene.container.orientation, SnapMode.NUDGE);

      // start and current positions are read but not compared
      this .originalPositions.get(i);
      item.position.cpy();
    }

    // Reset after the loop, so `nudging` reads true only during the `moveElement` calls above.
    this.nudging = false;
    this.setTarget(this.scene.itemGroup, false);
    this.scene.updateModels(this.scene.container.nodes);
  }

  /**
   * Same steps as `nudgeForward`, with -5 on the same axes.
   */
  public final void nudgeBack(final boolean debounce) {

    // With debounce, capture the initial positions of the selection.
    if (debounce) {
      this.originalPositions.clear();
      for (final Furniture2 item : this .scene.container.nodes)
        this.originalPositions.add(item.position);
    }

    this.nudging = true;

    Vector3 delta = new Vector3();
    switch (this .scene.container.orientation) {
      case floor:
        delta = new Vector3(0f, -5f, 0f);
      break;
      case wall:
        delta = new Vector3(0f, 0f, -5f);
      break;
      default:
      break;
    }

    for (int i = 0; i < this .scene.container.nodes.size; ++i) {
      final Furniture2 item = this .scene.container.nodes.get(i);
      this.moveElement(item, delta, this .scene.container.orientation, SnapMode.NUDGE);

      // start and current positions are read but not compared
      this .originalPositions.get(i);
      item.position.cpy();
    }

    this.nudging = false;
    this.setTarget(this .scene.itemGroup, false);
    this.scene.updateModels(this .scene.container.nodes);
  }

  @Override
  public void dispose() {
  }

  /**
   * Called once per selected item with the world offset, the orientation and either the screen's
   * sample count (drag) or `SnapMode.NUDGE` (nudge).
   */
  public abstract void moveElement(final AbstractNode item, final Vector3 delta, final Model3D.Orientation orientation, final int sampleCount);

  public abstract void initTool();

  public abstract void endTool();
}
