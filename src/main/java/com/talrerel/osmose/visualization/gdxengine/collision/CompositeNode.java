package com.talrerel.osmose.visualization.gdxengine.collision;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;
import com.talrerel.model.material.MaterialSet;
import com.talrerel.osmose.visualization.gdxengine.collision2.ConvexHull;
import com.talrerel.osmose.visualization.gdxengine.collision2.OrientedBoundingBox;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.Item;
import com.talrerel.osmose.visualization.gdxengine.furniture.LineBoxItem;
import com.talrerel.osmose.visualization.gdxengine.geometry.ElementVisitor;
import com.talrerel.osmose.visualization.gdxengine.geometry.GeometryUtils;
import com.talrerel.osmose.visualization.gdxengine.scene2.CameraRig;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

import java.util.Map;

/** Helper class used as a placeholder node to create more complex three
 * dimensions structures.<br>
 * It will be used to regroup nodes together. */
public abstract class CompositeNode extends AbstractNode
{
    /** Current mode. */
    public int                mode;
    /** Reused bounds of this node. */
    public final OrientedBoundingBox   collider;
    /** This node has child nodes. */
    public final Array<AbstractNode>    children     = new Array<>();
    /** This node will act as an intermediary with its children. */
    public final ParentProxy  proxy;
    /** This node will highlight the parent's bounding box. */
    public LineBoxItem        overlay;
    /**
     * Set elsewhere. attach() refreshes once when it is true, then always resets it.
     */
    protected boolean wasActive;

    /** Child that forwards bounds queries to its parent. */
    public static final class ParentProxy extends Group
    {
	/**
	 * Queries made on the proxy go to this parent. Every parent loop skips the proxy; without
	 * that, bounds calls would recurse forever.
	 */
	private final CompositeNode parent;

	public ParentProxy(final CompositeNode parent)
	{
	    super();

	    // The proxy is never drawn itself.
	    this.visible = false;
	    this.parent = parent;
	}

	@Override
	public final OrientedBoundingBox getWorldBounds()
	{
	    return parent.getWorldBounds();
	}

	@Override
	public final ConvexHull getIntervals()
	{
	    return parent.getIntervals();
	}

	@Override
	public final OrientedBoundingBox getBounds()
	{
	    return parent.getBounds();
	}

	/** Does nothing. */
	@Override
	public final void accept(final ElementVisitor elemVisitor) { return; }
    }

    public CompositeNode()
    {
	super();

	// The proxy is added first, so it is children[0] until removed. The collider is created
	// afterwards because addChild does not need it.
	this.proxy = new ParentProxy(this);
	this.addChild(proxy);
	this.collider = new OrientedBoundingBox();
    }

    @Override
    public void attach(final CameraRig rig)
    {
	// The refresh comes after the base attach, so children are refreshed against the newly
	// attached rig.
	super.attach(rig);

	// Call refresh if valid.
	if (wasActive) this.refresh();
	wasActive = false;
    }

    /** Register provided node inside this composite children and add a parent
     * link.
     *
     * @param node
     *            Node to register */
    public final void addChild(final AbstractNode node)
    {
	// There is no duplicate check. Adding the same node twice lists it twice.
	this.children.add(node);
	node.setParent(this);
    }

    // ///////////////// NODE FUNCTIONS ///////////////
    /** Remove a child group and free up ressources.
     *
     * @param item
     *            Node to remove. */
    public final void removeChild(final AbstractNode item)
    {
	// Not needed anymore.
	item.setParent(null);
	// Removes by identity and only the first occurrence. The node is disposed even if it was not a
	// child.
	this.children.removeValue(item, true);
	item.disposeNode();
    }

