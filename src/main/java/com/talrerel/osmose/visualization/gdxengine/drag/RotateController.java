package com.talrerel.osmose.visualization.gdxengine.drag;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.furniture.helpers.ThemeColors;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.geometry.SnapMode;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.scene2.ItemManager;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * Wraps multi-finger dragging in order to rotate a group of models. The main
 * functions are touchDown, touchDragged and touchUp.
 */
public abstract class RotateController extends GridController {

    /** Valeur d'origine de l'angle du groupe */
    private float lastAngle;
    private ThemeColors anchorPlane;
    /** Angle utilisé pour synchroniser l'arc du swipe avec le groupe d'objet */
    private float angle;

    private float angleOffset;
    private final Vector2 firstTouch;
    private final Vector2 secondTouch;
    /**
     * Computed once when the class is initialised, so Gdx.graphics must exist by then, and later
     * size changes are not seen.
     */
    private static final double dragScale = 450.0 / (Gdx.graphics.getWidth() * Gdx.graphics.getDensity());

    /**
     * Constructor.
     *
     * @param s  the container to deal with.
     * @param cv the view to deal with.
     */
    public RotateController(
            final ItemManager s,
            final Camera cv
    ) {
        super(s, cv);
        this.firstTouch = new Vector2();
        this.secondTouch = new Vector2();
        this.moving = false;
        setRegistered(false);
        this.clearState();
    }

    public abstract float rotateGroup(Array<Furniture2> group, float angle,
                                      Model3D.Orientation orientation, int sampling, boolean groupSnap, Vector3 rotationAxe);

    public abstract void onStartSelection();

    @Override
    public final void onResume() {
        this.prepareState();
        this.onStartSelection();
    }

    @Override
    public final void onPause() {
        // The collider is reset before the state is cleared.
        super.collider.reset();
        this.clearState();
    }

    /**
     * Remet à 0 l'angle du groupe et le snap
     */
    public final void reset(final boolean reset) {
        this.anchorPlane = null;
        this.angle = 0f;
        this.lastAngle = 0f;
        this.angleOffset = 0f;
        super.collider.reset();
        // With reset true the grid is set around the group again; with false it is removed.
        this.setTarget(reset ? super.scene.itemGroup : null, false);

    }

    /**
     * Touchdown events for multi-finger dragging.
     */
    @Override
    public final boolean touchDown(final int x, final int y, final int p) {
        if (super.scene.container.nodes.size == 0) {
            return false;
        }
        final Vector2 currentTouch = new Vector2(x, y);
        // Only pointers 0 and 1 are tracked; other pointers still report the event as consumed.
        if (p == 0) {
            firstTouch.set(currentTouch);
        } else if (p == 1) {
            secondTouch.set(currentTouch);
        }

        return true;
    }

    /**
     * Updates the models of the selection upon touchUp().
     */
    @Override
    public final boolean touchUp() {
        final Array<Furniture2> selection = super.scene.container.nodes;
        if (selection.size > 0)
            this.scene.updateModels(selection);
        return true;
    }

    /**
     * The dragging calculates the angle, converts the angle to a value
     * that enacts the rotation, and rotates each model.
     */
    @Override
    public final boolean touchDragged(final int currX, final int currY,
                                      final int p) {
        final Array<Furniture2> selection = super.scene.container.nodes;
        // Pointers other than 0 and 1 are ignored but still consumed.
        if (selection.size <= 0 || !(p == 0 || p == 1)) {
            return true;
        }
        // The old finger gap is taken before the touch is updated; the order is needed to measure
        // the turn.
        final Vector2 delta = secondTouch.cpy().sub(firstTouch);
        if (p == 0) {
            firstTouch.set(currX, currY);
        } else if (p == 1) {
            secondTouch.set(currX, currY);
        }

        // ----------------------------------------------------------
        // 1/ Rotation du groupe
        // ----------------------------------------------------------
        // on multiplie par 2 l'angle entre l'ancien et le nouvel écart des doigts
        final float angle = 2 * secondTouch.cpy().sub(firstTouch).angle(delta);
        clampAngle();

        final Vector3 averagePos = new Vector3();
        this.scene.averagePosition(averagePos);
        final float newAngle = rotateGroup(this.scene.container.nodes,
                angle,
                this.scene.container.orientation,
                VisualizationScreen.getSampleCount(),
                true, averagePos);

        // a voir si l'angle de rotation ne va pas produire d'effet non
        // maîtrisé lorsqu'il y a un snapping du groupe sur une géométrie
        this.angle -= newAngle;

        return true;
    }

    /**
     * Turns the group by 1 degree.
     */
    public final void rotateLeft() {
        if (this.scene.container.nodes.size == 0) {
            return;
        }
        final Vector3 averagePos = new Vector3();
        this.scene.averagePosition(averagePos);
        // One degree, without snapping or magnet. Models are updated at once because no touchUp
        // follows.
        final float newAngle =
                rotateGroup(this.scene.container.nodes, 1,
                        this.scene.container.orientation, SnapMode.NONE, false,
                        averagePos);
        this.angle -= newAngle;
        this.scene.container.nodes.first();
        this.scene.updateModels(this.scene.container.nodes);
        clampAngle();
    }

    /**
     * Turns the group by -1 degree.
     */
    public final void rotateRight() {
        if (this.scene.container.nodes.size == 0) {
            return;
        }
        final Vector3 averagePos = new Vector3();
        this.scene.averagePosition(averagePos);
        final float newAngle =
                rotateGroup(this.scene.container.nodes, -1,
                        this.scene.container.orientation, SnapMode.NONE, false,
                        averagePos);
        this.angle -= newAngle;
        this.scene.container.nodes.first();
        this.scene.updateModels(this.scene.container.nodes);
        clampAngle();
    }

    /**
     * Remet l'angle à sa valeur d'origine s'il s'en écarte d'un tour complet.
     */
    private void clampAngle(
    ) {
        // A full turn either way brings the angle back. Example: lastAngle 0 and angle -360 set
        // angle to 0.
        if (Math.abs(this.angle - this.lastAngle) >= 360) {
            this.angle = this.lastAngle;
        }
    }

    @Override
    public void dispose() {
    }
}
