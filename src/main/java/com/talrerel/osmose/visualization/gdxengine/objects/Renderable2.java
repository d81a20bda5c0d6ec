package com.talrerel.osmose.visualization.gdxengine.objects;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;

/**
 * Base class for a renderable model.
 */
public abstract class Renderable2 {

	/**
	 * Selectable objects associated with this Renderable.
	 */
	com.talrerel.osmose.visualization.gdxengine.collision.Group target;
	/**
	 * Both flags start true in the constructor.
	 */
	public boolean visible;
	boolean enabled;

	/**
	 * Raise its hand when created.
	 */
	public Renderable2() {
		// Every new renderable, including EmptyRenderable subclasses, registers itself with the
		// SceneRenderer singleton here. This runs before subclass constructors, so the renderer
		// holds the object while its subclass fields are still unset. Nothing in this class ever
		// removes it.
		this.visible = true;
		this.enabled = true;
		SceneRenderer.getInstance().renderables.add(this);
	}

	/**
	 * Set the selectable meshes associated with this model.
	 */
	public void setTarget(com.talrerel.osmose.visualization.gdxengine.collision.Group target) {
		// Replaces any previous target. Null is stored as given.
		this.target = target;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * A disabled model is not rendered.
	 */
	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * The selection state is the target's.
	 */
	public void setSelected(final boolean selected) {
		if (target != null) {
			target.selected = selected;
		}
	}

	/**
	 * Get the distance at which a given ray hits this model.
	 */
	public abstract float hitDistance(Ray ray);

	/**
	 * Get a hit distance from a ray, starting at a given position.
	 */
	public abstract float hitDistanceFrom(final Ray ray, final Vector3 position);

	/**
	 * Something should be drawn ?
	 */
	public abstract void drawSprites(SpriteBatch spriteBatch);

	/**
	 * Render the model.
	 */
	public abstract void render(final ModelBatch modelBatch, final Environment environment);

	/**
	 * Lines.
	 */
	public abstract void drawShapes(ShapeRenderer shapeRenderer);

	/**
	 * Whether the model is hit at a given screen coordinates or not.
	 */
	public abstract boolean containsPoint(Vector2 vector2);

	/**
	 * Unselect this item.
	 */
	public abstract void clearSelection();

	/**
	 * Update selection : does it match a set of a node ?
	 */
	public abstract boolean matches(com.talrerel.model.material.MaterialSet value);

	/**
	 * Selection state.
	 */
	public abstract boolean isSelected();

	/**
	 * Selection state.
	 */
	public abstract boolean isHovered();

	/**
	 * Get the model instance associated with this renderable.
	 */
	public abstract DataModelInstance getModelInstance();

	/**
	 * Bounding boxes getters.
	 */
	public abstract com.talrerel.osmose.visualization.gdxengine.collision2.OrientedBoundingBox getPrimaryView();

	/**
	 * Bounding boxes getters.
	 */
	public abstract com.talrerel.osmose.visualization.gdxengine.collision2.OrientedBoundingBox getSecondaryView();

	/**
	 * Convex hulls getters.
	 */
	public abstract com.talrerel.osmose.visualization.gdxengine.collision2.ConvexHull getMaterialInfo();

	/**
	 * Step update.
	 */
	public void update() { }

	/**
	 * Step reset.
	 */
	public abstract void reset();

	/**
	 * Set the layer taken into account.
	 */
	public abstract void setLayer(int layer);

	/**
	 * Get a reference point.
	 */
	public abstract Vector3 getAnchor(Model3D.Orientation axis);
}
