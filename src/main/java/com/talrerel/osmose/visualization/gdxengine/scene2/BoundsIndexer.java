/*
 * Keeps one Octree of bounding boxes per fixed Furniture2 node, fed by scene listener callbacks.
 * onNodeAdded builds the octree from the furniture's bounds and inserts the node's box, and
 * onItemChanged inserts an item into its scene root's octree. onNamedChildChanged finds an item by
 * name and id and removes it together with its pickable descendants, and onNodeRemoved drops the
 * octree. Inserts may lower the static Octree size limit, which all octrees share.
 */
package com.talrerel.osmose.visualization.gdxengine.scene2;

import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.collision.AbstractNode;
import com.talrerel.osmose.visualization.gdxengine.collision.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.Item;
import com.talrerel.osmose.visualization.gdxengine.furniture.LineBoxItem;
import com.talrerel.osmose.visualization.gdxengine.geometry.GeometryUtils;
import com.talrerel.osmose.visualization.gdxengine.geometry.Octree;
import com.talrerel.osmose.visualization.gdxengine.geometry.query.ItemFilter;

import java.util.HashMap;
import java.util.Map;

public final class BoundsIndexer implements SceneListener {

    private final Array<LineBoxItem> pending = new Array<>();
    /**
     * Keyed by the node given to onNodeAdded; later lookups find an octree only when they are
     * passed that same object.
     */
    public final Map<Furniture2, Octree> nodeStates = new HashMap<>();
    final ItemFilter tree = new ItemFilter();

    @Override
    public void onNodeAdded(final AbstractNode node) {
        // Class.cast throws for a non-null node that isn't a Furniture2, so the null check only
        // skips a null node.
        Furniture2 item = Furniture2.class.cast(node);
        if (item != null && item.fixed) {
            Octree octree = new Octree(Furniture2.class.cast(node).bounds);
            Octree.OctreeNode parent = octree.root;
            BoundingBox boundingBox;
            if (octree.enabled) {
                // selection bounds expressed in the root's local space
                boundingBox = node.getSelectionBounds().duplicate()
                    .applyTransform(SceneNode.getRoot(node).getTransform().inv())
                    .toBoundingBox();
            } else {
                boundingBox = node.getBounds().toBoundingBox();
            }

            // An invalid box skips insertion, but the octree is still stored below, so later item
            // changes can fill it.
            if (boundingBox.isValid()) {
                float[] bbox = new float[]{
                    boundingBox.min.x, boundingBox.min.y, boundingBox.min.z,
                    boundingBox.max.x, boundingBox.max.y, boundingBox.max.z
                };
                GeometryUtils.centerOf(bbox);
                // Lowers the static size limit to this box's minSize when that is smaller: a limit
                // of 0.5 and a minSize of 0.2 leave 0.2, while a larger minSize leaves the limit
                // alone.
                if (Octree.getSizeLimit() > GeometryUtils.minSize(bbox)) {
                    Octree.setSizeLimit(GeometryUtils.minSize(bbox));
                }
                // With no containing node the box goes to the root after refreshBounds; otherwise
                // it goes to the node found, and distribute then runs on the node that received
                // it.
                Octree.OctreeNode target = parent.findNodeContaining(bbox);
                if (target == null) {
                    parent.refreshBounds(bbox);
                    parent.add(node, bbox);
                    parent.distribute();
                } else {
                    target.add(node, bbox);
                    target.distribute();
                }
            }
            // Re-reads the top through getRoot() so that octree.root names the current root after
            // the insert and distribute.
            octree.root = octree.root.getRoot();
            nodeStates.put(Furniture2.class.cast(node), octree);
        }
    }

    @Override
    public void onNodeRemoved(final AbstractNode node) {
        nodeStates.remove(node);
    }

    @Override
    public void onItemChanged(final Item child) {
        final Octree octree = this.nodeStates.get(SceneNode.getRoot(child));
        if (octree != null && child.modelBounds != null) {
            Octree.OctreeNode parent = octree.root;
            BoundingBox boundingBox = child.modelBounds.toBoundingBox();
            if (boundingBox.isValid()) {
                float[] bbox = new float[]{
                    boundingBox.min.x, boundingBox.min.y, boundingBox.min.z,
                    boundingBox.max.x, boundingBox.max.y, boundingBox.max.z
                };
                GeometryUtils.centerOf(bbox);
                if (Octree.getSizeLimit() > GeometryUtils.minSize(bbox)) {
                    Octree.setSizeLimit(GeometryUtils.minSize(bbox));
                }
                Octree.OctreeNode target = parent.findNodeContaining(bbox);
                if (target == null) {
                    parent.refreshBounds(bbox);
                    parent.add(child, bbox);
                    parent.distribute();
                } else {
                    target.add(child, bbox);
                    target.distribute();
                }
            }
            octree.root = octree.root.getRoot();
        }
    }

    @Override
    public void onNamedChildChanged(final AbstractNode node, final String name, final long id) {
        Octree octree = this.nodeStates.get(node);
        Item item = null;
        if (octree != null && octree.enabled) {
            // Linear scan of every indexed element from the top root; the Item casts run only
            // after isPickable passes, and the first element matching both name and id wins.
            for (SceneNode getKey : octree.root.getRoot().allElements.keySet()) {
                if (getKey.isPickable()
                    && ((Item) getKey).name.equals(name)
                    && ((Item) getKey).id == id) {
                    item = (Item) getKey;
                    break;
                }
            }
        }

        if (item != null) {
            this.refreshChild(node, item);
        }
    }

    /**
     * Removes the item and, recursively, each pickable descendant, pruning after each removal; it
     * is only called once an octree for node is known to exist.
     */
    private void refreshChild(final AbstractNode node, final Item item) {
        Octree octree = nodeStates.get(node);
        octree.root = octree.root.getRoot();
        octree.root.remove(item);
        octree.root.prune();
        for (AbstractNode child : item.children) {
            if (child.isPickable()) {
                refreshChild(node, (Item) child);
            }
        }
    }
}