    /** Removes and disposes all children, then unregisters this node. */
    @Override
    public void disposeNode()
    {
	// Remove all children.
	while (children.size > 0)
	{
	    // Children are removed from the head until the list is empty, the proxy included. A null
	    // entry stops the loop, and clear() drops whatever remains.
	    AbstractNode currentBuilder = children.get(0);
	    if (currentBuilder != null)
		removeChild(currentBuilder);
	    else
		break;
	}
	// With the children gone, the base refresh visits nothing. Only subclass overrides of refresh
	// do work here.
	this.refresh();
	this.children.clear();
	this.unregister();
	this.unregisterBody();
    }

    @Override
    public void refresh()
    {
	// The proxy is refreshed too.
	for (final AbstractNode node : children)
	    node.refresh();
    }

    /** Show this node and all children. */
    @Override
    public final void show()
    {
	// This node is shown before its children. That includes the proxy and, if present, the
	// overlay.
	super.show();
	for (final AbstractNode child : children)
	    child.show();
    }

    /** Hide this node and all children. */
    @Override
    public void hide()
    {
	super.hide();
	for (final AbstractNode child : children)
	    child.hide();
    }

    // ///////////////// NODE FEATURES ////////////
    @Override
    public OrientedBoundingBox getBounds()
    {
	// The same collider instance is returned by every bounds call, and the next call overwrites
	// it. Copy it if the result must outlive that.
	this.collider.reset();
	for (final AbstractNode child : this.children)
	{
	    if (child == this.proxy) continue;
	    // children with a base point representation are skipped.
	    if (child.self() != null) continue;

	    OrientedBoundingBox childBounds = child.getBounds();
	    // Null or volumeless child bounds are ignored, so a composite with no such children
	    // returns the reset collider.
	    if (childBounds != null && childBounds.hasVolume())
		this.collider.merge(childBounds);
	}
	// A selected composite lower than 500 is lifted and stretched to reach y = 3000.
	if (selected && collider.dimensions.y < 500f)
	    placeAboveFloor(collider);
	// Only this method sets the pivot; getBoundsExcluding and getWorldBounds do not.
	this.collider.setPivot(position);

	return this.collider;
    }

    /** @return this composite bounds excluding provided children. */
    public final OrientedBoundingBox getBoundsExcluding(final AbstractNode... except)
    {
	this.collider.reset();
	for (final AbstractNode child : this.children)
	{
	    if (child == this.proxy) continue;
	    // children with a base point representation are skipped.
	    if (child.self() != null) continue;
	    if (GeometryUtils.containsIdentical(except, child)) continue;

	    OrientedBoundingBox childBounds;
	    // Every pickable child must be an Item; otherwise this cast throws.
	    if (child.isPickable())
		childBounds = ((Item) child).getBoundsExcluding(except);
	    else
		childBounds = child.getBounds();
	    if (childBounds != null && childBounds.hasVolume())
		this.collider.merge(childBounds);
	}
	if (selected && collider.dimensions.y < 500f)
	    placeAboveFloor(collider);

	return this.collider;
    }

    /** Returns world bounding boxes for all children. */
    @Override
    public final OrientedBoundingBox getWorldBounds()
    {
	this.collider.reset();
	for (final AbstractNode child : this.children)
	{
	    if (child == this.proxy) continue;
	    // children with a base point representation are skipped.
	    if (child.self() != null) continue;

	    OrientedBoundingBox childBounds = child.getWorldBounds();
	    // Order matters: scale first so the move is not scaled, then move, then rotate around the
	    // moved centre.
	    childBounds.scale(child.scale.x, child.scale.y, child.scale.z);
	    // Replace the model into the world.
	    childBounds.moveBy(child.position.cpy());
	    childBounds.setPivot(child.position);

	    // Put the model in the good rotation.
	    if (GeometryUtils.isValidRotation(child.rotation))
		childBounds.rotateAroundCenter(child.rotation.cpy());
	    if (childBounds != null && childBounds.hasVolume())
		this.collider.merge(childBounds);
	}
	if (selected && collider.dimensions.y < 500f)
	    placeAboveFloor(collider);

	return this.collider;
    }

