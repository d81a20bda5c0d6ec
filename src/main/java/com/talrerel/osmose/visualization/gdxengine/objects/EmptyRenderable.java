/*
 * Gives Renderable2 a body for every abstract member except drawSprites and drawShapes, so a
 * subclass only has to supply those two. Nothing is rendered, the view, hull and model instance
 * getters return null, and selection, hover, matching and containsPoint all report false. Most
 * overrides are final, so subclasses can change only update, containsPoint and reset. Construction
 * still goes through the Renderable2 constructor, which registers the object with the
 * SceneRenderer.
 */
package com.talrerel.osmose.visualization.gdxengine.objects;

import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;

/**
 * Default empty renderable.
 */
public abstract class EmptyRenderable extends Renderable2 {
    @Override
    public void update() { }

    @Override
    public final void render(final ModelBatch modelBatch, final Environment environment) { }

    @Override
    public final com.talrerel.osmose.visualization.gdxengine.collision2.OrientedBoundingBox getPrimaryView() {
        // Callers of either view getter or getMaterialInfo must handle null for every subclass.
        return null;
    }

    @Override
    public final com.talrerel.osmose.visualization.gdxengine.collision2.OrientedBoundingBox getSecondaryView() {
        return null;
    }

    @Override
    public final com.talrerel.osmose.visualization.gdxengine.collision2.ConvexHull getMaterialInfo() {
        return null;
    }

    @Override
    public final float hitDistance(Ray ray) {
        // -1 is returned for every ray.
        return -1.0f;
    }

    @Override
    public final float hitDistanceFrom(final Ray ray, final Vector3 position) {
        // Returns 0 for any ray and position, not the -1 that hitDistance gives.
        return 0.0f;
    }

    @Override
    public boolean containsPoint(Vector2 vector2) {
        return false;
    }

    @Override
    public final boolean isSelected() {
        return false;
    }

    @Override
    public final boolean matches(com.talrerel.model.material.MaterialSet value) {
        return false;
    }

    @Override
    public final boolean isHovered() {
        return false;
    }

    @Override
    public final void clearSelection() { }

    @Override
    public final DataModelInstance getModelInstance() {
        return null;
    }

    @Override
    public final void setLayer(int layer) { }

    @Override
    public void reset() { }

    @Override
    public final Vector3 getAnchor(Model3D.Orientation axis) {
        // A new zero vector on each call, so a caller may modify it without affecting later calls.
        return new Vector3();
    }
}
