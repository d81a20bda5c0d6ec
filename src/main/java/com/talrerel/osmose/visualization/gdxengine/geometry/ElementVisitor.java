package com.talrerel.osmose.visualization.gdxengine.geometry;

import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.InfoPointRepresentation;
import com.talrerel.osmose.visualization.gdxengine.furniture.PoiRepresentation;

/**
 * Generic interface to browse visitable objects.
 *
 */
public interface ElementVisitor {
    /**
     * @param poi visited poi
     */
    void visit(PoiRepresentation poi);
    /**
     * @param furniture visited furniture
     */
    void visit(Furniture2 furniture);

    void visit(InfoPointRepresentation node);

    void visit(Octree.OctreeNode octreeNode);
}
