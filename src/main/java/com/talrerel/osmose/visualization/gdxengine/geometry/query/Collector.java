/*
 * Visitor that sorts scene elements into two lists: PoiRepresentation items go to openings and
 * InfoPointRepresentation items go to walls. Furniture and octree nodes are ignored. The lists
 * only ever grow, so one instance gathers results from every element it visits.
 */
package com.talrerel.osmose.visualization.gdxengine.geometry.query;

import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.furniture.BasePointRepresentation;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.InfoPointRepresentation;
import com.talrerel.osmose.visualization.gdxengine.furniture.PoiRepresentation;
import com.talrerel.osmose.visualization.gdxengine.geometry.ElementVisitor;
import com.talrerel.osmose.visualization.gdxengine.geometry.Octree;

public final class Collector
    implements ElementVisitor {

  public final Array<BasePointRepresentation> walls = new Array<>();
  public final Array<BasePointRepresentation> openings = new Array<>();

  @Override
  public void visit(final Furniture2 entity) {
    // no instruction
  }

  @Override
  public void visit(final PoiRepresentation ipoi) {
    // Null elements are skipped, so neither list ever holds null.
    if (null != ipoi) {
      this.openings.add(ipoi);
    }
  }

  @Override
  public void visit(final Octree.OctreeNode octree) {
    // no instruction
  }

  @Override
  public void visit(final InfoPointRepresentation ipoi) {
    if (null != ipoi) {
      this.walls.add(ipoi);
    }
  }
}
