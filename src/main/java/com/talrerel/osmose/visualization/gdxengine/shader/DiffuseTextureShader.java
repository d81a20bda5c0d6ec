/*
 * Extends the libGDX default shader with a per-renderable setter that feeds the diffuse-texture
 * uniform with the integer stored under AttributeKeys.TEXTURE_INDEX in the renderable's combined
 * attributes.
 */
package com.talrerel.osmose.visualization.gdxengine.shader;

import com.badlogic.gdx.graphics.g3d.Attributes;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.talrerel.osmose.visualization.gdxengine.background.AttributeKeys;

/** Base shaders using a diffuse texture. */
public final class DiffuseTextureShader extends DefaultShader
{
    /** Setter for the diffuse texture. */
    public static final Setter diffuseTextureSetter = new Setter()
    {
        // Returning false marks the input as local, so BaseShader calls set for every renderable
        // it draws rather than once in begin.
        @Override
        public boolean isGlobal( final BaseShader shader, final int inputID )
        {
            return false;
        }

        @Override
        public void set( final BaseShader shader, final int inputID, final Renderable renderable, final Attributes combinedAttributes )
        {
            // Needs an IntAttribute under TEXTURE_INDEX; when the key is absent, get returns null
            // and reading value throws a NullPointerException.
            shader.set(
                inputID,
                ( (IntAttribute) combinedAttributes.get( AttributeKeys.TEXTURE_INDEX ) ).value
            );
        }
    };

    public DiffuseTextureShader( final Renderable renderable )
    {
        super( renderable );
        // Binds the diffuse-texture input to the setter above, so the value comes from the
        // texture-index attribute.
        register( Inputs.diffuseTexture, diffuseTextureSetter );
    }
}
