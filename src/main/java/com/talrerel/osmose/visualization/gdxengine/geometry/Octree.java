/*
 * Spatial index that splits an axis-aligned box into eight octants and files scene nodes, each
 * paired with a 6-float min/max volume, under the octants that volume overlaps. Elements enter a
 * node through add, which also lists them in every ancestor's allElements and widens ancestor
 * bounds. distribute then classifies the node's own elements against three axis planes through its
 * split point, creates children, hands each child the clipped volume and recurses. remove, prune
 * and reset follow the same parent and child links to drop elements and empty subtrees, and
 * updateHeight keeps subtree heights current up to the root.
 */
package com.talrerel.osmose.visualization.gdxengine.geometry;

import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.collision.SceneNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*
 * Octree partitioning scene nodes by their bounds.
 */

public final class Octree {
    /**
     * Shared by every Octree: an element crossing all three split planes goes to all eight octants
     * only when the node volume minus its overlap exceeds sizeLimit cubed; with the default of
     * positive infinity the cube is infinite, so finite volumes never pass and such elements stay
     * in their node.
     */
    private static float sizeLimit = Float.POSITIVE_INFINITY;
    public boolean enabled;
    public OctreeNode root;

    public static float getSizeLimit() {
        return sizeLimit;
    }

    /**
     * Returns the value just stored, so the call can be used inside an expression.
     */
    public static float setSizeLimit(float value) {
        return sizeLimit = value;
    }

    /**
     * Rejects a null box; the root copies the box's corner coordinates into its own array, so
     * later changes to the box do not move the tree.
     */
    public Octree(BoundingBox box){
        if (box == null) {
            throw new IllegalArgumentException("box cannot be NULL");
        }
        enabled = true;
        root = new OctreeNode(box);
    }
    
    /**
     * Bounds are kept as {minX, minY, minZ, maxX, maxY, maxZ}; an octant index adds 1 for the
     * front (greater) side of planeZ, 2 for planeY and 4 for planeX, matching the corner order of
     * getCorner.
     */
    public static final class OctreeNode {

        private Plane planeZ;
        private Plane planeY;
        private Plane planeX;
        public float[] bounds;

        /**
         * Distance from the root, set by distribute right after creating the child, since
         * updateBounds resets it to 0.
         */
        private int depth;
        /**
         * Height of the subtree below this node: 0 for a leaf, otherwise one more than the tallest
         * child, kept by updateHeight.
         */
        private int height;
        /**
         * Eight slots indexed by octant, with null where no child exists yet.
         */
        private ArrayList<OctreeNode> children = new ArrayList<>(8);
        /**
         * Scratch buckets 0 to 7, refilled by each distribute call with the elements bound for
         * each octant; one element can sit in one, two, four or eight buckets.
         */
        private Map<Integer, ArrayList<SceneNode>> octantItems;
        /**
         * Elements held directly by this node, each mapped to its volume; classified elements
         * leave this map during distribute.
         */
        public Map<SceneNode, float[]> ownElements = new HashMap<>();
        /**
         * Elements held by this node or any descendant; add copies each entry into every ancestor,
         * and remove uses it to find the path down.
         */
        public Map<SceneNode, float[]> allElements = new HashMap<>();
        private int childCount;
        /**
         * Follows ownElements.size() and is shown by toString.
         */
        private int itemCount;
        public OctreeNode parent;

        public OctreeNode(BoundingBox box) {
            updateBounds(new float[]{
                    box.min.x, box.min.y, box.min.z,
                    box.max.x, box.max.y, box.max.z
            });
        }

        /**
         * @param bounds min and max bounds 6-float (X-Y-Z) array, as interleaved values
         */
        private OctreeNode(float[] bounds) {
            updateBounds(bounds);
        }

