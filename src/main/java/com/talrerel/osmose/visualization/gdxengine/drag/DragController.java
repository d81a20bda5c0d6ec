package com.talrerel.osmose.visualization.gdxengine.drag;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.collision.AbstractNode;
import com.talrerel.osmose.visualization.gdxengine.collision2.OrientedBoundingBox;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.geometry.DepthComparator;
import com.talrerel.osmose.visualization.gdxengine.geometry.SnapMode;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.scene2.ItemManager;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * Wraps dragging with one finger on one or more models in order to move
 * them. The main functions are touchDown, touchDragged and touchUp.
 */
public abstract class DragController extends GridController {

    /**
     * Last touch point. Each drag event updates it, so every delta is the change since the
     * previous event.
     */
    private final Vector2 touchStart;
    /** Lorsqu'on drag un groupe, on met en mémoire chaque position de chaque
     * éléments */
    private final Array<Vector3> selectionPositions;
    private final DepthComparator snapHelper;

    /**
     * Constructor.
     *
     * @param s  the scene.
     * @param cv the view.
     */
    public DragController(
            final ItemManager s,
            final Camera cv
    ) {
        super(s, cv);
        this.touchStart = new Vector2();
        this.selectionPositions = new Array<>();
        this.moving = false;
        setRegistered(false);
        this.snapHelper = new DepthComparator(cv.direction);
    }

    public abstract void onStartSelection();

    public abstract void onEndSelection();

    public abstract void moveSelection(AbstractNode g, Vector3 vecModel,
                                       int sampling);

    @Override
    public final void onResume() {
        this.prepareState();
        this.onStartSelection();
    }

    @Override
    public final void onPause() {
        this.clearState();
        this.onEndSelection();
    }

    /**
     * A la simple pression on mémorise les positions de la sélection et le
     * point de départ du touch.
     */
    @Override
    public final boolean touchDown(final int x, final int y, final int p) {
        // A null selection is not consumed, so another handler may take the touch.
        if (super.scene.container.nodes == null) {
            return false;
        }

        // initialiser les positions dans le groupe
        selectionPositions.clear();

        for (Furniture2 item : super.scene.container.nodes)
            selectionPositions.add(item.position);


        this.touchStart.set(x, y);

        return true;
    }

    /**
     * On stoppe le drag.
     */
    @Override
    public final boolean touchUp() {
        // Models are updated only when something is selected; the return value tells whether that
        // happened.
        if (super.scene.container.nodes.size > 0) {
            for (int i = 0; i < super.scene.container.nodes.size; i++) {
                final Furniture2 item = super.scene.container.nodes.get(i);
                final Vector3 startPos = selectionPositions.get(i);
                final Vector3 newPos = item.position.cpy();
            }
            // Mise à jour des modèles de la sélection.
            super.scene.updateModels(super.scene.container.nodes);

            return true;
        }
        return false;
    }

    /**
     * Le drag se produit uniquement s'il y a une sélection.
     *
     * @param currX x touch.
     * @param currY y touch.
     * @param p     pointer index.
     */
    @Override
    public final boolean touchDragged(final int currX, final int currY,
                                      final int p) {
        if (super.scene.container.nodes.size <= 0) {
            return false;
        }

        final Vector2 currentTouch = new Vector2(currX, currY);
        // sub works in place, so deltaTouch is the same object as currentTouch.
        final Vector2 deltaTouch = currentTouch.sub(touchStart);


        final Quaternion quaternion;
        Vector3 oneTimeTouch; // delta pour un élément

        Model3D.Orientation orientation = super.scene.container.orientation;
        Vector3 cameraDirection = this.camera.direction.cpy();
        // The camera direction is flattened onto the ground plane so camera tilt does not change
        // the drag direction.
        cameraDirection.y = 0;
        cameraDirection.nor();

        /**
         * Maths pour transformer le touch en affectation 3D du modèle.
         */
        switch (orientation) {

            case wall:
                Vector3 cameraDirectionY = cameraDirection.cpy().nor();
                Vector3 modelAxeZ = Vector3.Z.cpy();
                float dotY = cameraDirectionY.dot(modelAxeZ);
                // When the camera faces +Z, the horizontal swipe is mirrored so the item follows
                // the finger. Screen y grows downward, hence -deltaTouch.y.
                if (dotY >= 0)
                    deltaTouch.x = deltaTouch.x * -1;
                oneTimeTouch = new Vector3(deltaTouch.x, -deltaTouch.y, 0);
                break;

            case floor_and_wall:
                Vector3 cameraDirectionYF_W = cameraDirection.cpy().nor();
                Vector3 modelAxeZF_W = Vector3.Z.cpy();
                float dotYF_W = cameraDirectionYF_W.dot(modelAxeZF_W);
                if (dotYF_W >= 0)
                    deltaTouch.x = deltaTouch.x * -1;
                // floor_and_wall items move only along x.
                oneTimeTouch = new Vector3(deltaTouch.x, 0, 0);
                break;

            case floor:
                // le controle du groupe et des objets s'orientent selon la
                // direction de la cam
                quaternion = new Quaternion();
                // Turns screen (dx, dy) by the rotation from -Z to the camera direction, so the
                // floor drag matches the view.
                quaternion.setFromCross(Vector3.Z.cpy().scl(-1), cameraDirection);
                oneTimeTouch = quaternion.transform(new Vector3(deltaTouch.x, 0, deltaTouch
                        .y));
                break;

            default:
                oneTimeTouch = Vector3.Zero.cpy();
                break;
        }


        final Vector3 modelPos = new Vector3();
        super.scene.averagePosition(modelPos);
        final float coef2 = modelPos.dst(this.camera.position);
        // The speed scales with distance: at 3000 units from the camera, one pixel moves 2 units.
        oneTimeTouch.scl(coef2 / 1500f);

        // détection des collisions avec les autres éléments, divergence ici
        Vector3 desiredPos = new Vector3();
        Vector3 currentPos = new Vector3();

        for (int i = 0; i < super.scene.container.nodes.size; i++) {


            Furniture2 item = super.scene.container.nodes.get(i);
            currentPos.set(item.position);
            desiredPos.set(currentPos).add(oneTimeTouch);

            // Every item gets the same delta; alignItem then moves the earlier items if this one
            // ended somewhere else.
            moveSelection(item, oneTimeTouch, VisualizationScreen.getSampleCount());

            this.alignItem(i, desiredPos, item, oneTimeTouch, currentPos);
        }

        // No magnetism here, so the grid is deformed in place and not rebuilt.
        setTarget(super.scene.itemGroup, false);

        this.touchStart.set(currX, currY);

        return true;
    }

