/*
 * Runs a screen-space post-processing pass over the colour texture of frameBuffer. begin binds
 * that texture to unit 0 and starts the filter program, and render then draws one window-sized
 * quad. The uniforms for each draw come from the four public boolean flags, the saturation and
 * luminance triplets chosen by setPreset, the projection matrix of spriteBatch and the highlight
 * colour. init must succeed before begin, render and end are called, in that order. The frame
 * buffer, the projection and the quad all take the window size read at construction.
 */
package com.talrerel.osmose.visualization.gdxengine.shader;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/** 2D drawing utility. */
public final class FilterShader implements Shader
{
    /** Shader uniforms. */
    public boolean antialiasingEnabled, cartoonEnabled, burnEnabled, selectionEnabled;
    /** Frame buffer. */
    public final FrameBuffer frameBuffer;
    /** Sprite batch matrices manager. */
    public final SpriteBatch spriteBatch;
    /** Quad mesh, rendered directly in the shader. */
    public final Mesh quadMesh;
    /** Filter shader program. */
    private ShaderProgram shaderProgram;
    /** Saturation preset. */
    private final Vector3 saturation;
    /** Luminance preset. */
    private final Vector3 luminance;

    /**
     * Creates GPU objects, so it needs a live GL context. shaderProgram stays null until init
     * runs.
     */
    public FilterShader()
    {
        // RGBA8888 colour plus a depth attachment, sized to the window at this moment. Later
        // window resizes do not change it.
        frameBuffer = new FrameBuffer(
            Pixmap.Format.RGBA8888,
            Gdx.graphics.getWidth(),
            Gdx.graphics.getHeight(),
            true // Has depth buffer
        );
        // Linear filtering blends neighbouring texels whenever the quad samples between them.
        frameBuffer.getColorBufferTexture().setFilter( Texture.TextureFilter.Linear, Texture.TextureFilter.Linear );
        // In this class the batch only supplies its projection matrix, which render sends as
        // u_projTrans.
        spriteBatch = new SpriteBatch();
        // Maps pixel coordinates to clip space. In an 800x600 window the quad vertex (800, 600)
        // lands in the top-right corner.
        spriteBatch.getProjectionMatrix().setToOrtho2D( 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight() );
        // A static mesh of 6 vertices with no indices. Each vertex holds 5 floats: xyz position
        // followed by uv.
        quadMesh = new Mesh(
                true,
                6, 0,
                new VertexAttribute( VertexAttributes.Usage.Position, 3, ShaderProgram.POSITION_ATTRIBUTE ),
                new VertexAttribute( VertexAttributes.Usage.TextureCoordinates, 2, ShaderProgram.TEXCOORD_ATTRIBUTE + "0" )
        );
        // Fills the six vertices so that the two triangles cover (0,0) to (width,height) with uv
        // from 0 to 1.
        MaskRenderer.updateQuadVertices( quadMesh, Gdx.graphics.getWidth(), Gdx.graphics.getHeight() );
        saturation = new Vector3();
        luminance = new Vector3();
        // The filter starts on the SEPIA preset.
        setPreset( Preset.SEPIA );
    }

    /**
     * Maps a preset id to the saturation and luminance vectors sent as u_sat and u_lum. GRAYSCALE,
     * for example, sets saturation to (0,0,0) and leaves luminance at (1,1,1).
     */
    public void setPreset( final int preset )
    {
        switch ( preset )
        {
            case Preset.BLACK:
                saturation.set( 0.75f, 0.65f, 0.25f );
                luminance.set( 1.1f, 0.9f, 0.7f );
                break;
            case Preset.SEPIA:
                saturation.set( 0.75f, 0.75f, 0.75f );
                luminance.set( 1f, 1f, 1f );
                break;
            case Preset.GRAYSCALE:
                saturation.set( 0f, 0f, 0f );
                luminance.set( 1f, 1f, 1f );
                break;
            case Preset.DEFAULT:
                // DEFAULT falls through to default, so it and any unrecognised id, such as 0 or 7,
                // give neutral values of 1 for every channel.
                ;//$FALL-THROUGH$
            default:
                saturation.set( 1f, 1f, 1f );
                luminance.set( 1f, 1f, 1f );
        }
    }

