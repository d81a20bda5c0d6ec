/*
 * Composite scene node that fans each operation out over its list of Renderable2 children:
 * visibility, layer mode, bounds, ray and point picking, anchors, material matching and readiness.
 * Bounds are merged into one OrientedBoundingBox field shared by getBounds and getWorldBounds, so
 * each call overwrites the box the other returned. refresh empties the list through removeChild,
 * and disposeNode runs refresh before dropping the node from the registry.
 */
package com.talrerel.osmose.visualization.gdxengine.collision;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;
import com.talrerel.model.material.MaterialSet;
import com.talrerel.osmose.visualization.gdxengine.collision2.ConvexHull;
import com.talrerel.osmose.visualization.gdxengine.collision2.OrientedBoundingBox;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.geometry.ElementVisitor;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.objects.Renderable2;
import com.talrerel.osmose.visualization.gdxengine.objects.SceneRenderer;

import com.talrerel.osmose.visualization.gdxengine.scene2.CameraRig;

import java.util.Map;

public abstract class Group extends AbstractNode {

  /**
   * The renderables making up this group.
   */
  public final Array<Renderable2> children;
  /**
   * The mode of the children
   */
  private int mode;

  /**
   * Reused result of {@link #getBounds()} and {@link #getWorldBounds()}.
   */
  private final OrientedBoundingBox SCOPE = new OrientedBoundingBox();

  public Group() {
    // Starts empty; children are added only through addChild and dropped through removeChild or
    // refresh.
    this.children = new Array<Renderable2>();
  }

  /**
   * Show this by toggling the visibility of the underlying models.
   */
  @Override
  public void show() {
    Array<Renderable2> children = this.children;
    for (Renderable2 child : children) {
      child.visible = true;
    }
    super.show();
  }

  /**
   * Hide this by toggling the visibility of the underlying models.
   */
  @Override
  public void hide() {
    Array<Renderable2> children = this.children;
    for (Renderable2 child : children) {
      child.visible = false;
    }
    super.hide();
  }

  public final void addChild(Renderable2 child) {
    children.add(child);
  }

  /**
   * Remove a part of the composite
   *
   * @param child the part to remove
   */
  public void removeChild(Renderable2 child) {
    // break the ref to the current group
    child.setTarget((Group) null);
    // Removal matches by identity, not equals, so an equal but distinct renderable stays in the
    // list.
    children.removeValue(child, true);

    SceneRenderer.removeRenderable(child);
  }

  @Override
  public void attach(CameraRig rig) {
    super.attach(rig);
  }

  @Override
  public final void setMode(int mode) {
    // The mode is stored even when no child takes it; children whose model instance is still null
    // are skipped and keep their old layer.
    this.mode = mode;
    for (Renderable2 child : children) {
      if (null != child.getModelInstance()) {
        child.setLayer(mode);
      }
    }
  }

  @Override
  public final boolean isModeActive() {
    // The mode field starts at 0 before any setMode call, so a new group reports inactive until it
    // is set to SHOWN.
    return mode == SceneNode.Mode.SHOWN;
  }

  @Override
  public OrientedBoundingBox getBounds() {
    OrientedBoundingBox result = null;
    // An empty group returns null, while a group whose children all lack volume returns the reset,
    // empty SCOPE instead.
    if (children.size > 0) {
      SCOPE.reset();
      for (Renderable2 c : children) {
        OrientedBoundingBox bounds = c.getPrimaryView();
        if (null != bounds && bounds.hasVolume()) {
          SCOPE.merge(bounds);
        }
      }
      // The shared SCOPE itself is returned, not a copy, so a later getBounds or getWorldBounds
      // call changes what the caller holds.
      result = SCOPE;
    }
    return result;
  }

  @Override
  public OrientedBoundingBox getWorldBounds() {
    OrientedBoundingBox result = null;
    if (children.size > 0) {
      SCOPE.reset();
      for (final Renderable2 c : children) {
        // Same merge as getBounds, but over each child's secondary view.
        OrientedBoundingBox bounds = c.getSecondaryView();
        if (null != bounds && bounds.hasVolume()) {
          SCOPE.merge(bounds);
        }
      }
      result = SCOPE;
    }
    return result;
  }