    @Override
    public final OrientedBoundingBox getBounds() {
        return super.collider.duplicate();
    }

    /**
     * Activation or desactivation of the snap grid.
     *
     * @param active activation or desactivation.
     */
    public final void setSnapping(final boolean active) {
        // A null target removes the grid.
        this.setTarget(active ? super.scene.itemGroup : null, true);
    }


    /**
     * Modifie la position d'un élément avec un déplacement attendu grace à
     * une flèche ou autre.
     *
     * @param mask le déplacement demandé.
     */
    public final void moveBySelection(final Vector2 mask,
                                      final boolean isMoving) {
        // On ne refait la sélection que si c'est uniquement un déplacement
        if (isMoving) {
            // Positions are stored again only for a pure move.
            selectionPositions.clear();
            for (Furniture2 item : super.scene.container.nodes)
                selectionPositions.add(item.position);
        }

        Vector3 oneTimeTouch = new Vector3();

        for (int i = 0; i < super.scene.container.nodes.size; i++) {
            Furniture2 item = super.scene.container.nodes.get(i);

            Model3D.Orientation orientation = item.orientation;
            Vector3 cameraDirection = this.camera.direction.cpy();
            cameraDirection.y = 0;
            // Reversed here, so it points from the scene toward the camera, unlike in
            // touchDragged.
            cameraDirection.nor().scl(-1);
            // Axes turned 45 degrees about Y split the floor into four quadrants. The quadrant
            // holding the camera picks which mask component drives x and which drives z.
            Matrix4 m = new Matrix4().rotate(Vector3.Y, -45);
            switch (orientation) {

                case wall:
                    Vector3 cameraDirectionY = cameraDirection.cpy().nor();
                    Vector3 modelAxeZ = Vector3.Z.cpy();
                    float dotY = cameraDirectionY.dot(modelAxeZ);
                    if (dotY >= 0)
                        oneTimeTouch = new Vector3(mask.x, -mask.y, 0);
                    else
                        oneTimeTouch = new Vector3(-mask.x, -mask.y, 0);
                    break;

                case floor_and_wall:
                    Vector3 cameraDirectionYF_W = cameraDirection.cpy().nor();
                    Vector3 modelAxeZF_W = Vector3.Z.cpy();
                    float dotYF_W = cameraDirectionYF_W.dot(modelAxeZF_W);
                    if (dotYF_W >= 0)
                        oneTimeTouch = new Vector3(mask.x, 0, 0);
                    else
                        oneTimeTouch = new Vector3(-mask.x, 0, 0);
                    break;

                case floor:
                    // le controle du groupe et des objets s'orientent selon la
                    // direction de la cam


                    Vector3 x = Vector3.X.cpy().mul(m).nor();
                    Vector3 z = Vector3.Z.cpy().mul(m).nor();

                    float direction_Camera_Left_Right = cameraDirection.dot
                            (x);

                    float direction_Camera_Front_Back = cameraDirection.dot
                            (z);

                    // Right
                    if (direction_Camera_Left_Right > 0) {
                        // front
                        if (direction_Camera_Front_Back > 0)
                            oneTimeTouch = new Vector3(mask.x, 0, mask.y);
                            // back
                        else
                            oneTimeTouch = new Vector3(mask.y, 0, -mask.x);
                    } else { // left
                        // front
                        if (direction_Camera_Front_Back > 0)
                            oneTimeTouch = new Vector3(-mask.y, 0, mask.x);
                            // back
                        else
                            oneTimeTouch = new Vector3(-mask.x, 0, -mask.y);
                    }
                    break;

                default:
                    oneTimeTouch = Vector3.Zero.cpy();
                    break;
            }

            // Translate
            this.moveSelection(item, oneTimeTouch, SnapMode.NONE);
            final Vector3 startPos = selectionPositions.get(i);
            final Vector3 newPos = item.position.cpy();

        }

        super.scene.averagePosition(oneTimeTouch);
        setTarget(super.scene.itemGroup, false);
        super.scene.updateModels(super.scene.container.nodes);
    }

    @Override
    public void dispose() {
    }
}