        /**
         * @param bounds interleaved, X-Y-Z ordered 6-float array in which the 2 3-float vectors are opposite corners
         *               of this {@link OctreeNode} bounding box; they are sorted into min and max.
         */
        private void updateBounds(float[] bounds) {
            // Allocated only on the first call; the incoming array is copied value by value and
            // never kept.
            if(this.bounds == null){this.bounds = new float[6];}
            // Each axis pair is swapped if needed so index k holds the minimum and k+3 the
            // maximum; distribute passes center and corner in either order, e.g. x values 4 and 0
            // become min 0, max 4.
            if (bounds[0] > bounds[3]) {
                this.bounds[0] = bounds[3];
                this.bounds[3] = bounds[0];
            } else {
                this.bounds[0] = bounds[0];
                this.bounds[3] = bounds[3];
            }
            if (bounds[1] > bounds[4]) {
                this.bounds[1] = bounds[4];
                this.bounds[4] = bounds[1];
            } else {
                this.bounds[1] = bounds[1];
                this.bounds[4] = bounds[4];
            }
            if (bounds[2] > bounds[5]) {
                this.bounds[2] = bounds[5];
                this.bounds[5] = bounds[2];
            } else {
                this.bounds[2] = bounds[2];
                this.bounds[5] = bounds[5];
            }
            // children already exists from its field initializer, which runs before the
            // constructor body; the first call fills it with eight nulls so set and get work for
            // octants 0 to 7.
            if (children.isEmpty()) {
                for (int i = 0; i < 8; ++i) {
                    children.add(null);
                }
                childCount = 0;
            }
            // The split planes start through the box center with normals +Z, +Y and +X;
            // Plane.testPoint calls a point Front only when its coordinate is greater than the
            // center, and a point exactly on the plane counts as the back side.
            Vector3 center = GeometryUtils.centerOf(this.bounds);
            planeZ = new Plane(Vector3.Z, center);
            planeY = new Plane(Vector3.Y, center);
            planeX = new Plane(Vector3.X, center);
            depth = 0;
            // One bucket per octant, created once and cleared at the start of each distribute.
            if (octantItems == null) {
                octantItems = new HashMap<>();
                for (int i = 0; i < 8; ++i) {
                    octantItems.put(i, new ArrayList<SceneNode>());
                }
            }
        }

