package com.talrerel.osmose.visualization.gdxengine.geometry.graph;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.geometry.query.GraphSearch;

public abstract class BaseNode<T> {

  protected T item;
  protected Array<Edge<BaseNode<T>, BaseNode<T>, Vector3>> edges;
  protected boolean dirty;
  public boolean visited;

  private final Array<BaseNode<T>> neighborsCache = new Array<>();

  /**
   * Sets the item this node points to.
   * @param item item to link the node to
   */
  public final void setItem(final T item) {
    this.item = item;
  }


  /**
   * Depth-first walk over every node reachable through edges. Call clearVisited first, or nodes
   * marked by an earlier walk are skipped.
   */
  public final void accept(final GraphSearch search) {
    switch (search.mode) {
      case GraphSearch.Mode.FLAG:
        if (!search.found && this.getItem() == search.start) {
          search.found = true;
        }
        break;
      case GraphSearch.Mode.INDEX:
        // Only the node holding start sets count, to its edge count; other nodes leave it
        // unchanged.
        search.count = this.getItem() == search.start ? edges.size : search.count;
        break;
      case GraphSearch.Mode.NODE:
        if (this.getItem() == search.start) {
          search.anchor = (FurnitureNode) this;
        }
        break;
      case GraphSearch.Mode.COLLECT:
        // Adds every reached item, not just start.
        search.results.add((Furniture2) this.getItem());
        break;
      default:
    }
    // Marked before recursing so cycles end.
    this.visited = true;
    for (final Edge<BaseNode<T>, BaseNode<T>, Vector3> edge : edges) {
      // Steps to the end that is neither this node nor visited, target first; null edges are
      // skipped.
      if (null == edge || edge.target == this || edge.target.visited) {
        if (null == edge || edge.source == this || edge.source.visited) {
          continue;
        } else {
          edge.source.accept(search);
        }
      } else {
        edge.target.accept(search);
      }
    }
  }

  /**
   * Only descends into visited neighbours, so it stops at cleared nodes. Unlike accept, null edges
   * are not skipped.
   */
  public final void clearVisited() {
    this.visited = false;
    for (final Edge<BaseNode<T>, BaseNode<T>, Vector3> edge : edges) {
      if (edge.target.visited) {
        edge.target.clearVisited();
      }
      if (edge.source.visited) {
        edge.source.clearVisited();
      }
    }
  }

  /**
   * If another node holds the same edge object, it keeps it with null ends.
   */
  public final void clear() {
    for (final Edge<BaseNode<T>, BaseNode<T>, Vector3> edge : edges) {
      edge.target = null;
      edge.source = null;
      edge.data = null;
    }
    edges.clear();
    this.dirty = true;
    item = null;
  }

  public final Array<Edge<BaseNode<T>, BaseNode<T>, Vector3>> getEdges() {
    return this.edges;
  }

  /**
   * The item of this node.
   *
   * @return item T, this node is pointing to.
   */
  public abstract T getItem();

  /**
   * Returns the target nodes of this node's edges.
   * Duplicate are not checked, so if several edges are pointing
   * at the same nodes you might have several times the same node in the list.
   *
   * @return list of the target nodes of this node's edges.
   */
  public final Array<BaseNode<T>> getNeighbors() {
    // Rebuilt only after addEdge or clear marks the node dirty; the returned array is the cache
    // itself, so callers must not change it.
    if (this.dirty) {
      this.neighborsCache.clear();
      for (Edge<BaseNode<T>, BaseNode<T>, Vector3> edge : this.edges) {
        // Always the target, so an edge pointing at this node lists the node itself.
        this.neighborsCache.add(edge.target);
      }
      this.dirty = false;
    }
    return this.neighborsCache;
  }
}
