/*
 * Turns scene picks into POI selection and on-screen overlay data. accepts gets the picked nodes
 * sorted by depth. It first looks for a point representation, then for a visible POI label on the
 * picked item's furniture whose keywords contain the item's name. A match is projected to screen
 * space by queueProjectedItem and published on one of two publishers. Selection and dragging go to
 * placementController, whose menuMode picks the branch. cameraRig and placementController must be
 * set before any pick, and dispose closes both publishers.
 */
package com.talrerel.osmose.visualization.gdxengine.scene2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.events.Publisher;
import com.talrerel.osmose.visualization.gdxengine.collision.AbstractNode;
import com.talrerel.osmose.visualization.gdxengine.collision.SceneNodeRegistry;
import com.talrerel.osmose.visualization.gdxengine.collision.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.furniture.BasePointRepresentation;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.InfoPointRepresentation;
import com.talrerel.osmose.visualization.gdxengine.furniture.Item;
import com.talrerel.osmose.visualization.gdxengine.furniture.PoiRepresentation;
import com.talrerel.osmose.visualization.gdxengine.screen.VisualizationListener;
import com.talrerel.osmose.visualization.gdxengine.toolbar.SelectionToolbar;

/**
 * One entry of a SelectableList: picks come in through accepts and results leave through the two
 * publishers.
 */
public final class PoiPicker extends SelectableList.Selectable {
    /**
     * Gives the perspective camera for projecting world positions, so queueProjectedItem needs it
     * to be set.
     */
    CameraRig cameraRig;
    /**
     * Its menuMode chooses each branch, and its selectItem result is mostly what accepts returns.
     */
    public PoiPlacementController placementController;

    /**
     * Gets info points with their screen position, whatever the menu mode.
     */
    public final Publisher<ProjectedItem> projectedItems = new Publisher<>();
    /**
     * Gets POIs tagged with a render mode chosen from menuMode.
     */
    public final Publisher<PoiInfo> pois = new Publisher<>();

