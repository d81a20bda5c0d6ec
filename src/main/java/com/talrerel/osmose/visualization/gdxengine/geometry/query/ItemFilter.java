/*
 * Visitor that tests octree nodes against the rule chosen by mode and records each passing node in
 * matches; in BOX mode it records every node's bounds as a box instead. The point field matters
 * only in NEAR mode, and container only in CONTAINS mode. Both lists accumulate across visits and
 * are never cleared here, so an instance should be reused only after emptying them.
 */
package com.talrerel.osmose.visualization.gdxengine.geometry.query;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.talrerel.osmose.visualization.gdxengine.collision.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.InfoPointRepresentation;
import com.talrerel.osmose.visualization.gdxengine.furniture.PoiRepresentation;
import com.talrerel.osmose.visualization.gdxengine.geometry.ElementVisitor;
import com.talrerel.osmose.visualization.gdxengine.geometry.GeometryUtils;
import com.talrerel.osmose.visualization.gdxengine.geometry.Octree;

import java.util.ArrayList;

public final class ItemFilter
    implements ElementVisitor {

  public final ArrayList<Octree.OctreeNode> matches = new ArrayList<>();
  public final ArrayList<BoundingBox> boxes = new ArrayList<>();
  public Vector3 point;
  public SceneNode container;
  /**
   * Defaults to 0, which matches no FilterMode case, so nothing is recorded until a mode is set.
   */
  public int mode;

  @Override
  public final void visit(final Furniture2 entity) {
    // no instruction
  }

  @Override
  public final void visit(final PoiRepresentation ipoi) {
    // no instruction
  }

  @Override
  public final void visit(final Octree.OctreeNode octree) {
    switch (mode) {
      case FilterMode.BOX:
        // The first three bounds entries form one corner of the box and the last three form the
        // opposite corner.
        this.boxes.add(
            new BoundingBox(
                new Vector3(octree.bounds[0], octree.bounds[1], octree.bounds[2]),
                new Vector3(octree.bounds[3], octree.bounds[4], octree.bounds[5])));
        break;
      case FilterMode.EMPTY:
        if (octree.ownElements.isEmpty()) {
          this.matches.add(octree);
        }
        break;
      case FilterMode.NEAR:
        // A null point rejects every node in this mode.
        if (null != this.point
            && GeometryUtils.boundsNearPoint(octree.bounds, this.point, 1)) {
          this.matches.add(octree);
        }
        break;
      case FilterMode.CONTAINS:
        // Nodes with no own elements never match. When container is null, any other node matches;
        // otherwise the node must hold container as a key.
        if (!octree.ownElements.isEmpty()) {
          if (null != this.container && octree.ownElements.containsKey(container)) {
            this.matches.add(octree);
          } else if (null == this.container) {
            this.matches.add(octree);
          }
        }
        break;
      default:
    }
  }

  public static final class FilterMode {

    public static final int BOX = 1;
    public static final int CONTAINS = 2;
    public static final int EMPTY = 3;
    public static final int NEAR = 4;

    protected FilterMode() {
    }
  }

  @Override
  public final void visit(final InfoPointRepresentation ipoi) {
    // no instruction
  }
}
