/*
 * Point of interest that snaps onto an anchor item and carries a menu/filter state in poiState.
 * The constructor attaches two icons and starts as FILTERED when there are no anchor keywords,
 * otherwise as NONE. attachTo is the main step. It either places the point on the anchor box's top
 * face and nudges it away from crowded neighbours, or, when free, just checks that the anchor has
 * volume. It then sets poiState by matching the owner's slot names against the keywords under the
 * current menu mode. setScale forces zero size in the HIDDEN and ACCESSORY_MENU states.
 */
package com.talrerel.osmose.visualization.gdxengine.furniture;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.poi.serialization.PoiConfiguration;
import com.talrerel.osmose.visualization.gdxengine.collision2.OrientedBoundingBox;
import com.talrerel.osmose.visualization.gdxengine.collision.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.geometry.ElementVisitor;
import com.talrerel.osmose.visualization.gdxengine.geometry.GeometryUtils;
import com.talrerel.osmose.visualization.gdxengine.scene2.PoiPlacementController;

import java.util.ArrayList;
import java.util.List;

public final class PoiRepresentation extends BasePointRepresentation {

    /**
     * Anchor ids from the configuration, held directly rather than copied.
     */
    public final List<String> keywords;
    public final List<String> selectedKeywords;
    public boolean autoPlace;
    public Item anchorItem;
    public int poiState;
    public boolean exclusive;
    /**
     * Position used to put the point back when it ends up with no anchor in the non-free case.
     */
    Vector3 pendingPosition;
    boolean pinned;

    public PoiRepresentation(final PoiConfiguration poiConfiguration, final Furniture2 parent) {
        this.keywords = poiConfiguration.anchorIds;
        this.selectedKeywords = new ArrayList<>();
        this.autoPlace = true;
        // Two icons are attached: the configured type and then FIRST. owner is still null during
        // these calls.
        this.attachIcon(poiConfiguration.active ? IconType.GREEN : IconType.DARK);
        this.owner = parent;
        this.attachIcon(IconType.FIRST);
        if (this.keywords.isEmpty()) {
            // A POI without keywords starts as FILTERED.
            this.poiState = PoiState.FILTERED;
        } else {
            this.poiState = PoiState.NONE;
        }
    }

    public final boolean isAnchored() {
        // Anchored only while the anchor item's world bounds still have volume.
        return this.anchorItem != null && this.anchorItem.getWorldBounds().hasVolume();
    }

    @Override
    public final PoiRepresentation asPoi() {
        return this;
    }

    @Override
    public final void accept(final ElementVisitor visitor) {
        visitor.visit(this);
    }

