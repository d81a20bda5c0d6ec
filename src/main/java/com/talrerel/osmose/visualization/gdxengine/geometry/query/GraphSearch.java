/*
 * Runs depth-first walks over the furniture graph. Each query sets mode and start, then passes
 * this object to BaseNode.accept, which reads those fields at each node and writes results back
 * into them. Each query first clears visited flags left by an earlier walk, because accept skips
 * nodes already marked visited. The visitor callbacks do nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.geometry.query;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.InfoPointRepresentation;
import com.talrerel.osmose.visualization.gdxengine.furniture.PoiRepresentation;
import com.talrerel.osmose.visualization.gdxengine.geometry.ElementVisitor;
import com.talrerel.osmose.visualization.gdxengine.geometry.Octree;
import com.talrerel.osmose.visualization.gdxengine.geometry.graph.BaseNode;
import com.talrerel.osmose.visualization.gdxengine.geometry.graph.FurnitureNode;

public final class GraphSearch
implements ElementVisitor {

  public final Array<Furniture2> results = new Array<>();
  public boolean found;
  public int mode;
  public int count;
  public Furniture2 start;
  public FurnitureNode anchor;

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
    // no instruction
  }

  @Override
  public final void visit(final InfoPointRepresentation ipoi) {
    // no instruction
  }

  /**
   * Leaves mode, start and anchor unchanged; the queries that read anchor clear it themselves.
   */
  public final void reset() {
    this.results.clear();
    this.found = false;
    this.count = 0;
  }

  /**
   * Returns the edge count of the reached node whose item is start, or 0 if no reached node holds
   * start.
   */
  public final int countReachable(final Furniture2 start, final BaseNode<Furniture2> startNode) {
    reset();
    this.mode = Mode.INDEX;
    this.start = start;
    startNode.clearVisited();
    startNode.accept(this);

    return this.count;
  }

  public final void propagate(
      final Vector3 deltaPosition,
      final Furniture2 start,
      final FurnitureNode startNode,
      final boolean tag,
      final Vector3 sign
  ) {
    reset();
    this.mode = Mode.NODE;
    this.start = start;
    // Cleared so that a node found by an earlier search is not moved when start is not reached
    // this time.
    this.anchor = null;
    startNode.clearVisited();
    startNode.accept(this);

    if (null != this.anchor) {
      this.anchor.propagate(deltaPosition, tag, sign);
    }
  }

  public final Array<Furniture2> collectReachable(final FurnitureNode startNode, final Furniture2 start) {
    reset();
    this.mode = Mode.NODE;
    this.start = start;
    this.anchor = null;
    startNode.clearVisited();
    startNode.accept(this);

    if (null != this.anchor) {
      // Results are the targets of the anchor's own edges, not the whole reachable set. They stay
      // empty when start is not found, and a target repeats if several edges share it.
      for (final BaseNode<Furniture2> node : this.anchor.getNeighbors()) {
        results.add(node.getItem());
      }
      return results;
    } else {
      return results;
    }
  }

  public static final class Mode {

    public static final int FLAG = 1;
    public static final int INDEX = 2;
    public static final int NODE = 3;
    public static final int COLLECT = 4;

    protected Mode() {
    }
  }
}