    /** Returns world intervals for all children. */
    @Override
    public final ConvexHull getIntervals()
    {
	// Unlike the bounds methods, this builds a new hull on each call.
	ConvexHull compositeBounds = new ConvexHull();
	for (final AbstractNode child : this.children)
	{
	    if (child == this.proxy) continue;
	    // children with a base point representation are skipped.
	    if (child.self() != null) continue;

	    ConvexHull childBounds = child.getIntervals();
	    if (child.isPickable())
	    {
		final Item furnitureChild = (Item) child;
		final Vector3 itemPosition = furnitureChild.position;
		// Item orientation axis
		Vector3 rotationAxis = new Vector3();

		// floor uses the Y axis, and wall and floor_and_wall use Z. Any other orientation keeps
		// the zero axis.
		switch (furnitureChild.orientation)
		{
		    case floor:
			rotationAxis = Vector3.Y.cpy();
			break;
		    case floor_and_wall:
			rotationAxis = Vector3.Z.cpy();
			break;
		    case wall:
			rotationAxis = Vector3.Z.cpy();
			break;
		    default:
			break;
		}
		// Current angle of the item around its orientation axis.
		final float origOrientation = child.rotation
		      .getAngleAround(rotationAxis);
		// A NaN angle skips the rotation, and only the translation is applied.
		if (!Float.isNaN(origOrientation))
		{
		    Matrix4 rotator = new Matrix4();
		    // For example, an item at 90 degrees is rotated by 90, as it is drawn.
		    rotator.setToRotation(rotationAxis, origOrientation);
		    childBounds.transform(rotator);
		}
		// Move to the item position
		childBounds.translate(itemPosition.cpy());
	    }
	    else
	    {
		// Replace the model into the world.
		childBounds.translate(child.position.cpy());
		// Non-pickable children are translated first and then rotated about their own position,
		// so the translation is not rotated.
		childBounds.rotateAround(child.position.cpy(),
		      child.rotation.cpy());
	    }
	    if (childBounds != null && childBounds.hasVolume())
		compositeBounds.merge(childBounds);
	}
	return compositeBounds;
    }

    /** intersect this nodes and its' children with the provided ray.
     *
     * @param pickRay
     *            The pick ray in the world coordinate system.
     * @return The distance from the ray origin to the first intersected
     *         child, or -1 if the ray doesn't intersect. */
    @Override
    public final float intersect(final Ray pickRay)
    {
	// Returns the first child hit in list order, not the nearest one. A distance of 0 counts as a
	// miss.
	for (final AbstractNode child : this.children)
	{
	    if (child == this.proxy) continue;
	    final float result = child.intersect(pickRay);
	    if (result > 0f) return result;
	}
	return -1f;
    }

    /** Checks whether the ray intersects with the children of this node.
     *
     * @param ray
     *            the ray, this doesn't need to be tested for intersection with
     *            this node but with all of its' children.
     * @param hitPointBuffer
     *            the closest point of intersection (If any).
     * @return the closest distance between the rays origin and any point
     *         of intersection, or -1. */
    @Override
    public final float intersect(final Ray ray, final Vector3 hitPointBuffer)
    {
	// A separate buffer, so hitPointBuffer only takes the closest hit and stays untouched when
	// nothing is hit.
	final Vector3 subHitPointBuffer = new Vector3(); // Local class buffer.
	float closestDistance = Float.POSITIVE_INFINITY;
	for (final AbstractNode child : this.children)
	{
	    if (child == this.proxy) continue;
	    float distanceToChild = child.intersect(ray, subHitPointBuffer);
	    // Zero and negative distances are treated as misses.
	    if (distanceToChild > 0f && distanceToChild < closestDistance)
	    {
		hitPointBuffer.set(subHitPointBuffer);
		closestDistance = distanceToChild;
	    }
	}
	return Float.isInfinite(closestDistance) ? -1f : closestDistance;
    }

