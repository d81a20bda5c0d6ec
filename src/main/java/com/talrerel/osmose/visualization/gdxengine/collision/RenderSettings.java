package com.talrerel.osmose.visualization.gdxengine.collision;

import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.badlogic.gdx.utils.Disposable;
import com.talrerel.osmose.visualization.gdxengine.objects.SceneRenderer;

/** Render settings of a scene node. */
public final class RenderSettings implements Disposable
{
    public Placement                  shader       = new Placement();
    public float lineWidth;
    /** Internal shader configuration. */
    public DefaultShader.Config shaderConfig;
    /** Default is {@link SceneNode.Mode#DELETED}. */
    public int                        quality      = SceneNode.Mode.DELETED;
    /** Scene render level, default is
     * {@link SceneRenderer.SceneLevel#SCENE_HIGH}. */
    public SceneRenderer.SceneLevel renderLevel = SceneRenderer.SceneLevel.SCENE_HIGH;

    @Override
    public final void dispose()
    {
		// Only shader and quality are reset. The other fields keep their values, and shader is
		// null afterwards.
		this.shader = null;
		this.quality = 0;
    }
}