    /*
     * Publishes the screen projection of a point representation.
     */
    private void queueProjectedItem(BasePointRepresentation representation) {
        // -1 marks an id that could not be found: it stays when there is no owner, no grandparent,
        // or a root that is not a Furniture2.
        long parentId = -1;
        long itemId = -1;

        final Furniture2 parent = representation.owner;
        if (parent != null) {
            if (parent.getParent() != null) {
                // parentId comes from the owner's parent, not from the owner itself.
                parentId = parent.getParent().getSerialId();
            }

            // itemId names the root of the owner's scene tree, but only when that root is
            // furniture.
            final SceneNode root = SceneNode.getRoot(parent);
            if (root instanceof Furniture2) {
                itemId = ((Furniture2) root).getSerialId();
            }
        }

        // Project the position and flip Y so the origin is at the top of the screen.
        final Vector3 projected = cameraRig.perspectiveCamera
            .project(representation.getWorldPosition());
        // Example: with a window 1080 pixels high, a projected y of 1000 becomes screen y 80,
        // counted from the top edge.
        final Vector2 screenPosition = new Vector2(
            projected.x,
            Gdx.graphics.getHeight() - projected.y
        );

        // Info points come first, so a representation that is an info point never reaches the POI
        // switch below.
        final InfoPointRepresentation maybeInfo = representation.asInfoPoint();
        if (maybeInfo != null) {
            projectedItems.publish(
                new ProjectedItem(
                    maybeInfo.infoId,
                    itemId,
                    screenPosition,
                    maybeInfo.position,
                    maybeInfo.rotation
                )
            );
        } else {
            final PoiRepresentation maybePoi = representation.asPoi();
            // In any other mode nothing is published for a POI.
            switch (placementController.menuMode) {
                case FULL_POI:
                    if (maybePoi != null) {
                        // The POI's exclusive flag is passed in as highlighted.
                        pois.publish(
                            new PoiInfo(
                                maybePoi.keywords,
                                maybePoi.selectedKeywords,
                                maybePoi.name,
                                parentId,
                                itemId,
                                screenPosition,
                                maybePoi.exclusive,
                                maybePoi.position,
                                maybePoi.rotation,
                                PoiRenderMode.POI_CLASSIC
                            )
                        );
                    }
                    break;

                case ADD_POI_AND_ACCESSORY_MENU:
                    if (maybePoi != null) {
                        // Show the anchor of an anchored POI.
                        if (maybePoi.isAnchored()) {
                            // This changes the scene as a side effect of publishing, before
                            // subscribers see the POI.
                            maybePoi.anchorItem.setMode(SceneNode.Mode.SHOWN);
                        }

                        pois.publish(
                            new PoiInfo(
                                maybePoi.keywords,
                                maybePoi.selectedKeywords,
                                maybePoi.name,
                                parentId,
                                itemId,
                                screenPosition,
                                maybePoi.exclusive,
                                maybePoi.position,
                                maybePoi.rotation,
                                PoiRenderMode.ADD
                            )
                        );
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Returns the result of selectItem. The exception is an add-mode label match, which always
     * returns false.
     */
    @Override
    public final boolean accepts(final SceneNodeRegistry.SortedNodes sortedNodes) {
        // The first point representation among the picked nodes is handled directly.
        for (final AbstractNode containedNode : sortedNodes.groupByDepth.values()) {
            if (containedNode instanceof BasePointRepresentation) {
                // Publish the point unless it is already selected.
                if ((((BasePointRepresentation) containedNode).state != PoiPlacementController.ItemState.SELECTED)) {
                    queueProjectedItem((BasePointRepresentation) containedNode);
                }

                // Clear the dragged POI in add mode.
                if (placementController.menuMode == PoiPlacementController.PoiMenuMode.ADD_POI_AND_ACCESSORY_MENU) {
                    // Any drag in progress is cleared before the point is selected.
                    placementController.startDragging(null, null, SelectionToolbar.Mode.FREE);
                }

                return placementController.selectItem(
                    (BasePointRepresentation) containedNode
                );
            }
        }

        // Unless option flag 0x40 is set, look for a matching POI on the picked item's furniture.
        if ((VisualizationListener.optionFlags & 0x40) == 0) {
            final Item item;
            final Furniture2 furniture;

            // Only a pickable first leaf is used, and the casts below expect it to be an Item
            // whose root is a Furniture2.
            final AbstractNode node = sortedNodes.getFirstLeaf();
            if (node != null && node.isPickable()) {
                item = (Item) node;
                furniture = (Furniture2) SceneNode.getRoot(item);
            } else {
                item = null;
                furniture = null;
            }

            // Labels are searched only while the furniture shows them.
            if (furniture != null && item != null && furniture.labelsVisible) {
                for (final BasePointRepresentation candidate : furniture.getLabels()) {
                    // A non-hidden POI whose keywords contain the item's name, on the same parent.
                    if (candidate.asPoi().poiState != PoiRepresentation.PoiState.HIDDEN
                        && candidate.asPoi().keywords.contains(item.itemName)
                        && candidate.parent == item.parent) {
                        switch (placementController.menuMode) {
                            case FULL_POI:
                                // An already selected candidate is not published again, but it
                                // still goes through selectItem.
                                if (candidate.state != PoiPlacementController.ItemState.SELECTED) {
                                    queueProjectedItem(candidate);
                                }
                                return placementController.selectItem(candidate);

                            case ADD_POI_AND_ACCESSORY_MENU:
                                // The matching POI becomes the dragged one, tied to the picked
                                // item, and selectItem's result is dropped.
                                placementController.startDragging(
                                    candidate.asPoi(),
                                    item,
                                    SelectionToolbar.Mode.FREE
                                );
                                placementController.selectItem(candidate);
                                return false;

                            default:
                                // In other modes the loop goes on to the remaining labels.
                                break;
                        }
                    }
                }
            }
        }

        // Nothing matched: clear the dragged POI in add mode and deselect.
        if (placementController.menuMode == PoiPlacementController.PoiMenuMode.ADD_POI_AND_ACCESSORY_MENU) {
            // Clearing the drag here keeps a stale POI from following later input in add mode.
            placementController.startDragging(null, null, SelectionToolbar.Mode.FREE);
        }

        // Reached when no point was picked, the flag skips the label search, or no label case
        // returned.
        return placementController.selectItem(null);
    }

    /**
     * Closes the POI publisher first, then the projection publisher.
     */
    @Override
    public final void dispose() {
        if (pois != null) {
            pois.close();
        }

        if (projectedItems != null) {
            projectedItems.close();
        }
    }

    /**
     * Holds one POI as published on pois. tags holds the POI's keywords, categories its
     * selectedKeywords and highlighted its exclusive flag.
     */
    public static final class PoiInfo {
        public java.util.List<String> tags = null, categories = null;
        public String title;
        public long parentId, itemId;
        /**
         * Pixels with the origin at the top of the screen, as computed in queueProjectedItem.
         */
        public Vector2 screenPosition;
        public boolean highlighted;
        public Vector3 worldPosition;
        public Quaternion rotation;
        /**
         * Only POI_CLASSIC and ADD are ever set by this class.
         */
        public PoiRenderMode renderMode;

        public PoiInfo(
            java.util.List<String> tags,
            java.util.List<String> categories,
            String title,
            long parentId,
            long itemId,
            Vector2 screenPosition,
            boolean highlighted,
            Vector3 worldPosition,
            Quaternion rotation,
            PoiRenderMode renderMode
        ) {
            this.tags = tags;
            this.categories = categories;
            this.title = title;
            this.parentId = parentId;
            this.itemId = itemId;
            this.screenPosition = screenPosition;
            this.highlighted = highlighted;
            this.worldPosition = worldPosition;
            this.rotation = rotation;
            this.renderMode = renderMode;
        }
    }

    /**
     * Holds one info point as published on projectedItems, with the info point's infoId in label.
     */
    public static final class ProjectedItem {
        public String label;
        public long itemId;
        /**
         * Same top-left screen coordinates as PoiInfo.screenPosition.
         */
        public Vector2 screenPosition;
        public Vector3 worldPosition;
        public Quaternion rotation;

        public ProjectedItem(
            String label,
            long itemId,
            Vector2 screenPosition,
            Vector3 worldPosition,
            Quaternion rotation
        ) {
            this.label = label;
            this.itemId = itemId;
            this.screenPosition = screenPosition;
            this.worldPosition = worldPosition;
            this.rotation = rotation;
        }
    }

    /**
     * SHADE, REPLACE and DELETE are never chosen in this class.
     */
    public enum PoiRenderMode {
        SHADE,
        REPLACE,
        ADD,
        DELETE,
        POI_CLASSIC,
    }
}
