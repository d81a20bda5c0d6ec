/*
 * Base class for point markers that hang under a furniture node, track their own screen projection
 * and answer ray picks; the two subclasses shown are PoiRepresentation and
 * InfoPointRepresentation. Each point stores a local direction in anchor. getRestingFace turns
 * that direction into a world direction, and getBounds uses it to build a small cached box that
 * intersect tests rays against. attach and refreshProjection project the world position through
 * the rig's perspective camera into projected, screenAnchor and touchPoint. setState records the
 * previous state and, the first time HIDDEN is entered, adds a green arrow. Subclasses override
 * asPoi or asInfoPoint to return themselves, so callers can tell the kinds apart without
 * instanceof.
 */
package com.talrerel.osmose.visualization.gdxengine.furniture;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.talrerel.osmose.visualization.gdxengine.collision2.OrientedBoundingBox;
import com.talrerel.osmose.visualization.gdxengine.collision.Group;
import com.talrerel.osmose.visualization.gdxengine.collision.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.b.room.CupboardDoor;
import com.talrerel.osmose.visualization.gdxengine.b.room.ProfileScene;
import com.talrerel.osmose.visualization.gdxengine.geometry.ElementVisitor;
import com.talrerel.osmose.visualization.gdxengine.objects.Arrow3D;
import com.talrerel.osmose.visualization.gdxengine.objects.Marker;
import com.talrerel.osmose.visualization.gdxengine.objects.Renderable2;
import com.talrerel.osmose.visualization.gdxengine.scene2.CameraRig;
import com.talrerel.osmose.visualization.gdxengine.scene2.PoiPlacementController;
import com.talrerel.osmose.visualization.gdxengine.screen.VisualizationListener;

public abstract class BasePointRepresentation extends Group {

    // ---------------------------------------------------------------------
    // Constants
    // ---------------------------------------------------------------------

    private static final String FIRST_ICON_PATH = VisualizationListener.iconPath + "ic_action_add.png";
    private static final String SECOND_ICON_PATH = VisualizationListener.iconPath + "ic_action_add.png";

    /**
     * Edge lengths of every point's pick box, also used with anchor in the offset formulas below.
     */
    private static final Vector3 POINT_SIZE = new Vector3(10, 10, 10);

    // ---------------------------------------------------------------------
    // Properties
    // ---------------------------------------------------------------------
    public Furniture2 owner;
    /**
     * Holds PoiPlacementController.ItemState values; set it through setState so previousState and
     * the HIDDEN arrow stay consistent.
     */
    public int state;
    /**
     * Local direction of the point, written by the subclasses' updateOrientation; getRestingFace,
     * getBounds and getWorldBounds all read it.
     */
    protected final Vector3 anchor = new Vector3();
    public final Vector2 lastScreen = new Vector2();
    public final Vector2 touchPoint = new Vector2();
    /**
     * attachTo in PoiRepresentation treats a value above 0.001 as a point that is still shown.
     */
    public float scaleFactor;
    /**
     * Cached by getBounds and rebuilt only when the box pivot no longer matches the world
     * position.
     */
    protected OrientedBoundingBox bounds;
    /**
     * Written only by setState, which copies state here before overwriting it.
     */
    public int previousState;
    /**
     * Created lazily by setState on the first switch to HIDDEN and kept afterwards.
     */
    Arrow3D highlight;
    protected Vector2 projected = new Vector2();
    protected Vector2 screenAnchor = new Vector2();

    // ---------------------------------------------------------------------
    // Methods
    // ---------------------------------------------------------------------

    @Override
    public void accept(final ElementVisitor visitor) {}

    /**
     * Returns null here; PoiRepresentation overrides it to return itself, so a non-null result
     * doubles as a type test.
     */
    public PoiRepresentation asPoi() {
        return null;
    }

    /**
     * Returns null here; InfoPointRepresentation overrides it to return itself.
     */
    public InfoPointRepresentation asInfoPoint() {
        return null;
    }

    public final Vector3 getRestingFace() {
        // Rotates a copy of anchor, so the field itself is never changed. Points under a
        // ProfileScene or a CupboardDoor use the root node's rotation. Any other parent is cast to
        // Furniture2 and its rotation is used.
        return !(this.parent instanceof ProfileScene) && !(this.parent instanceof CupboardDoor) ? this.anchor.cpy().mul(((Furniture2) this.parent).getRotation()) : this.anchor.cpy().mul(SceneNode.getRoot(this).rotation);
    }

    @Override
    public final void disposeNode() {
        // Drops the owner reference before the group's own disposal runs.
        this.owner = null;
        super.disposeNode();
    }

    @Override
    public final void removeChild(final Renderable2 spatial) {
        // Markers have their target and region cleared before they are detached.
        if (spatial instanceof Marker) {
            spatial.setTarget((Group) null);
            ((Marker) spatial).region = null;
        }
        super.removeChild(spatial);
    }

    public final Vector2 getScreenAnchor() {
        return this.screenAnchor;
    }

    public final void setScreenAnchor(final Vector2 position) {
        this.screenAnchor.set(position);
    }

    public final Vector2 getProjected() {
        return this.projected;
    }

    /**
     * Updates projected on every call but seeds screenAnchor only while it is still zero. A
     * dragged or placed anchor is therefore kept on later calls; an anchor that sits exactly at
     * (0,0) is reseeded.
     */
    public final void refreshProjection(final CameraRig cameraRig) {
        final Vector3 coords = cameraRig.perspectiveCamera.project(this.getWorldPosition());
        this.projected.set(coords.x, coords.y);
        if (this.screenAnchor.isZero()) {
            this.screenAnchor.set(coords.x, coords.y);
        }
    }

    public final void setLastScreen(final Vector2 position) {
        this.lastScreen.set(position);
    }

