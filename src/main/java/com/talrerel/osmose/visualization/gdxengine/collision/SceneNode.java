package com.talrerel.osmose.visualization.gdxengine.collision;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.talrerel.osmose.visualization.gdxengine.collision2.ConvexHull;
import com.talrerel.osmose.visualization.gdxengine.collision2.OrientedBoundingBox;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;

import com.talrerel.osmose.visualization.gdxengine.scene2.CameraRig;

import java.util.Map;

/**
 * Scene graph node.
 * Has a position, rotation and scale relative to its parent. Can be selected.
 * Can be visible or not.
 */
public abstract class SceneNode {

  // State
  public static final class Mode {
    /**
     * Integer codes passed to setMode. Only SHOWN counts as active in Group.isModeActive.
     */
    public static final int SHOWN   = 1;
    public static final int HIDDEN  = 2;
    public static final int DELETED = 3;

    private static final int[] VALUES = new int[] {SHOWN, HIDDEN, DELETED};

    /**
     * Returns a copy, so callers cannot change the shared array.
     */
    public static int[] getValues() {
      return VALUES.clone();
    }

    protected Mode() {}
  }

  public boolean selected;
  public SceneNode parent;
  protected final Matrix4 transform = new Matrix4();
  public final Vector3 position = new Vector3(0, 0, 0);
  private final Vector3 tempPosition = new Vector3(0, 0, 0);
  public final Vector3 scale = new Vector3(1, 1, 1);
  public final Quaternion rotation = new Quaternion();
  public boolean visible = true;
  public final Vector3 pivot = new Vector3();
  public final Vector3 localOffset = new Vector3();
  public String name = "noName";

  /**
   * Every node joins the global registry on construction and stays there until unregister is
   * called.
   */
  public SceneNode() {
    SceneNodeRegistry.register(this);
    updateTransform();
    invalidate(true, false);
  }

  /**
   * Uses the last segment of the given path as the name.
   *
   * @param name
   */
  public final void setName(String name) {
    // Keeps the text after the last slash, so "a/b/c" becomes "c". A name without a slash is kept
    // whole. A null name throws.
    String[] names = name.split("/");
    this.name = names[names.length - 1];
  }

  public final void unregister() {
    SceneNodeRegistry.getInstance().nodes.remove(this);
    Gdx.app.debug("Obj Ref count -", "" + SceneNodeRegistry.getInstance().nodes.size());
  }

  /**
   * Finalizer
   */
  @Override
  public void finalize() throws Throwable {
    super.finalize();
    unregister();
  }

  /**
   * @param parent the parent to set
   */
  public final void setParent(SceneNode parent) {
    // Recomputes the transform against the new parent but does not call invalidate.
    this.parent = parent;
    updateTransform();
  }

  /**
   * Retrieves the root parent of a given scene node.
   *
   * @param node : the node to start from
   * @return the root node
   */
  public static SceneNode getRoot(SceneNode node) {
    // Parent links must not form a cycle, or this loop never ends.
    while (null != node.parent) {
      node = node.parent;
    }
    return node;
  }

  public boolean isPickable() {
    return false;
  }

  /**
   * The position is local, relative to the parent. Unlike the rotations, this invalidates without
   * children.
   */
  public final void translate(Vector3 position, boolean additive) {
    if (additive) {
      this.position.add(position);
    } else {
      this.position.set(position);
    }
    updateTransform();
    invalidate(false, false);
  }

  /**
   * @return the world translation, stored in a reused vector
   */
  public final Vector3 getWorldPosition() {
    // The returned vector is reused, so the next call overwrites it. Copy it before keeping it.
    updateTransform();
    return transform.getTranslation(tempPosition);
  }

  public final void rotate(Vector3 axis, float angle, boolean additive) {
    if (additive) {
      // The angle is in degrees. Multiplying on the right applies the new turn in the node's local
      // frame.
      rotation.mul(new Quaternion(axis, angle));
    } else {
      rotation.set(axis, angle);
    }
    updateTransform();
    invalidate(true, false);
  }

  public final void rotate(Quaternion q, boolean additive) {
    if (additive) {
      rotation.mul(q);
    } else {
      rotation.set(q);
    }
    updateTransform();
    invalidate(true, false);
  }

