/*
 * Draws renderables whose RenderSettings select the GRADIENT_SHADER level, using the
 * GradientParams stored as that renderable's shaderConfig. begin records the camera, and render
 * then binds the gradient texture to unit 0. render sets the tile, isBelow, haloSize, center,
 * projection and texture uniforms, and delegates the draw to DefaultShader with blending enabled.
 * Renderables whose params have no gradient texture are skipped entirely.
 */
package com.talrerel.osmose.visualization.gdxengine.shader;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.collision.RenderSettings;
import com.talrerel.osmose.visualization.gdxengine.objects.SceneRenderer;

/** Renders with a gradient texture. */
public final class GradientShader extends DefaultShader
{
    /**
     * Extends Config so it can be stored in RenderSettings.shaderConfig; render casts it back.
     */
    public static final class GradientParams extends Config
    {
        /** Gradient texture. */
        public Texture gradientTexture;
        /** Center point. */
        public Vector3 center;
        /** Halo radius. */
        public float haloSize;
        /** Whether the rendered object is below. */
        public boolean below;
        /** Texture tiling. */
        public Vector2 tile;
    }

    /**
     * Set in begin and read in render for camera.combined, so begin must come first.
     */
    private Camera camera;
    /**
     * Package-visible; render takes it again from each renderable, since the batch draws only after
     * every lookup.
     */
    GradientParams params;

    public GradientShader( final Renderable renderable, final Config config )
    {
        super( renderable, config );
        // Static and global: with pedantic off, no ShaderProgram throws when asked to set a
        // uniform its program does not declare.
        ShaderProgram.pedantic = false;
        // Only a placeholder; each render call replaces it with the renderable's own params.
        this.params = new GradientParams();
    }

    @Override
    public void begin( final Camera camera, final RenderContext context )
    {
        super.begin( camera, context );
        this.camera = camera;
    }

    @Override
    public int compareTo( final Shader other )
    {
        // Returns 0, so no ordering against other shaders.
        return 0;
    }

    @Override
    public boolean canRender( final Renderable instance )
    {
        // Needs userData to be a RenderSettings, otherwise the cast throws. Any renderable at
        // another level is refused.
        return super.canRender( instance )
            && ( (RenderSettings) instance.userData ).renderLevel == SceneRenderer.SceneLevel.GRADIENT_SHADER;
    }

    @Override
    public void render( final Renderable renderable )
    {
        // shaderConfig must be a GradientParams for this cast to succeed.
        params = (GradientParams) ( (RenderSettings) renderable.userData ).shaderConfig;
        // Without a gradient texture nothing is drawn, and blending is left unchanged.
        if ( params.gradientTexture != null )
        {
            Gdx.gl.glEnable( GL20.GL_BLEND );
            params.gradientTexture.bind( 0 );
            // When tile is null the uniform is not sent, so the program keeps the last tile value
            // it received.
            if ( params.tile != null )
            {
                program.setUniformf( "tile", params.tile );
            }
            // The boolean reaches GLSL as a float: 1 when below, 0 otherwise.
            program.setUniformf( "isBelow", params.below ? 1f : 0f );
            program.setUniformf( "haloSize", params.haloSize );
            program.setUniformf( "center", params.center );
            program.setUniformMatrix( "u_projTrans", camera.combined );
            program.setUniformi( "u_texture", 0 );

            super.render( renderable );
            // Blending is switched off again right after the draw, so it only affects gradient
            // objects.
            Gdx.gl.glDisable( GL20.GL_BLEND );
        }
    }

    @Override
    public void dispose()
    {
        // Only the program is released; the textures in params are not disposed here.
        if ( program != null )
        {
            program.dispose();
        }
        // After dispose, params is null until render takes the next renderable's.
        params = null;
    }
}