    public final void setTouchPoint(final Vector2 position) {
        this.touchPoint.set(position);
    }

    public final void setTouchXY(final float x, final float y) {
        this.touchPoint.set(x, y);
    }

    public void setScale(final float scale) {
        this.scaleFactor = scale;
    }

    @Override
    public final BasePointRepresentation self() {
        return this;
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    public final OrientedBoundingBox getBounds() {
        // The box is built at the world position along the resting face, rotated with the root's
        // world rotation around that position, and then pushed out along the resting face by
        // (POINT_SIZE · anchor) / 3. For a unit anchor (0,0,1) the dot product is 10, so the box
        // moves about 3.33 units.
        if (this.bounds == null) {
            this.bounds = new OrientedBoundingBox(this.getWorldPosition(), this.getRestingFace(), POINT_SIZE);
            this.bounds.setPivot(this.getWorldPosition());
            this.bounds.rotateRounded(SceneNode.getRoot(this).getWorldRotation());
            this.bounds.moveBy(this.getRestingFace().setLength(POINT_SIZE.dot(this.anchor) / 3.0f));
        } else if (!this.bounds.pivot.cpy().equals(this.getWorldPosition())) {
            final OrientedBoundingBox box = this.bounds;
            final Vector3 position = this.getWorldPosition();
            this.bounds.setBounds(position,
                    box.axisX,
                    box.axisY,
                    box.axisZ,
                    box.dimensions,
                    position);
            this.bounds.setPivot(this.getWorldPosition());
            this.bounds.rotateRounded(SceneNode.getRoot(this).getWorldRotation());
            this.bounds.moveBy(this.getRestingFace().setLength(POINT_SIZE.dot(this.anchor) / 3.0f));
        }
        return this.bounds;
    }

    @Override
    public final OrientedBoundingBox getWorldBounds() {
        // Builds a new box on every call from the local position rather than the world position,
        // centred (POINT_SIZE · anchor) / 2 along anchor. That is 5 units for a unit axis anchor.
        return new OrientedBoundingBox(this.position.cpy()
                .add(this.anchor.cpy().setLength(POINT_SIZE.dot(this.anchor) / 2.0f)),
                this.anchor,
                POINT_SIZE);
    }

    @Override
    public final void attach(final CameraRig moduleCamera) {
        final Vector3 position = moduleCamera.perspectiveCamera.project(this.getWorldPosition());
        this.projected.set(position.x, position.y);
        // In SPREAD or HIDDEN both screenAnchor and touchPoint snap back to the fresh projection.
        // A POI that cannot display and is not HIDDEN is also scaled to zero.
        if (this.state == PoiPlacementController.ItemState.SPREAD || this.state == PoiPlacementController.ItemState.HIDDEN) {
            this.screenAnchor.set(position.x, position.y);
            this.touchPoint.set(position.x, position.y);
            if (this.asPoi() != null && !this.asPoi().canDisplay() && this.state != PoiPlacementController.ItemState.HIDDEN) {
                this.setScale(0.0f);
            }
        }
    }

    /**
     * Builds a Marker on screenAnchor with the icon for FIRST or SECOND, targets it at this point,
     * adds it as a child and then calls Marker.init. Any other value only logs a message.
     */
    protected final void attachIcon(final int iconType) {
        Marker icon = null;
        switch (iconType) {
            case IconType.FIRST:
                icon = new Marker(this.screenAnchor, FIRST_ICON_PATH, iconType);
                break;

            case IconType.SECOND:
                icon = new Marker(this.screenAnchor, SECOND_ICON_PATH, iconType);
                break;

            default:
                Gdx.app.log("Basepoint", "Erreur POIRepresentation");
        }
        icon.setTarget(this);
        this.addChild(icon);
        Marker.init();
    }

    @Override
    public final float intersect(final Ray ray) {
        final Vector3 intersection = new Vector3();
        if (this.getBounds().intersectRay(ray, intersection)) {
            return ray.origin.dst(intersection);
        }
        return -1.0f;
    }

    public final void onActivate() {
        // A HIDDEN point is not shown or hidden by activation.
        if (this.state != PoiPlacementController.ItemState.HIDDEN) {
            super.show();
        }
    }

    public final void onDeactivate() {
        if (this.state != PoiPlacementController.ItemState.HIDDEN) {
            super.hide();
        }
    }

    public final void setState(final int state) {
        // The old state is saved before the new one is written. SelectionHighlighter.refresh
        // relies on this to restore it, and that restore in turn overwrites previousState.
        this.previousState = this.state;
        this.state = state;
        if (this.state == PoiPlacementController.ItemState.HIDDEN && this.highlight == null) {
            // The arrow starts at the world position and runs 50 units along the resting face.
            this.highlight =
                    new Arrow3D(this.getWorldPosition(),
                            this.getWorldPosition().cpy().add(this.getRestingFace().setLength(50.0f)),
                            new Material(ColorAttribute.createDiffuse(Color.GREEN)));
            this.highlight.build();
            this.addChild(this.highlight);
        }
    }

    /** The two kinds of points, as the layout asks for them. */
    public static final class Type {
        /**
         * Numeric kinds used in place of an enum.
         */
        public static final int LABEL = 1;
        public static final int POI = 2;

        private Type() {}
    }

    public static final class IconType {
        public static final int FIRST = 1;
        public static final int SECOND = 2;
        /** Marker colours: a POI icon is dark, an info point icon green. */
        public static final int DARK = FIRST;
        public static final int GREEN = SECOND;
        /**
         * Backing table for values, which hands out a clone so callers cannot change it.
         */
        private static final int[] VALUES = {FIRST, SECOND};

        protected IconType() {}

        public static int[] values() {
            return VALUES.clone();
        }
    }
}
