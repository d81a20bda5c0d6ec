/*
 * Keeps the selected furniture in order, together with their serial ids, a flags value and the
 * orientation the selection shares. nodeIds carries the -1 marker in place of ids whenever nodes
 * is empty. flags is the bitwise AND of 7 with every item's sceneIndex. orientation follows the
 * first item, and floor_and_wall gives way to a more specific orientation.
 */
package com.talrerel.osmose.visualization.gdxengine.scene2;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.LongArray;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;

public final class SelectionSet {
  public final Array<Furniture2> nodes = new Array<>();
  final LongArray nodeIds = new LongArray();
  public int flags;
  public Model3D.Orientation orientation;

  {
    nodeIds.add(-1);
    this.orientation = Model3D.Orientation.floor;
    this.flags = 7;
  }

  public final void clear() {
    this.nodes.clear();
    this.nodeIds.clear();
    this.nodeIds.add(-1);
    this.orientation = Model3D.Orientation.floor;
    recomputeFlags();
  }

  public final void add(final Furniture2 node) {
    if (node != null) {
      // Adding a wall item to a floor_and_wall set makes the set wall. A later floor_and_wall item
      // leaves it as wall.
      if (this.nodes.size == 0 || this.orientation == Model3D.Orientation.floor_and_wall) {
        this.orientation = node.orientation;
      }
      // Drops the -1 marker if present; removeValue removes only the first match.
      this.nodeIds.removeValue(-1);
      this.nodes.add(node);
      this.nodeIds.add(node.getSerialId());
      recomputeFlags();
    }
  }

  private void recomputeFlags() {
    // For example, 7 (binary 111) AND sceneIndex 5 (101) AND 3 (011) gives 1. An empty set gives
    // 7.
    this.flags = 7;
    for (final Furniture2 node : this.nodes) {
      this.flags = this.flags & node.sceneIndex;
    }
  }

  public final void remove(final Furniture2 node) {
    // Items are compared by identity, as in contains.
    this.nodes.removeValue(node, true);
    this.nodeIds.removeValue(node.getSerialId());
    // The new orientation is the first remaining item's orientation other than floor_and_wall, or
    // floor_and_wall when every remaining item has it. A set emptied here keeps its previous
    // orientation, unlike clear.
    if (this.nodes.size > 0) {
      recomputeFlags();
      this.orientation = Model3D.Orientation.floor_and_wall;
      loop:
      for (final Furniture2 n : this.nodes) {
        if (n.orientation != Model3D.Orientation.floor_and_wall) {
          this.orientation = n.orientation;
          break loop;
        }
      }
    } else {
      this.nodeIds.add(-1);
      recomputeFlags();
    }
  }

  public final boolean isNotEmpty() {
    return this.nodes.size > 0;
  }

  public final boolean isSingle() {
    return this.nodes.size == 1;
  }

  public final boolean contains(final Furniture2 node) {
    return this.nodes.contains(node, true);
  }
}
