/*
 * Supplies the translation step for drag moves. A node is shifted by the move vector, freely when
 * sampling is NONE and with collision checks against the selection otherwise. When snapping is
 * enabled, it is then moved toward the nearest registered body. onStartSelection rebuilds the snap
 * grid around itemGroup with magnetism, and onEndSelection removes it.
 */
package com.talrerel.osmose.visualization.gdxengine.drag;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.collision.AbstractNode;
import com.talrerel.osmose.visualization.gdxengine.collision.SolidBody;
import com.talrerel.osmose.visualization.gdxengine.collision.SceneNodeRegistry;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.geometry.GeometryUtils;
import com.talrerel.osmose.visualization.gdxengine.geometry.SnapMode;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.scene2.ItemManager;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Controller that uses the FloorSnapCorner as visualisation object for moving
 * elements.
 */
public final class SnapMoveController extends DragController {

    public SnapMoveController(
            final ItemManager scene,
            final Camera camera
    ) {
        super(scene, camera);
        clearState();
    }

    @Override
    public final void onStartSelection() {
        this.setTarget(super.scene.itemGroup, true);
    }

    @Override
    public final void onEndSelection() {
        this.setTarget(null, false);
    }

    @Override
    public final void moveSelection(final AbstractNode node,
                                    final Vector3 moveVector, final int sampling) {
        if (node == null)
            return;

        // SnapMode.NONE, which moveBySelection uses for stepped moves, skips collisions, snapping
        // and labels.
        if (sampling == SnapMode.NONE) {
            node.translate(moveVector.cpy(), true);
            return;
        }

        node.moveWithCollisions(moveVector.cpy(), true, sampling,
                super.scene.container.nodes);

        if (VisualizationScreen.isSnapEnabled()) {
            // From here the node must be a Furniture2, since its orientation is read through a
            // cast.
            final Model3D.Orientation o = ((Furniture2) node).orientation;
            final Array<Furniture2> selection = this.scene.container.nodes;
            final Vector3 dims = new Vector3();
            final Vector3 pivot = new Vector3();
            final CopyOnWriteArrayList<SolidBody> nodes =
                    SceneNodeRegistry.getInstance().listeners;

            final Vector3 val = new Vector3();
            final Vector3 rotationScaleVector = new Vector3();
            // Dimensions de la forme ou de la face selon le mode de snap
            if (sampling == SnapMode.SHAPE)
                node.shape.getDimensionsInto(dims);
            else if (sampling == SnapMode.FACE)
                dims.set(node.face.getDimensions());

            // dims stays zero for any sampling other than SHAPE or FACE. findNearest searches the
            // registry's global listener list, and rotationScaleVector is applied as a relative
            // move only if it is finite afterwards.
            final Furniture2 nearest = super.findNearest(nodes, val,
                    dims, pivot, rotationScaleVector, sampling, o, selection);

            if (GeometryUtils.isFinite(rotationScaleVector))
                node.moveWithCollisions(rotationScaleVector, true, sampling,
                        selection);

            // When no nearest body is found, the label step is skipped even if labels are enabled.
            if (nearest == null)
                return;
            if (VisualizationScreen.isLabelsEnabled()) {
                node.tryMove(nearest, sampling, ((Furniture2) node).orientation,
                        super.scene.container.nodes);
            }
        } else if (VisualizationScreen.isLabelsEnabled()) {
            // Without snapping, labels are still tried, with no target.
            node.tryMove(null, sampling, ((Furniture2) node).orientation,
                    super.scene.container.nodes);
        }
    }
}