    /** Checks whether any of this node's children contain the provided 2d
     * screen coordinate. */
    @Override
    public final boolean containsPoint(final Vector2 mousePos)
    {
	boolean result = false;
	for (final AbstractNode child : this.children)
	{
	    if (child == this.proxy) continue;
	    // Stops at the first child containing the point.
	    result = child.containsPoint(mousePos);
	    if (result) break;
	}
	return result;
    }

    // /////////// EVENTS ///////////////
    /** Store the mode; add or remove the highlight overlay, or pass the mode
     * on to the children.
     *
     * @param newMode
     *            Wanted mode */
    @Override
    public void setMode(final int newMode)
    {
	this.mode = newMode;

	// When overlays are disabled, this node keeps its own highlight box. Otherwise the mode is
	// only passed down to the children.
	if (!VisualizationScreen.isOverlayEnabled()) switch (newMode)
	{
	    case SceneNode.Mode.SHOWN:
		if (this.overlay == null)
		{
		    this.overlay = new LineBoxItem(this.getWorldBounds(),
			  VisualizationScreen.getHighlightColor());
		    // As a child, the overlay also takes part in refresh, show, hide, bounds and ray
		    // checks.
		    this.addChild(this.overlay);
		}
		break;
	    case SceneNode.Mode.HIDDEN:
	    case SceneNode.Mode.DELETED:
		if (this.overlay != null)
		{
		    this.removeChild(this.overlay);
		    this.overlay.disposeNode();
		    this.overlay = null;
		}
		break;
	    // Other modes are only stored in mode.
	    default:
	}
	else
	    for (final AbstractNode child : this.children)
		child.setMode(newMode);
    }

    /** @return whether {@link #mode} is {@link SceneNode.Mode#SHOWN}. */
    @Override
    public final boolean isModeActive()
    {
	return this.mode == SceneNode.Mode.SHOWN;
    }

    // //////////// CONTENT ////////////
    /** Apply the materials to the {@link LayerKey} children.
     *
     * @return whether all of them succeeded. */
    @Override
    public final boolean applyMaterials(final MaterialSet materials)
    {
	// The non-short-circuit & makes every LayerKey child receive the materials, even after one
	// fails. Non-LayerKey children do not affect the result.
	boolean result = true;
	for (final AbstractNode child : this.children)
	    result = child instanceof LayerKey
		  ? child.applyMaterials(materials) & result
			  : result;
	return result;
    }

    /** @return whether all {@link LayerKey} children are ready. */
    @Override
    public final boolean isReady()
    {
	boolean result = true;
	for (final AbstractNode child : this.children)
	    result = child instanceof LayerKey ? child.isReady() & result : result;
	return result;
    }
    
    /** Apply visitor to children. */
    @Override
    public void accept(final ElementVisitor visitor)
    {
	for (final AbstractNode child : this.children)
	    child.accept(visitor);
    }

    /** @return {@code null}. */
    @Override
    public Map<Furniture2, OrientedBoundingBox> getLayers()
    {
	return null;
    }

    @Override
    public OrientedBoundingBox getSelectionBounds()
    {
	return null;
    }

    /** Moves the bounds up and extends them to a height of 3000. */
    private static void placeAboveFloor(final OrientedBoundingBox bounds)
    {
	// This evaluates to the centre plus half the height. For example, centre 100 and height 400
	// give 300.
	float bottomEdge = bounds.getCenterY() - bounds.dimensions.y / 2f + bounds.dimensions.y;
	final Vector3 unusedAxis = Vector3.X;
	// A value of 300 moves the box up by 400, the height. A value of -100 moves it up by 100 + 400
	// = 500.
	float boundsDistanceAboveFloor = (bottomEdge < 0 ? Math.abs(bottomEdge) + bounds.dimensions.y : bounds.dimensions.y);
	bounds.moveBy(new Vector3(0f, boundsDistanceAboveFloor, 0f));
	// Stretches the box so it reaches at least y = 3000.
	bounds.extendToInclude(new Vector3(0f, 3000f, 0f));
    }
}
