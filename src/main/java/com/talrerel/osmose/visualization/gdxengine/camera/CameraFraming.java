/*
 * Frames the scene by moving a stored camera position and look-at target so that an oriented box
 * of items fits the camera's field of view. It registers itself as the ItemManager's listener, and
 * each node, item, child or lifecycle callback calls applyState with the static group, the item
 * group or the first item's bounds. applyState keeps the last framed box in savedState. When the
 * measurement overlay is visible, applyState also writes width and height labels into it. Only the
 * position and target fields are written; the camera object is read only for its field of view.
 */
package com.talrerel.osmose.visualization.gdxengine.camera;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Disposable;
import com.talrerel.osmose.visualization.gdxengine.collision2.OrientedBoundingBox;
import com.talrerel.osmose.visualization.gdxengine.furniture.Item;
import com.talrerel.osmose.visualization.gdxengine.collision.AbstractNode;
import com.talrerel.osmose.visualization.gdxengine.geometry.DimensionsOverlay;
import com.talrerel.osmose.visualization.gdxengine.objects.TextOverlay;
import com.talrerel.osmose.visualization.gdxengine.scene2.ItemManager;
import com.talrerel.osmose.visualization.gdxengine.scene2.SceneListener;

public final class CameraFraming implements Disposable, ItemManager.Lifecycle, SceneListener {

  /**
   * Multiplier on the fitted distance. The constructor sets it to 1.5 after hiding the overlay;
   * the hide path never calls applyState, so the zero default is never used for framing.
   */
  public float zoomMargin;
  public float minDistance = 800f;

  public PerspectiveCamera camera;
  public ItemManager manager;
  public final Vector3 position = new Vector3(0f, 1650f, 3300f);
  public final Vector3 target = new Vector3(0f, 400f, 0f);
  public final Vector3 direction = new Vector3(0f, 1f, -.5f).nor();
  public float pitch = -30f;
  public float yaw;
  public boolean active;
  public static float zoomSpeed = 5f;

  public float maxDistance = 50_000f;
  public boolean collisionsEnabled;

  private DimensionsOverlay measurementOverlay;
  float distance;
  /**
   * The last box that applyState framed, or the item group cached by getState when nothing has
   * been framed yet.
   */
  private OrientedBoundingBox savedState;

  public CameraFraming(final PerspectiveCamera camera, final ItemManager manager) {
    this.camera = camera;
    this.manager = manager;
    // Becomes the manager's listener, so scene changes reach the callbacks below.
    manager.listener = this;
    measurementOverlay = new DimensionsOverlay();
    setOverlayVisible(false);
    zoomMargin = 1.5f;
  }

  /**
   * Showing reframes on the item group before the overlay appears, so the labels are already
   * filled in. Hiding only hides the overlay.
   */
  public void setOverlayVisible(final boolean b) {
    if (b) {
      applyState(manager.getItemGroup());
      measurementOverlay.show();
    } else {
      measurementOverlay.hide();
    }
  }

  /**
   * Caches the manager's item group lazily, so a first call before any framing still returns a
   * box.
   */
  public OrientedBoundingBox getState() {
    if (savedState == null) {
      savedState = manager.getItemGroup();
    }
    return savedState;
  }

  /**
   * A box without volume leaves target, distance, position and savedState unchanged, but the
   * labels below are still refreshed.
   */
  public void applyState(final OrientedBoundingBox s) {
    if (s.hasVolume()) {
      target.set(s.getCenterX(), s.getCenterY(), s.getCenterZ());

      // Distance at which the box diagonal fills the field of view: diagonal / (2·tan(fov/2)). For
      // dimensions (3000, 4000, 0) the diagonal is 5000, and with fov 60 that gives 5000 / 1.1547
      // ≈ 4330, or about 6495 after the 1.5 margin.
      distance = s.getDimensionsInto(new Vector3()).len() / (2f * (float) Math.tan(camera.fieldOfView * MathUtils.degreesToRadians / 2f));
      distance *= zoomMargin;

      // The view direction starts along +Z, is tilted by pitch about X and then turned by yaw
      // about Y, and is placed at the framing distance from the target.
      final Vector3 offset = new Vector3(0, 0, 1).rotate(Vector3.X, pitch).rotate(Vector3.Y, yaw).nor().scl(distance);
      offset.add(target.cpy());
      // The clamp measures length from the world origin, not from the target. A position at or
      // beyond 33,333.3 is scaled back along its own ray onto that sphere.
      maxDistance = 100_000 / 3f;
      if (offset.len() < maxDistance) {
        position.set(offset);
      } else {
        offset.scl(maxDistance / offset.len());
        position.set(offset);
      }

      savedState = new OrientedBoundingBox(s);
    }

    if (measurementOverlay.visible) {
      // Width and height labels, bounds in millimetres shown in metres
      final BoundingBox bounds = manager.getBounds();
      // Width is the bounds width in millimetres shown as metres, so 2400 becomes 2.4. Height is
      // the top of the bounds, and a top at or below zero reads as 0.
      if (bounds.isValid() && measurementOverlay.textOverlay != null && measurementOverlay.visible) {
        final String width = measurementOverlay.numberFormat.format(bounds.getWidth() / 1000f);
        final float top = bounds.getMax(new Vector3()).y;
        final String height = measurementOverlay.numberFormat.format(top <= 0f ? 0.0 : top / 1000f);
        final TextOverlay text = measurementOverlay.textOverlay;
        text.lines.clear();
        // Black text with no padding.
        text.setColor(Color.BLACK);
        text.padding = 0;
        final float[] size = measurementOverlay.textOverlay.addLineWithFont(0, 150f, 55f, "Largeur : " + width + " m", measurementOverlay.font);
        measurementOverlay.textOverlay.addLineWithFont(1, 150f + size[0], 55f, "Hauteur : " + height + " m", measurementOverlay.font);
      } else if (measurementOverlay.textOverlay != null) {
        // Without valid bounds, the labels keep only their captions.
        measurementOverlay.textOverlay.setLine(0, "Largeur : ");
        measurementOverlay.textOverlay.setLine(1, "Hauteur : ");
      }
    }
  }

  @Override
  public void onNodeAdded(final AbstractNode item) {
    if (manager != null) {
      // While the manager holds no items but has a floating item, that item group is framed.
      // Otherwise the static group is framed.
      if (manager.items.size == 0 && manager.hasFloatingItem()) {
        applyState(manager.getItemGroup());
      } else {
        applyState(manager.getStaticGroup());
      }
    }
  }

  @Override
  public void onNodeRemoved(final AbstractNode item) {
    if (manager != null) {
      applyState(manager.getStaticGroup());
    }
  }

  @Override
  public void onItemChanged(final Item item) {
    if (manager != null) {
      applyState(manager.getStaticGroup());
    }
  }

  @Override
  public void onNamedChildChanged(
    final AbstractNode item,
    final String name,
    final long roomId
  ) {
    if (manager != null) {
      applyState(manager.getStaticGroup());
    }
  }

  @Override
  public void onStart() {
    applyState(manager.getStaticGroup());
  }

  @Override
  public void onStop() {
    // Frames the bounds of the first item rather than a group.
    applyState(manager.items.first().getBounds());
  }



  @Override
  public void dispose() {
    // Drops every reference. Callbacks that check manager for null do nothing after this.
    savedState = null;
    measurementOverlay = null;
    manager = null;
    camera = null;
  }
}