        /**
         * Moves this node's own elements into child octants and recurses; it does nothing when
         * ownElements is empty, and with one element and no children it may stop early.
         */
        public final void distribute() {
            // No data in tree, exiting
            if (ownElements.isEmpty()) {
                return;
            } else {
                // Buckets from a previous call are cleared so an element is not handed to a child
                // twice.
                for (int i = 0; i < octantItems.size(); ++i) {
                    octantItems.get(i).clear();
                }
                // Key iterator advanced in step with the values loop below to pair each volume
                // with its node.
                Iterator<SceneNode> it = ownElements.keySet().iterator();
                boolean foundSplitAxis = false;
                Vector3 splitAxis = new Vector3();
                Array<SceneNode> ref = new Array<>();

                // Optimisation
                // Do not evaluate if only one data
                if (childCount == 0 && ownElements.size() == 1) {
                    float[] subVol = ownElements.values().iterator().next();
                    float[] inter = GeometryUtils.intersection(bounds, subVol);
                    if (GeometryUtils.isValid(inter)
                            && !GeometryUtils.isWithin(GeometryUtils.volumeOf(inter), GeometryUtils.volumeOf(bounds), 10)) {
                        if (Vector3.dst(bounds[0], bounds[1], bounds[2], inter[0], inter[1], inter[2])
                                > Vector3.dst(bounds[3], bounds[4], bounds[5], inter[3], inter[4], inter[5])) {
                            splitAxis.set(inter[0], inter[1], inter[2]);
                            setPlanes(splitAxis);
                        } else {
                            splitAxis.set(inter[3], inter[4], inter[5]);
                            setPlanes(splitAxis);
                        }
                    } else {
                        return;
                    }
                }
                // Clipped volume of each classified element, handed to the children below instead
                // of the original volume.
                Map<SceneNode, float[]> m = new HashMap<>();
                for (float[] subVol : ownElements.values()) {
                    SceneNode e = it.next();
                    // Elements that miss the bounds stay in ownElements; the rest are clipped to
                    // the node before the plane tests.
                    if (GeometryUtils.intersects(subVol, bounds, false)) {
                        float[] inter = GeometryUtils.intersection(bounds, subVol);
                        m.put(e, inter);
                        boolean intersectsPlaneY = GeometryUtils.intersectsPlane(inter, planeY);
                        boolean intersectsPlaneZ = GeometryUtils.intersectsPlane(inter, planeZ);
                        boolean intersectsPlaneX = GeometryUtils.intersectsPlane(inter, planeX);
                        Vector3 cen = GeometryUtils.centerOf(inter);
                        //Classify & test
                        if (classify(octantItems, e, intersectsPlaneZ, intersectsPlaneY, intersectsPlaneX, cen, inter, ref)) {
                            if (!foundSplitAxis) {
                                foundSplitAxis = true;
                            }
                        }
                    }
                }
                // Children are created only when at least one element was classified; elements
                // classify refused stay in ownElements.
                if (foundSplitAxis) {
                    // Remove items
                    for (SceneNode r : ref) {
                        ownElements.remove(r);
                        --itemCount;
                    }

                    // The point shared by the three planes, the box center or the corner chosen by
                    // the single-element branch, becomes one corner of every child box.
                    Vector3 center = GeometryUtils.intersectPlanes(planeZ, planeY, planeX);
                    // Update node
                    for (int i = 0; i < octantItems.size(); ++i) {
                        // On the first split all eight children are created, even for empty
                        // buckets; later calls only add to existing children.
                        if (children.get(i) == null) {
                            // create child node and assign items
                            Vector3 corner = getCorner(i);
                            children.set(i, new OctreeNode(new float[]{
                                    center.x, center.y, center.z,
                                    corner.x, corner.y, corner.z}
                            ));
                            OctreeNode child = children.get(i);
                            // parent is set before add so the child's add registers each item in
                            // this node and its ancestors and widens their bounds.
                            child.parent = this;
                            child.depth = depth + 1;
                            for (int j = 0; j < octantItems.get(i).size(); j++) {
                                children.get(i).add(octantItems.get(i).get(j), m.get(octantItems.get(i).get(j)));
                            }
                            ++childCount;
                        } else {
                            for (int j = 0; j < octantItems.get(i).size(); j++) {
                                children.get(i).add(octantItems.get(i).get(j), m.get(octantItems.get(i).get(j)));
                            }
                        }
                    }

                    // Heights are refreshed from this node up to the root before each child
                    // distributes its new elements.
                    if (childCount > 0) {
                        updateHeight();
                        // Call sub-test
                        for (OctreeNode aChildren : children) {
                            if (aChildren != null) {
                                aChildren.distribute();
                            }
                        }
                    }
                }
            }
        }

