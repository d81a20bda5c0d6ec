/*
 * Edge whose toString shows which way it points; the direction code is set once in the constructor
 * and is only read when printing.
 */
package com.talrerel.osmose.visualization.gdxengine.geometry.graph;

public final class DirectedEdge<L, R, T>
extends Edge<L, R, T> {

  private int direction;

  public DirectedEdge(final L source, final R target, final int direction) {
    this.source = source;
    this.target = target;
    this.direction = direction;
  }

  @Override
  public final String toString() {
    // Any direction other than FORWARD prints as the " <- " arrow, including BACKWARD or an
    // unknown code.
    return "Edge : [" +
        source.toString() +
        (this.direction == Direction.FORWARD ? " -> " : " <- ") +
        target.toString() + "]\n";
  }

  public static final class Direction {

    public static final int FORWARD = 1;
    public static final int BACKWARD = 2;

    protected Direction() {
    }
  }
}
