package com.talrerel.osmose.visualization.gdxengine.collision;

import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.collision2.OrientedBoundingBox;
import com.talrerel.model.material.MaterialSet;
import com.talrerel.osmose.visualization.gdxengine.furniture.BasePointRepresentation;
import com.talrerel.osmose.visualization.gdxengine.geometry.ElementVisitor;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;

/** Base of the node hierarchy.<br>
 * {@link CompositeNode} : a Node containing many children */
public abstract class AbstractNode extends SolidBody
{
    /** Node visibility flag. */
    public          boolean    shown     = true;
    /** Origin position. */
    public          Vector3    origin       = new Vector3(0f, 0f, 0f);

    /** Set this specific node invisible and unregister it. */
    public void hide()
    {
	// Clears the flag before removing the node from the registry.
	this.shown = false;
	this.unregister();
    }

    /** Set this node visible and register it in the
     * {@link SceneNodeRegistry}. */
    public void show()
    {
	// Registers on every call, including when the node is already visible.
	this.shown = true;
	SceneNodeRegistry.register(this);
    }

    /**
     * Orientation changes are ignored at this level.
     */
    @Override
    public void setOrientation(final Model3D.Orientation value) { return; }

    /** @return the node visibility flag. */
    public boolean isVisible() { return shown; }

    /** Refresh node and children. For non composite element, no children. */
    public abstract void refresh();
    
    /** Default is {@code false}. */
    @Override
    public boolean isDisplayed() { return false; }

    /** Apply a set of materials to the node
     *
     * @param materials
     *            Wanted materials
     * @return if operation was successful */
    public abstract boolean applyMaterials(MaterialSet materials);

    /**
     * Leaf nodes are not visited unless a subclass overrides this.
     */
    public void accept(ElementVisitor visitor) {}

    /**
     * Composite nodes treat Mode.SHOWN as active.
     */
    public abstract boolean isModeActive();

    /** Set active mode. */
    public abstract void setMode(int newMode);

    /** @return {@code null} by default. */
    public BasePointRepresentation self() { return null; }

    /** @return a zero vector by default. */
    public Vector3 getAnchor(Model3D.Orientation orientation) { return new Vector3(); }

    /** Set the layout level of this node, which is its mode unless a subclass says otherwise. */
    public void applyLevel(final int level) { setMode(level); }

    /** @return a copy of the node bounds, turned by rotation and moved to position. */
    public OrientedBoundingBox getBoundsOf(final Vector3 position, final Quaternion rotation)
    {
	return new OrientedBoundingBox(getBounds()).rotateAroundPoint(new Vector3(), rotation).moveBy(position);
    }

    /**
     * Shifts the node's models so that their anchor for the orientation comes to the origin, as
     * getAnchor does.
     *
     * @return the shift applied
     */
    public Vector3 addOffset(final Model3D.Orientation orientation)
    {
	return getAnchor(orientation);
    }

    /** @return if node is ready to be processed. */
    public abstract boolean isReady();

    /** Frees up resources. */
    @Override
    public abstract void disposeNode();
}