        /**
         * Puts item into the bucket of every octant its clipped volume touches and returns true,
         * or returns false when it crosses all three planes and the sizeLimit test fails. The base
         * index comes from the sides of the volume's center cen for the planes not crossed; each
         * crossed plane doubles the number of buckets filled.
         */
        private boolean classify(Map<Integer, ArrayList<SceneNode>> refIarray, SceneNode item, boolean intersectPlaneZ, boolean intersectPlaneY, boolean intersectPlaneX, Vector3 cen, float[] volume, Array<SceneNode> ref) {
            if (!intersectPlaneY && !intersectPlaneZ && !intersectPlaneX) {
                // No plane crossed: one bucket, e.g. a center in front of planeZ and planeX only
                // gives 1 + 4 = 5.
                int octant = 0;
                if (planeZ.testPoint(cen) == Plane.PlaneSide.Front) {
                    ++octant;
                }
                if (planeY.testPoint(cen) == Plane.PlaneSide.Front) {
                    octant += 2;
                }
                if (planeX.testPoint(cen) == Plane.PlaneSide.Front) {
                    octant += 4;
                }
                //add item to 1 octant
                refIarray.get(octant).add(item);
            } else if (intersectPlaneY && !intersectPlaneZ && !intersectPlaneX) {
                // Crossing planeY only: the Y value is left out of the base, and both octant and
                // octant + 2 receive the item.
                int octant = 0;
                //add item to n octants
                if (planeZ.testPoint(cen) == Plane.PlaneSide.Front) {
                    ++octant;
                }
                if (planeX.testPoint(cen) == Plane.PlaneSide.Front) {
                    octant += 4;
                }
                refIarray.get(octant).add(item);
                refIarray.get(octant + 2).add(item);
            } else if (!intersectPlaneY && intersectPlaneZ && !intersectPlaneX) {
                int octant = 0;
                //add item to n octants
                if (planeY.testPoint(cen) == Plane.PlaneSide.Front) {
                    octant += 2;
                }
                if (planeX.testPoint(cen) == Plane.PlaneSide.Front) {
                    octant += 4;
                }
                refIarray.get(octant).add(item);
                refIarray.get(octant + 1).add(item);
            } else if (!intersectPlaneY && !intersectPlaneZ && intersectPlaneX) {
                int octant = 0;
                //add item to n octants
                if (planeY.testPoint(cen) == Plane.PlaneSide.Front) {
                    octant += 2;
                }
                if (planeZ.testPoint(cen) == Plane.PlaneSide.Front) {
                    ++octant;
                }
                refIarray.get(octant).add(item);
                refIarray.get(octant + 4).add(item);
            } else if (!intersectPlaneY && intersectPlaneZ && intersectPlaneX) {
                // Crossing planeZ and planeX: base 0 or 2 from planeY, then octant, +4, +5 and
                // (octant + 5) & 3, e.g. base 2 gives 2, 6, 7 and 3, the four octants on that side
                // of planeY.
                int octant = 0;
                //add to 4 octants
                if (planeY.testPoint(cen) == Plane.PlaneSide.Front) {
                    octant += 2;
                }
                refIarray.get(octant).add(item);
                refIarray.get(octant + 4).add(item);
                refIarray.get(octant + 4 + 1).add(item);
                refIarray.get((octant + 4 + 1) & 3).add(item);
            } else if (intersectPlaneY && intersectPlaneZ && !intersectPlaneX) {
                // Crossing planeY and planeZ: base 0 or 4 from planeX, e.g. base 4 gives 4, 6, 7
                // and 7 & 5 = 5.
                int octant = 0;
                //add to 4 octant
                if (planeX.testPoint(cen) == Plane.PlaneSide.Front) {
                    octant += 4;
                }
                refIarray.get(octant).add(item);
                refIarray.get(octant + 2).add(item);
                refIarray.get(octant + 2 + 1).add(item);
                refIarray.get((octant + 2 + 1) & 5).add(item);
            } else if (intersectPlaneY && !intersectPlaneZ && intersectPlaneX) {
                // Crossing planeY and planeX: base 0 or 1 from planeZ, e.g. base 1 gives 1, 3, 7
                // and 7 & 5 = 5.
                int octant = 0;
                //add to 4 octants
                if (planeZ.testPoint(cen) == Plane.PlaneSide.Front) {
                    ++octant;
                }
                refIarray.get(octant).add(item);
                refIarray.get(octant + 2).add(item);
                refIarray.get(octant + 2 + 4).add(item);
                refIarray.get((octant + 2 + 4) & 5).add(item);
            } else {
                // All three planes crossed: e.g. with sizeLimit 2 the node volume not covered by
                // the item must exceed 8 before the item is copied into all eight buckets.
                if (GeometryUtils.volumeOf(bounds) - GeometryUtils.intersectionVolume(bounds, volume) > sizeLimit * sizeLimit * sizeLimit) {
                    // Crosses all three planes: add to every octant
                    for (int i = 0; i < refIarray.size(); ++i) {
                        refIarray.get(i).add(item);
                    }
                } else {
                    return false;
                }
            }
            // Only items placed in buckets reach ref, which distribute uses to drop them from
            // ownElements.
            ref.add(item);
            return true;
        }

