/*
 * Wraps a libGDX ModelInstance so that each instance carries its own RenderSettings in userData,
 * and disposes those settings along with the instance.
 */
package com.talrerel.osmose.visualization.gdxengine.objects;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.utils.Disposable;
import com.talrerel.osmose.visualization.gdxengine.collision.RenderSettings;

/**
 * Extension of ModelInstance embedding custom data.
 */
public final class DataModelInstance extends ModelInstance implements Disposable {

    /**
     * @param model the model to instantiate.
     */
    public DataModelInstance(final Model model) {
        super(model);
        // dispose casts userData back to RenderSettings, so anything else stored in userData makes
        // dispose throw.
        this.userData = new RenderSettings();
    }

    /**
     * Disposable.
     */
    @Override
    public void dispose() {
        ((RenderSettings)this.userData).dispose();
    }
}