  @Override
  public ConvexHull getIntervals() {
    ConvexHull result = null;
    if (children.size > 0) {
      // Unlike the bounds methods, a fresh hull is built on each call, so callers may keep it.
      result = new ConvexHull();
      for (final Renderable2 c : children) {
        ConvexHull intervals = c.getMaterialInfo();

        if (null != intervals && intervals.hasVolume()) {
          result.merge(intervals);
        }
      }
    }
    return result;
  }

  //----SELECTION----
  @Override
  public float intersect(Ray ray) {
    float result;
    // Returns the first child hit in list order, not the nearest; for example, child distances 5
    // then 2 give 5.
    for (Renderable2 child : children) {
      result = child.hitDistance(ray);
      if (result >= 0) {
        return result;
      }
    }
    return -1f;
  }

  @Override
  public final float intersect(Ray ray, Vector3 intersection) {
    // Hits go to a scratch vector first, so intersection changes only when a closer hit is found.
    Vector3 tempIntersection = new Vector3();

    float bestDistance = Float.POSITIVE_INFINITY;
    float distance, signedDistance = bestDistance;
    for (Renderable2 child : children) {
      signedDistance = child.hitDistanceFrom(ray, tempIntersection);
      // Keeps the smallest non-negative distance; for example, child hits 5, -1 and 3 leave
      // bestDistance at 5, then 5, then 3, and intersection holds the point of the distance-3 hit.
      if (signedDistance >= 0 && signedDistance < bestDistance) {
        distance = signedDistance;
        intersection.set(tempIntersection);
      } else {
        distance = bestDistance;
      }
      bestDistance = distance;
    }
    // With no hit, the infinity start value remains and is reported as -1, leaving intersection
    // untouched.
    return Float.isInfinite(bestDistance) ? -1f : bestDistance;
  }

  @Override
  public final boolean containsPoint(Vector2 mousePos) {
    boolean contains = false;
    for (Renderable2 child : children) {
      // Hidden children never match; the loop stops at the first visible child containing the
      // point, and an empty group gives false.
      contains = child.visible && child.containsPoint(mousePos);
      if (contains) {
        break;
      }
    }
    return contains;
  }

  @Override
  public void refresh() {
    // Children that still hold a model instance are moved to the DELETED layer before they are
    // detached.
    this.setMode(Mode.DELETED);
    // Always takes the head, since removeChild shrinks the list; a null head ends the loop and
    // leaves the remaining entries in place.
    for (; children.size > 0; ) {
      Renderable2 child = children.get(0);
      if (null == child) {
        break;
      }
      removeChild(child);
    }
  }

  @Override
  public final OrientedBoundingBox getSelectionBounds() {
    return null;
  }

  @Override
  public final Map<Furniture2, OrientedBoundingBox> getLayers() {
    return null;
  }

  @Override
  public void disposeNode() {
    // Children are detached while the node is still registered; only then does the node leave the
    // registry and unregister its body.
    this.refresh();
    this.unregister();
    unregisterBody();
  }

  @Override
  public final Vector3 getAnchor(Model3D.Orientation orientation) {
    // Sums the child anchors without averaging; for example, anchors (1,0,0) and (3,0,0) give
    // (4,0,0), and no children give the zero vector.
    Vector3 anchor = new Vector3();
    for (Renderable2 child : children) {
      anchor.add(child.getAnchor(orientation));
    }
    return anchor;
  }

  @Override
  public void accept(ElementVisitor wallVisitor) {
  }

  @Override
  public boolean applyMaterials(MaterialSet material) {
    // No short-circuit: every child is evaluated.
    boolean matches = true;
    // An empty group matches any material set, since matches starts true.
    for (Renderable2 child : children) {
      matches &= child.matches(material);
    }
    return matches;
  }

  public boolean isHovered() {
    // No short-circuit: every child is evaluated.
    boolean isHovered = true;
    // An empty group likewise counts as hovered.
    for (Renderable2 child : children) {
      isHovered &= child.isHovered();
    }
    return isHovered;
  }

  /**
   * Ready once every child has its model instance.
   */
  @Override
  public boolean isReady() {
    // An empty group is ready at once.
    for (Renderable2 child : children) {
      if (null == child.getModelInstance()) {
        return false;
      }
    }
    return true;
  }

  public void refreshChildren() {
    for (Renderable2 child : children) {
      // Only each child's selection is cleared; the group's own selected flag is left as it is.
      child.clearSelection();
    }
  }
}