        /**
         * Returns the node corner for an octant: adding 4 picks max X, 2 max Y and 1 max Z, e.g. 6
         * gives (maxX, maxY, minZ); an index outside 0 to 7 gives null.
         */
        private Vector3 getCorner(int i) {
            Vector3 result = null;
            switch(i){
                case 0:
                    result = new Vector3(bounds[0], bounds[1], bounds[2]);
                    break;
                case 1:
                    result = new Vector3(bounds[0], bounds[1], bounds[5]);
                    break;
                case 2:
                    result = new Vector3(bounds[0], bounds[4], bounds[2]);
                    break;
                case 3:
                    result = new Vector3(bounds[0], bounds[4], bounds[5]);
                    break;
                case 4:
                    result = new Vector3(bounds[3], bounds[1], bounds[2]);
                    break;
                case 5:
                    result = new Vector3(bounds[3], bounds[1], bounds[5]);
                    break;
                case 6:
                    result = new Vector3(bounds[3], bounds[4], bounds[2]);
                    break;
                case 7:
                    result = new Vector3(bounds[3], bounds[4], bounds[5]);
                    break;
            }
            return result;
        }

        /**
         * Pre-order walk: the visitor sees a node before its children, which follow in octant
         * order, skipping empty slots.
         */
        public final void accept(ElementVisitor visitor) {
            visitor.visit(this);
            for (OctreeNode node : children) {
                if (node != null) {
                    node.accept(visitor);
                }
            }
        }

