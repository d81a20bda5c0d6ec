/*
 * Pickable scene furniture that carries a name, an id, toolbar visibility flags, an optional model
 * box and its depth in the pickable hierarchy. The public constructors pass either a model or a
 * group plus an instance id to Furniture2, or go through the private string constructors. Every
 * constructor creates a fresh Visibility object. updateDepth reads the parent's depth, so it must
 * be run on parents before their children. lock and freeze only ever switch toolbar flags on.
 */
package com.talrerel.osmose.visualization.gdxengine.furniture;

import com.badlogic.gdx.math.Vector3;
import com.talrerel.model.loader.BoundedModel;
import com.talrerel.osmose.visualization.gdxengine.collision2.OrientedBoundingBox;
import com.talrerel.osmose.visualization.gdxengine.collision.AbstractNode;
import com.talrerel.osmose.visualization.gdxengine.collision.Group;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.toolbar.SelectionToolbar;

/** Something present in the 3D scene that can be interacted with. */
public class Item extends Furniture2 {

    public boolean highlighted;
    /** A hidden item is left out of picking and of the accessory menu. */
    public boolean hidden;

    /** 0 without a parent, 1 under a non-pickable parent, otherwise the parent's depth plus one. */
    public int depth;

    public boolean expanded;

    public String itemName;

    /**
     * Toolbar flags for this item, set to true by lock and freeze and never reset here.
     */
    public final SelectionToolbar.Visibility state;

    /**
     * Filled only by setModelBounds.
     */
    public OrientedBoundingBox modelBounds;

    public long id;

    /**
     * The name is kept in itemName; the superclass gets only the model and the instance id.
     */
    public Item(final BoundedModel model, final long instanceId, final String name, final long id) {
        super(model, instanceId);
        this.state = new SelectionToolbar.Visibility();
        this.id = id;
        itemName = name;
    }

    public Item(final Group group, final long instanceId, final String name, final long id) {
        super(group, instanceId);
        state = new SelectionToolbar.Visibility();
        this.id = id;
        itemName = name;
    }

    private Item(final String name, final long id) {
        super(name, id);
        state = new SelectionToolbar.Visibility();
    }

    /**
     * The first argument goes to the superclass as a name, and name goes into itemName.
     */
    private Item(final String s, final String name, final long id) {
        this(s, id);
        itemName = name;
    }

    /**
     * The private chain hands instanceId to Furniture2 as its id, and the id argument is then
     * stored in this.id.
     */
    public Item(final String s, final String name, final long instanceId, final long id) {
        this(s, name, instanceId);
        this.id = id;
    }

    @Override
    public final boolean isPickable() {
        return true;
    }

    @Override
    public final Vector3 getRestingFace() {
        return offset;
    }

    @Override
    public final Item getParent() {
        return this;
    }

    @Override
    public final void disposeNode() {
        super.disposeNode();
    }

    /**
     * The box centre is the item position plus the given offset, and the box spans centre ∓
     * size/2. For example, position (100,0,0), offset (0,20,0) and size (40,40,40) give corners
     * (80,0,-20) and (120,40,20).
     */
    public final void setModelBounds(final Vector3 position, final Vector3 size) {
        final Vector3 center = this.position.cpy().add(position);
        this.modelBounds =
                new OrientedBoundingBox(center.cpy().sub(size.cpy().scl(0.5f)), center.cpy().add(size.cpy().scl(0.5f)));
    }

    @Override
    public final Vector3 addOffset(final Model3D.Orientation orientation) {
        // Returns the vector computed by the superclass unchanged, after translating this item by
        // its negation with the flag set to true.
        final Vector3 v = super.addOffset(orientation);
        translate(v.cpy().scl(-1.0f), true);
        return v;
    }

    public final void updateDepth() {
        if (parent != null) {
            if (parent.isPickable()) {
                // A pickable parent is cast to Item, so its depth must already be current. A
                // parent at depth 2 gives 3 here.
                depth = ((Item) parent).depth + 1;
            } else {
                depth = 1;
            }
        } else {
            depth = 0;
        }
    }

    @Override
    public final void applyLevel(final int level) {
        // Stores the level and then pushes it down to every child, which apply it in turn.
        mode = level;
        for (final AbstractNode child : children) {
            child.applyLevel(level);
        }
    }

    public final void lock() {
        state.showDelete = true;
    }

    public final void freeze() {
        state.showRotate = true;
        state.showFree = true;
    }
}
