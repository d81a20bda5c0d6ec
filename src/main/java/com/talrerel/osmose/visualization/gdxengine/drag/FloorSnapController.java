package com.talrerel.osmose.visualization.gdxengine.drag;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.collision.AbstractNode;
import com.talrerel.osmose.visualization.gdxengine.collision2.OrientedBoundingBox;
import com.talrerel.osmose.visualization.gdxengine.geometry.SnapMode;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.scene2.ItemManager;

/**
 * Controller that use the FloorSnapCorner as visualisation object for
 * translations.
 */
public final class FloorSnapController extends DragTool {

    public FloorSnapController(
            final ItemManager scene,
            final Camera camera
    ) {
        super(scene, camera);
        clearState();
    }

    @Override
    public final void initTool() {
        this.setTarget(super.scene.itemGroup, true);
    }

    @Override
    public final void endTool() {
        this.setTarget((OrientedBoundingBox) null, false);
    }

    /**
     * Move elements with sampling and snapping to floor or wall.
     *
     * @param g            the shape to move.
     * @param oneTimeTouch the offset to apply per model.
     * @param o            the orientation of the element.
     * @param sampling     the snap mode.
     */
    @Override
    public final void moveElement(
            final AbstractNode g, final Vector3 oneTimeTouch, final Model3D
            .Orientation o, final int sampling
    ) {
        if (g == null)
            return;
        // Candidate position = position + baseOffset + drag delta; only this is tested against the
        // snap distance.
        final Vector3 newPos = g.position.cpy().add(g.origin).cpy();
        final Vector3 previousPos = g.position.cpy();
        newPos.add(oneTimeTouch);

        // The snap distance grows with camera distance up to 50. Example: camera 1500 away gives
        // coef 0.5, so the distance is 25; from 3000 on it stays at 50.
        float coef = this.camera.position.dst(previousPos) / 3000;

        final float snap_max_dist = 50
                * ((coef > 1) ? 1 : coef);

        // position absolue au sol ou au mur si l'élément est assez proche
        boolean snapped = true;
        // Floor snap keeps x and z and puts the item base on y = 0, so position.y becomes
        // -baseOffset.y. It is skipped while nudging is set.
        if (Math.abs(newPos.y) < snap_max_dist && !this.nudging
                && o == Model3D.Orientation.floor) {
            newPos.set(previousPos.x, 0, previousPos.z);
            newPos.sub(0, g.origin.cpy().y, 0);

        } else if (Math.abs(newPos.z) < snap_max_dist && !this.nudging
                && o == Model3D.Orientation.wall) {
            newPos.set(previousPos.x, previousPos.y, 0);
            newPos.sub(0, 0, g.origin.cpy().z);
        } else {
            snapped = false;
        }

        // Snapped positions are absolute (relative flag false); otherwise the delta is applied
        // relative to the current position.
        if (sampling == SnapMode.NONE) {
            if (snapped)
                g.translate(newPos, false);
            else
                g.translate(oneTimeTouch.cpy(), true);
        } else if (snapped)
            g.moveWithCollisions(newPos, false, sampling, this.scene.container.nodes);
        else
            g.moveWithCollisions(oneTimeTouch.cpy(), true, sampling, this.scene.container.nodes);
    }
}
