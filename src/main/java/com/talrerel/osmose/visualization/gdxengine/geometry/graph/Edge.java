/*
 * Generic edge that keeps two endpoints and a payload in public fields, which callers set and
 * clear directly.
 */
package com.talrerel.osmose.visualization.gdxengine.geometry.graph;

public abstract class Edge<L, R, T> {

  public L source;
  public R target;
  public T data;

  protected Edge() {
  }

  @Override
  public String toString() {
    return "edge : [" +
        source.toString() +
        "; " +
        target.toString() + "]\n";
  }

  @Override
  public boolean equals(final Object other) {
    boolean equals = false;
    if (null != other && other.getClass() == this.getClass()) {
      @SuppressWarnings("unchecked")
      final Edge<L, R, T> otherEdge = (Edge<L, R, T>) other;

      // Two edges are equal only if they have the same concrete class and the same endpoint
      // objects in the same order; data is ignored, so A to B is not equal to B to A.
      equals = (otherEdge.target == target && otherEdge.source == source);
    }

    return equals;
  }
}
