/*
 * Mutable placement record whose constructor snapshots the scene renderer singleton: origin is
 * copied into its own vector, startValue takes scaleX and endValue takes scaleY, and a new
 * placement starts visible and unlocked.
 */
package com.talrerel.osmose.visualization.gdxengine.collision;

import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.objects.SceneRenderer;

/**
 * Placement state initialised from the scene renderer.
 */
public final class Placement {

    /**
     * Starting position.
     */
    public Vector3 origin;

    public boolean visible;

    public boolean locked;

    public float startValue, endValue;

    public Placement() {
        origin = new Vector3();
        this.origin.set(SceneRenderer.getInstance().origin);
        this.endValue = SceneRenderer.getInstance().scaleY;
        visible = true;
        locked = false;
        startValue = SceneRenderer.getInstance().scaleX;
    }
}
