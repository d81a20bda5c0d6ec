package com.talrerel.osmose.visualization.gdxengine.collision2;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.geometry.graph.DirectedEdge;
import com.talrerel.osmose.visualization.gdxengine.geometry.graph.FurnitureNode;
import com.talrerel.osmose.visualization.gdxengine.geometry.query.GraphSearch;

/**
 * Responsability :
 * - links each furniture within range of a moved one in a graph, with the offset it should be pushed by,
 *   then does the same from every newly linked furniture
 */

public final class SnapSolver {
    public final FurnitureNode separate = new FurnitureNode();
    /**
     * Shared by every level of recursion; it is reset before each search, and recursion only
     * starts after this level's loop.
     */
    public final GraphSearch pathMover = new GraphSearch();
    public final Vector3 offset = new Vector3();

    public SnapSolver() {
    }

    /**
     * Links every furniture within range of mover under movedNode, then repeats the pass from each
     * newly linked node with that node's furniture as the mover.
     */
    public final void separate(FurnitureNode movedNode, Furniture2 mover, Array<Furniture2> furnitures) {
        OrientedBoundingBox myBox = mover.getShape();
        // One box is reused for every obstacle instead of allocating a new one each time.
        OrientedBoundingBox otherBox = new OrientedBoundingBox();

        // New nodes are collected first so that the whole level is linked before any recursive
        // pass starts.
        Array<FurnitureNode> nextTasks = new Array<FurnitureNode>();

        for (Furniture2 obstacle : furnitures) {
            if (obstacle.selected || obstacle == mover) {
                //we don't push the selected obstacle !
                continue;
            }

            otherBox.setFromOrientedBox(obstacle.getShape());

            //we only consider stuff within range !
            if (myBox.distance(otherBox) > 50) {
                continue;
            }

            //we set default pos
            Vector3 deltaPos = obstacle.getCenter().cpy().sub(mover.getCenter());


            // Orientations without a case keep the full center-to-center delta.
            switch (obstacle.orientation) {
                case floor:
                    //first we eliminate the Y axis
                    deltaPos.y = 0;


                    //once we have proj on right angle, if x longer than y we only move on x(or the opposite)
                    if (Math.abs(deltaPos.dot(myBox.axisX.cpy())) > 2 * Math.abs(deltaPos.dot(myBox.axisZ.cpy()))) {
                        // only the projection on axisX is kept: axisX (1,0,0) and delta
                        // (3,0,1) give (3,0,0), since 3 > 2 * 1.
                        deltaPos.set(myBox.axisX.cpy().scl(deltaPos.dot(myBox.axisX)));
                    } else if (Math.abs(deltaPos.dot(myBox.axisZ.cpy())) > 2 * Math.abs(deltaPos.dot(myBox.axisX.cpy()))) {
                        deltaPos.set(myBox.axisZ.cpy().scl(deltaPos.dot(myBox.axisZ)));
                    }


                    break;
                // Only the X component is kept.
                case floor_and_wall:
                    deltaPos.z = 0;
                    deltaPos.y = 0;
                    break;
                case wall:
                    //first we eliminate the Z axis
                    deltaPos.z = 0;

                    //when one axis clearly dominates, we only move on that axis
                    if (Math.abs(deltaPos.dot(myBox.axisX.cpy())) > 2 * Math.abs(deltaPos.dot(myBox.axisY.cpy()))) {
                        deltaPos.set(myBox.axisX.cpy().scl(deltaPos.dot(myBox.axisX)));
                    } else if (Math.abs(deltaPos.dot(myBox.axisY.cpy())) > 2 * Math.abs(deltaPos.dot(myBox.axisX.cpy()))) {
                        deltaPos.set(myBox.axisY.cpy().scl(deltaPos.dot(myBox.axisY)));
                    }


                    break;
            }


            //if we are not seen, we enqueue for processing, and add an edge so that we are seen from now on
            pathMover.reset();
            pathMover.mode = GraphSearch.Mode.FLAG;
            pathMover.start = obstacle;
            // Flags from an earlier search are cleared, or already visited nodes would hide the
            // obstacle.
            movedNode.clearVisited();
            movedNode.accept(pathMover);
            if(!pathMover.found){
                FurnitureNode neighbor = new FurnitureNode();
                neighbor.setItem(obstacle);
                DirectedEdge link = new DirectedEdge(movedNode, neighbor, DirectedEdge.Direction.FORWARD);
                // deltaPos is a fresh copy, so each edge owns its own offset vector.
                link.data = deltaPos;
                movedNode.addEdge(link);
                // The edge is registered on both ends, so later searches from either node reach
                // it.
                neighbor.addEdge(link);
                nextTasks.add(neighbor);
            }

        }

        for (FurnitureNode task : nextTasks) {
            // Each recursive call checks the full furniture list again, but only adds obstacles
            // its search does not find.
            separate(task, task.getFurniture(), furnitures);
        }

    }
}
