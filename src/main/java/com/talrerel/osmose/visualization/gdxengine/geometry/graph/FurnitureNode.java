/*
 * Graph node that wraps one Furniture2 and whose edges carry Vector3 directions. addEdge stores an
 * edge and marks the cached neighbor list stale. propagate moves this node's item, then recurses
 * into each neighbor that an edge vector points toward along sign.
 */
package com.talrerel.osmose.visualization.gdxengine.geometry.graph;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

public final class FurnitureNode
extends BaseNode<Furniture2> {

  @Override
  public final Furniture2 getItem() {
    return this.item;
  }

  public FurnitureNode() {
    this.edges = new Array<>();
  }

  public final boolean addEdge(final Edge<BaseNode<Furniture2>, BaseNode<Furniture2>, Vector3> edge) {
    boolean accepted = false;
    // Uses identity comparison, so only the same edge instance is rejected; a different edge
    // object with equal endpoints is still added.
    if (!this.edges.contains(edge, true)) {
      this.edges.add(edge);
      this.dirty = true;
      accepted = true;
    }
    return accepted;
  }

  public final Furniture2 getFurniture() {
    return this.item;
  }

  public final void propagate(final Vector3 delta, final boolean tag, final Vector3 sign) {
    if (tag) {
      this.item.moveWithCollisions(delta, true, VisualizationScreen.getSampleCount(), null);
    } else {
      this.item.translate(delta, true);
    }
    for (final Edge<BaseNode<Furniture2>, BaseNode<Furniture2>, Vector3> edge : edges) {
      if (null == edge.data || !(edge.data instanceof Vector3)) {
        continue;
      }
      // Edge vectors run from source to target, so the target sees the vector negated. With data
      // (1,0,0) and sign (1,0,0), the source pushes the target (dot 1), but the target does not
      // push the source (dot -1).
      if (edge.target == this && (edge.data.cpy().scl(-1)).dot(sign) > 0) {
        ((FurnitureNode) edge.source).propagate(delta, tag, sign);
      } else if (edge.target != this && edge.data.dot(sign) > 0) {
        ((FurnitureNode) edge.target).propagate(delta, tag, sign);
      }
    }
  }

  @Override
  public final String toString() {
    return "Node : " + this.item.toString();
  }
}