    /** Filter presets. */
    public static final class Preset
    {
        /**
         * Only holds constants and is not meant to be instantiated from outside.
         */
        protected Preset(){}

        /** No filter. */
        public static final int DEFAULT = 4;
        /**
         * Sets saturation to 0.75 on every channel with luminance left at 1.
         */
        public static final int SEPIA = 3;
        /**
         * Uses unequal channel values: saturation (0.75, 0.65, 0.25) and luminance (1.1, 0.9,
         * 0.7).
         */
        public static final int BLACK = 2;
        /** Full grayscale conversion. */
        public static final int GRAYSCALE = 1;
    }

    @Override
    public void init()
    {
        // Reads both GLSL sources from internal files. This must happen before begin, which calls
        // shaderProgram.begin.
        shaderProgram = new ShaderProgram(
            Gdx.files.internal( "3d/shaders/filter.vertex.glsl" ).readString(),
            Gdx.files.internal( "3d/shaders/filter.fragment.glsl" ).readString()
        );

        // Fails at once with the compile log instead of drawing with a broken program.
        if ( !shaderProgram.isCompiled() )
        {
            throw new GdxRuntimeException( shaderProgram.getLog() );
        }
    }

    @Override
    public int compareTo( final Shader ignored )
    {
        // Every other shader compares as equal, so this shader imposes no ordering.
        return 0;
    }

    @Override
    public boolean canRender( final Renderable renderable )
    {
        // Accepts any renderable; render never reads its contents.
        return true;
    }

    @Override
    public void begin( final Camera ignored, final RenderContext context )
    {
        // Texture unit 0 matches the u_texture value of 0 set in render.
        frameBuffer.getColorBufferTexture().bind( 0 );
        shaderProgram.begin();
    }

    /**
     * The source renderable is ignored. Each call re-sends every uniform from the current fields,
     * so flag or preset changes take effect on the next draw.
     */
    @Override
    public void render( final Renderable source )
    {
        // Each boolean flag reaches GLSL as an int uniform of 1 or 0.
        if( antialiasingEnabled )
        {
            shaderProgram.setUniformi( "u_enable_antialiasing", 1 );
        }
        else
        {
            shaderProgram.setUniformi( "u_enable_antialiasing", 0 );
        }

        if( cartoonEnabled )
        {
            shaderProgram.setUniformi( "u_enable_cartoon", 1 );
        }
        else
        {
            shaderProgram.setUniformi( "u_enable_cartoon", 0 );
        }

        if( burnEnabled )
        {
            shaderProgram.setUniformi( "u_enable_burn", 1 );
        }
        else
        {
            shaderProgram.setUniformi( "u_enable_burn", 0 );
        }

        shaderProgram.setUniformf( "u_sat", saturation );
        shaderProgram.setUniformf( "u_lum", luminance );
        shaderProgram.setUniformMatrix("u_projTrans", spriteBatch.getProjectionMatrix()  );
        // Texture filtering in the shader is always switched off.
        shaderProgram.setUniformi( "u_enable_texture_filering", 0 );
        shaderProgram.setUniformi( "u_selection", selectionEnabled ? 1 : 0 );
        shaderProgram.setUniformi( "u_texture", 0 );
        // The highlight colour is read on every draw, so changes to it apply from the next frame.
        shaderProgram.setUniformf( "u_selection_color", VisualizationScreen.getHighlightColor() );

        // Draws the six vertices as two triangles covering the window.
        quadMesh.render( shaderProgram, GL20.GL_TRIANGLES );
    }

    @Override
    public void end()
    {
        // Pairs with the shaderProgram.begin call made in begin.
        shaderProgram.end();
    }

    @Override
    public void dispose()
    {
        // The null checks matter for shaderProgram, which stays null when init never ran.
        if( frameBuffer != null )
        {
            frameBuffer.dispose();
        }
        if( spriteBatch != null )
        {
            spriteBatch.dispose();
        }
        if( quadMesh != null )
        {
            quadMesh.dispose();
        }
        if( shaderProgram != null )
        {
            shaderProgram.dispose();
        }
    }
}
