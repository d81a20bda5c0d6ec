/*
 * Writes a screen-sized quad into the depth buffer through a mask program, so that the mask
 * texture shapes depth without changing colour. init builds the program, the quad mesh and a
 * pixel-space orthographic projection, and resize rebuilds the quad and the projection for the new
 * size. render only acts while a mask texture is set. The static quad builder is shared with
 * FilterShader.
 */
package com.talrerel.osmose.visualization.gdxengine.shader;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.talrerel.osmose.visualization.gdxengine.scene2.ScreenLifecycle;

/** Allow renders using masks. */
public final class MaskRenderer implements ScreenLifecycle
{
    /** Multipass rendering Shader. */
    public ShaderProgram maskShader;
    /** Texture mask. */
    public Texture maskTexture;
    /** Quad mesh. */
    public Mesh quadMesh;

    /**
     * Pixel-space orthographic projection. init creates it, and resize creates it too if init has
     * not run.
     */
    private Matrix4 projectionMatrix;

    /** Updates the vertices of the quad used for rendering based on the given width and height. */
    public static void updateQuadVertices(final Mesh quadMesh, final float width, final float height) {
        final float halfWidth = width;
        final float halfHeight = height;

        final float[] quadVertices = new float[] {
            // Top-left
            0, 0 + halfHeight, 0, 0, 1,
            // Top-right
            0 + halfWidth, 0 + halfHeight, 0, 1, 1,
            // Bottom-left
            0, 0, 0, 0, 0,
            // Top-right (again)
            0 + halfWidth, 0 + halfHeight, 0, 1, 1,
            // Bottom-right
            0 + halfWidth, 0 , 0, 1, 0,
            // Bottom-left (again)
            0, 0, 0, 0, 0
        };

        quadMesh.setVertices(quadVertices);
    }

    /**
     * Passing null removes the mask, and render then does nothing.
     */
    public void setMaskTexture(final Texture texture) {
        this.maskTexture = texture;

        if (this.maskTexture != null) {
            // Linear filtering blends neighbouring mask texels when the quad samples between them.
            this.maskTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        }
    }

    @Override
    public void init()
    {
        // Must run before render, which uses maskShader, quadMesh and projectionMatrix.
        maskShader = new ShaderProgram(
                Gdx.files.internal( "3d/shaders/mask.vertex.glsl" ).readString(),
                Gdx.files.internal( "3d/shaders/mask.fragment.glsl" ).readString()
        );

        // Fails at once with the compile log.
        if( !maskShader.isCompiled() ) throw new GdxRuntimeException( maskShader.getLog() );

        // Same layout as the FilterShader quad: 6 vertices with xyz position and uv, and no
        // indices.
        quadMesh = new Mesh(
                true,
                6, 0,
                new VertexAttribute( VertexAttributes.Usage.Position, 3, ShaderProgram.POSITION_ATTRIBUTE ),
                new VertexAttribute( VertexAttributes.Usage.TextureCoordinates, 2, ShaderProgram.TEXCOORD_ATTRIBUTE + "0" )
        );

        updateQuadVertices(quadMesh, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());

        projectionMatrix = new Matrix4();
        projectionMatrix.setToOrtho2D(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    }

    @Override
    public void resize(int width, int height) {
        // quadMesh is only created in init, so init must have run before resize.
        updateQuadVertices(quadMesh, width, height);

        if (projectionMatrix == null) projectionMatrix = new Matrix4();
        // Keeps the projection in step with the quad, so the quad still maps exactly onto the
        // window after a resize.
        projectionMatrix.setToOrtho2D(0, 0, width, height);
    }

    @Override
    public void pause() {}

    @Override
    public void render()
    {
        if( maskTexture != null )
        {
            // Enable depth testing
            Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);

            // Set depth values instead of writing to the color buffer
            Gdx.gl20.glColorMask(false, false, false, false);

            // Unit 0 matches the u_texture value set just below.
            maskTexture.bind(0);
            maskShader.begin();
            maskShader.setUniformMatrix("u_projTrans", projectionMatrix);
            maskShader.setUniformi("u_texture", 0);

            quadMesh.render(maskShader, GL20.GL_TRIANGLE_FAN);

            maskShader.end();

            // Enable color buffer writing
            Gdx.gl20.glColorMask(true, true, true, true);
        }
    }

    @Override
    public void resume() {}

    @Override
    public void hide() {}

    @Override
    public void dispose() {}
}
