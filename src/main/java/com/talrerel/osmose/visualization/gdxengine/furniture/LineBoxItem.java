/*
 * Unregistered, hidden group that draws a 12-edge wireframe around an oriented box in a given
 * colour and thickness 4. The constructor reads the eight corners and connects them into two
 * four-edge loops plus four connecting edges, then builds a single LineSet child. The bounds and
 * interval overrides return fresh empty objects on each call rather than anything derived from the
 * wireframe.
 */
package com.talrerel.osmose.visualization.gdxengine.furniture;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.collision2.ConvexHull;
import com.talrerel.osmose.visualization.gdxengine.collision2.OrientedBoundingBox;
import com.talrerel.osmose.visualization.gdxengine.collision.Group;
import com.talrerel.osmose.visualization.gdxengine.objects.Box3D;
import com.talrerel.osmose.visualization.gdxengine.objects.LineSet;
import com.talrerel.osmose.visualization.gdxengine.objects.SceneRenderer;

public final class LineBoxItem extends Group {

    LineSet outline;
    LineSet edges;

    private Box3D boxMesh;

    /**
     * Leaves the group without children, so nothing is drawn until lines are added elsewhere.
     */
    public LineBoxItem() {
        this.setName("LineBox");
        this.setRegistered(false);
        this.moving = false;
        this.visible = false;
    }

    public LineBoxItem(final OrientedBoundingBox box, final Color color) {
        this.setName("LineBox");
        this.setRegistered(false);
        this.moving = false;
        this.visible = false;

        final LineSet lines = new LineSet();
        // The line set is added as a child and targeted at this group before its lines are built.
        this.addChild(lines);
        lines.setTarget(this);
        lines.setColor(color);
        lines.thickness = 4.0f;
        // The corners are read into separate vectors, and each addLine call gets its own copies of
        // them.
        final Vector3 pointA = new Vector3();
        final Vector3 pointB = new Vector3();
        final Vector3 pointC = new Vector3();
        final Vector3 pointD = new Vector3();
        final Vector3 pointE = new Vector3();
        final Vector3 pointF = new Vector3();
        final Vector3 pointG = new Vector3();
        final Vector3 pointH = new Vector3();
        box.getCornerNNN(pointA);
        box.getCornerNNP(pointB);
        box.getCornerNPN(pointC);
        box.getCornerNPP(pointD);
        box.getCornerPNN(pointE);
        box.getCornerPNP(pointF);
        box.getCornerPPN(pointG);
        box.getCornerPPP(pointH);

        // First loop: the four corners whose first sign is N, visited in order so that consecutive
        // corners differ in exactly one sign.
        lines.addLine(pointA.cpy(), pointB.cpy());
        lines.addLine(pointB.cpy(), pointD.cpy());
        lines.addLine(pointD.cpy(), pointC.cpy());
        lines.addLine(pointC.cpy(), pointA.cpy());

        // Second loop: the same walk over the four corners whose first sign is P.
        lines.addLine(pointE.cpy(), pointF.cpy());
        lines.addLine(pointF.cpy(), pointH.cpy());
        lines.addLine(pointH.cpy(), pointG.cpy());
        lines.addLine(pointG.cpy(), pointE.cpy());

        // Four connecting edges, each joining corners that differ only in their first sign.
        lines.addLine(pointA.cpy(), pointE.cpy());
        lines.addLine(pointB.cpy(), pointF.cpy());
        lines.addLine(pointD.cpy(), pointH.cpy());
        lines.addLine(pointC.cpy(), pointG.cpy());

        lines.build();
    }

    @Override
    public final OrientedBoundingBox getWorldBounds() {
        return new OrientedBoundingBox();
    }

    @Override
    public final OrientedBoundingBox getBounds() {
        return new OrientedBoundingBox();
    }

    @Override
    public final ConvexHull getIntervals() {
        return new ConvexHull();
    }

    @Override
    public final void disposeNode() {
        super.disposeNode();
        if (this.boxMesh != null) {
            // Before boxMesh is removed from the renderer, its target is cleared.
            this.boxMesh.setTarget((Group) null);
            SceneRenderer.removeRenderable(this.boxMesh);
        }
    }

    @Override
    public final void refresh() {
        // Only the cached references are dropped after the group refresh; the child line set is
        // not touched here.
        super.refresh();
        this.outline = null;
        this.edges = null;
    }
}