    public final void attachTo(final Item anchor, final Array<BasePointRepresentation> others, final boolean free, final PoiPlacementController.PoiMenuMode poiMenuMode) {
        // A null anchor clears the link and resets the state to NONE. Outside free mode the point
        // also moves back to pendingPosition.
        if (anchor == null) {
            this.anchorItem = null;
            if (!free) {
                this.translate(this.pendingPosition, false);
            }
            this.poiState = PoiState.NONE;
        } else if (!free) {
            // Fixed placement: the box is taken at the anchor's own position and rotation.
            final OrientedBoundingBox aBox = anchor.getBoundsOf(anchor.position, anchor.rotation);
            if (aBox.hasVolume()) {
                final Vector3 solution = new Vector3();
                aBox.getCenter(solution);
                // Target point: the box centre moved half the box depth along its Z axis, which is
                // the middle of its +Z face.
                solution.add(aBox.axisZ.cpy().scl(aBox.dimensions.z / 2.0f));
                this.translate(solution, false);
                final Vector3 point = this.getWorldPosition();
                final Vector3 poiAnchorPoint = new Vector3();
                for (int i = 0; i < others.size; ++i) {
                    poiAnchorPoint.set(others.get(i).getWorldPosition());
                    // Another point counts as crowding when it is not this one, is either still
                    // scaled above 0.001 or hangs under the same anchor, and lies within a tenth
                    // of the box size on both x and y.
                    if (others.get(i) != this && (others.get(i).scaleFactor > 0.001f || others.get(i).parent == anchor)
                            && Math.abs(point.x - poiAnchorPoint.x) < aBox.dimensions.x / 10.0f
                            && Math.abs(point.y - poiAnchorPoint.y) < aBox.dimensions.y / 10.0f) {
                        // The point shifts once by a tenth of the box width along X, and the loop
                        // stops at the first crowding neighbour.
                        this.translate(aBox.axisX.cpy().scl(aBox.dimensions.x / 10.0f), true);
                        break;
                    }
                }
                this.anchorItem = anchor;
                // Passes when the parent has no slot names or this POI has no keywords. Otherwise
                // at least one keyword must match. owner must be set.
                if (this.owner.slotNames == null || this.keywords.isEmpty() || this.owner.slotNames.isEmpty() || GeometryUtils.containsAny(this.owner.slotNames, this.keywords, this.exclusive)) {
                    switch (poiMenuMode) {
                        case FULL_POI:
                            this.poiState = PoiState.FULL_POI;
                            break;
                        case ADD_POI_AND_ACCESSORY_MENU:
                            this.poiState = PoiState.ACCESSORY_MENU;
                            break;
                        // Other menu modes leave poiState as it was.
                        default:
                            break;
                    }
                } else {
                    this.poiState = PoiState.FILTERED;
                }
            } else {
                // An anchor without volume is treated the same as no anchor.
                this.anchorItem = null;
                this.translate(this.pendingPosition, false);
                this.poiState = PoiState.NONE;
            }
        } else if (anchor.getWorldBounds().hasVolume()) {
            this.anchorItem = anchor;
            // Unlike the fixed branch, an empty slotNames list does not pass on its own here; it
            // goes to containsAny.
            if (this.owner.slotNames == null || this.keywords.isEmpty() || GeometryUtils.containsAny(this.owner.slotNames, this.keywords, this.exclusive)) {
                switch (poiMenuMode) {
                    case FULL_POI:
                        this.poiState = PoiState.FULL_POI;
                        break;
                    case ADD_POI_AND_ACCESSORY_MENU:
                        this.poiState = PoiState.ACCESSORY_MENU;
                        break;
                    default:
                        break;
                }
            } else {
                // When the keyword test fails, FULL_POI filters the point out, while
                // ADD_POI_AND_ACCESSORY_MENU still opens the accessory menu.
                switch (poiMenuMode) {
                    case FULL_POI:
                        this.poiState = PoiState.FILTERED;
                        break;
                    case ADD_POI_AND_ACCESSORY_MENU:
                        this.poiState = PoiState.ACCESSORY_MENU;
                        break;
                    default:
                        break;
                }
            }
        } else {
            this.anchorItem = null;
            this.poiState = PoiState.NONE;
        }
    }

    public final boolean canDisplay() {
        // A POI can show while the root is not being displayed, or whenever autoPlace is on.
        return !SceneNode.getRoot(this).isDisplayed() || this.autoPlace;
    }

    public final void updateOrientation() {
        // Rotates the Z axis by this node's rotation itself, whereas InfoPointRepresentation uses
        // the conjugate.
        this.anchor.set(Vector3.Z.cpy().mul(this.rotation.cpy()).nor());
    }

    @Override
    public final void setScale(final float scale) {
        // Whatever value is requested, these two states keep the point at zero scale.
        if (this.poiState == PoiState.HIDDEN || this.poiState == PoiState.ACCESSORY_MENU) {
            super.setScale(0.0f);
        } else {
            super.setScale(scale);
        }
    }

    public static final class PoiState {
        public static final int NONE = 1;
        public static final int FULL_POI = 2;
        public static final int FILTERED = 3;
        public static final int HIDDEN = 4;
        public static final int ACCESSORY_MENU = 5;
        /**
         * Backing table for values, which returns a clone so callers cannot change it.
         */
        private static final int[] VALUES = {NONE, FULL_POI, FILTERED, HIDDEN, ACCESSORY_MENU};

        protected PoiState() {}

        public static int[] values() {
            return VALUES.clone();
        }
    }
}