  public final void rotateAround(Vector3 axis, float angle, Vector3 pivot) {
    // Rotates the offset from the pivot and turns the node by the same amount. For example,
    // position (1,0,0) turned 90 degrees about Y around the origin ends at (0,0,-1).
    Vector3 p = new Vector3(position).sub(pivot);
    Quaternion rot = new Quaternion(axis, angle);
    p.mul(rot);
    Vector3 newPosition = pivot.cpy().add(p);
    rotation.mulLeft(rot);
    // Same as setting position to newPosition.
    position.add(newPosition.sub(position));
    updateTransform();
    invalidate(true, false);
  }

  public final void rotateAround(Quaternion rot, Vector3 pivot) {
    Vector3 p = new Vector3(position).sub(pivot);
    p.mul(rot);
    Vector3 newPosition = pivot.cpy().add(p);
    rotation.mulLeft(rot);
    position.add(newPosition.sub(position));
    updateTransform();
    invalidate(true, false);
  }

  /**
   * @return a new normalized quaternion holding the world rotation.
   */
  public final Quaternion getWorldRotation() {
    updateTransform();
    // A new quaternion each call, normalized so callers get unit length.
    Quaternion tempQ = new Quaternion();
    return transform.getRotation(tempQ).nor();
  }

  /**
   * @return the updated transform matrix (not a copy).
   */
  public final Matrix4 getTransform() {
    // Returns the internal matrix, recomputed on every call. Callers must not modify it.
    updateTransform();
    return transform;
  }

  /**
   * Compute the full affine transform matrix of the composite.
   */
  public final void updateTransform() {
    // Each call walks up through getTransform to the root, so the cost grows with depth. The order
    // is world = parent * T * R * S. Points are scaled first, then rotated, then translated.
    if (null != parent) {
      Matrix4 parentTransform = parent.getTransform();
      transform.set(parentTransform);
    } else {
      transform.idt();
    }
    transform.translate(position);
    transform.rotate(rotation);
    transform.scale(scale.x, scale.y, scale.z);
  }

  public abstract void update();

  //----MESH----

  /**
   * @return the bounding box of the composite.
   */
  public abstract OrientedBoundingBox getBounds();

  /**
   * @return the bounding box of the composite in world coordinates.
   */
  public abstract OrientedBoundingBox getWorldBounds();

  public abstract ConvexHull getIntervals();

  //----SELECTION----

  /**
   * Find the distance to the nearest intersection (if any)
   * on the ray's path through the scene graph.
   *
   * @param ray the ray to test for intersection
   * @return the distance or -1 if the ray misses this object
   */
  public abstract float intersect(Ray ray);

  /**
   * Find the distance to the nearest intersection (if any) on the ray's path through the scene
   * graph and retrieve the corresponding intersection point.
   *
   * @param ray          the ray to test for intersection
   * @param intersection where to store the found intersection point
   * @return the distance or -1 if the ray misses this object
   */
  public abstract float intersect(Ray ray, Vector3 intersection);

  /**
   * Check whether the screen coordinates intersect with the current SceneNode.
   *
   * @param mousePos the scene coordinates to test.
   * @return true if mousePos intersects the current SceneNode.
   */
  public abstract boolean containsPoint(Vector2 mousePos);

  /**
   * Called after the transform has changed.
   */
  public abstract void invalidate(boolean includeChildren, boolean visible);

  //mutators
  public abstract void setOrientation(Model3D.Orientation orientation);

  public final Vector3 getCenter() {
    // The offset is turned by the local rotation only. Scale and parent are ignored. For example,
    // offset (1,0,0), a 90 degree turn about Y and position (5,0,0) give (5,0,-1).
    return position.cpy().add(localOffset.cpy().mul(rotation));
  }

  public abstract void disposeNode();

  //----STATE----

  public final void setPivot(Vector3 pivot) {
    // Copies the values, so later changes to the argument have no effect.
    this.pivot.set(pivot);
  }

  public abstract OrientedBoundingBox getSelectionBounds();

  public abstract Map<com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2, OrientedBoundingBox> getLayers();

  /**
   * @return whether this composite is currently being displayed.
   */
  public abstract boolean isDisplayed();

  public void attach(CameraRig engine) {
  }

}