        /**
         * Removes data from this node upward while each node still lists it in allElements,
         * descending into children on the way. Each node drops the element from allElements before
         * recursing, so a child's own upward walk stops when it reaches that node again.
         */
        public final void remove(SceneNode data) {
            OctreeNode currentNode = this;
            while (true) {
                if (currentNode.allElements.containsKey(data)) {
                    currentNode.allElements.remove(data);
                    if (currentNode.ownElements.containsKey(data)) {
                        currentNode.ownElements.remove(data);
                        --currentNode.itemCount;
                    }
                    if (currentNode.childCount > 0) {
                        for (OctreeNode child : currentNode.children) {
                            child.remove(data);
                        }
                    }
                    // A node with no elements left anywhere below it discards its children.
                    if (currentNode.allElements.isEmpty()) {
                        currentNode.reset();
                    }
                    if (currentNode.parent != null) {
                        currentNode = currentNode.parent;
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
        }

        /**
         * Clears the fields of the children in slots 0 to childCount - 1 and empties those slots,
         * then recomputes heights up the tree.
         */
        private void reset() {
            for (int i = 0; i < childCount; i++) {
                OctreeNode node = children.get(i);
                node.bounds = null;
                node.children = null;
                node.octantItems = null;
                node.ownElements = null;
                node.allElements = null;
                children.set(i, null);
            }
            childCount = 0;
            // updateHeight then sets this height to 0, since childCount is now 0, and refreshes
            // every ancestor.
            if (height > 0) {
                --height;
            }
            updateHeight();
        }

        /**
         * Stores obj with its volume in this node and in allElements of every ancestor, widening
         * each ancestor's bounds to contain the volume; adding the same obj again replaces its
         * volume. The widening leaves the split planes where they were.
         */
        public final void add(SceneNode obj, float[] ref) {
            // Add to this node's own elements
            ownElements.put(obj, ref);
            // Add to the overall element list
            allElements.put(obj, ref);
            // Counts distinct own elements, so re-adding the same obj leaves the count unchanged.
            itemCount = ownElements.size();
            // Register in parents and expand their bounds
            if (parent != null) {
                OctreeNode p = parent;
                while (true) {
                    p.allElements.put(obj, ref);
                    GeometryUtils.expandBounds(p.bounds, ref);
                    if (p.parent != null) {
                        p = p.parent;
                    } else {
                        break;
                    }
                }
            }
        }

        @Override
        public final String toString() {
            // Prints the center, the extent along each axis, the own-element count and the subtree
            // height.
            Vector3 size = GeometryUtils.sizeOf(bounds);
            return GeometryUtils.centerOf(bounds) + " [size: " + size.x + " / " + size.y + " / " + size.z + "], " + "\n datas : " + itemCount + ", depth : " + height;
        }

        /**
         * Returns the deepest node whose valid bounds hold pos with zero tolerance per
         * boundsNearPoint, trying children in octant order and taking the first hit; null when pos
         * lies outside this node.
         */
        public final OctreeNode findNodeAt(Vector3 pos) {
            if (GeometryUtils.isValid(bounds) && GeometryUtils.boundsNearPoint(bounds, pos, 0)) {
                if (childCount > 0) {
                    for (OctreeNode c : children) {
                        OctreeNode n = c.findNodeAt(pos);
                        if (n != null) {
                            return n;
                        }
                    }
                }
                return this;
            } else {
                return null;
            }
        }

        /**
         * Descends while node bounds approximately equal b and returns the deepest such node, or
         * null when this node does not match.
         */
        public final OctreeNode findNodeContaining(float[] b) {
            if (GeometryUtils.isApproximatelyEqual(bounds, b)) {
                if (childCount > 0) {
                    for (OctreeNode c : children) {
                        if (c != null) {
                            OctreeNode n = c.findNodeContaining(b);
                            if (n != null) {
                                return n;
                            }
                        }
                    }
                }
                return this;
            } else {
                return null;
            }
        }

        /**
         * Widens this node to include b, then for each of the first childCount children whose
         * corner of the same index differs from this node's by more than 0.1 on any axis, pulls
         * that child out to the new corner.
         */
        public final void refreshBounds(float[] b) {
            GeometryUtils.expandBounds(bounds, b);
            if (childCount > 0) {
                for (int i = 0; i < childCount; i++) {
                    Vector3 uRCorner = getCorner(i);
                    if (!children.get(i).getCorner(i).epsilonEquals(uRCorner, .1f)) {
                        children.get(i).setCenter(uRCorner);
                    }
                }
            }
        }

        /**
         * Moves all three split planes to pass through central, keeping their axis normals.
         */
        private void setPlanes(Vector3 central) {
            planeZ.set(central, Vector3.Z);
            planeY.set(central, Vector3.Y);
            planeX.set(central, Vector3.X);
        }

        /**
         * Widens the bounds to include the given point, repeats the corner check for children, and
         * recenters the split planes on the new box center.
         */
        private void setCenter(Vector3 vector3) {
            GeometryUtils.expandToPoint(bounds, vector3);
            if (childCount > 0) {
                for (int i = 0; i < childCount; i++) {
                    if (!children.get(i).getCorner(i).epsilonEquals(getCorner(i), .1f)) {
                        children.get(i).setCenter(getCorner(i));
                    }
                }
            }
            setPlanes(GeometryUtils.centerOf(bounds));
        }

        /**
         * Follows parent links to the node that has none.
         */
        public final OctreeNode getRoot() {
            OctreeNode top = this;
            while (top.parent != null) {
                top = top.parent;
            }
            return top;
        }

        /**
         * Recomputes heights from this node up to the root, e.g. a node whose children have
         * heights 0 and 2 gets 3, and its parent then gets at least 4.
         */
        private void updateHeight() {
            OctreeNode node = this;
            while (true) {
                if (node.childCount == 0) {
                    node.height = 0;
                } else {
                    int max = 0;
                    for (OctreeNode child : node.children) {
                        max = Math.max(max, child.height);
                    }
                    node.height = max + 1;
                }
                if (node.parent != null) {
                    node = node.parent;
                } else {
                    break;
                }
            }
        }

        /**
         * Discards the children of any node in this subtree whose allElements is empty, and does
         * not descend further below such nodes.
         */
        public final void prune() {
            if (allElements.isEmpty()) {
                reset();
            } else {
                for (OctreeNode child : children) {
                    if (child != null) {
                        child.prune();
                    }
                }
            }
        }
    }
}
