package com.talrerel.osmose.visualization.gdxengine.shader;

import com.badlogic.gdx.math.Vector3;

/**
 * Implemented by the provider and by the shaders it creates, so one call can be broadcast to all
 * of them.
 */
public interface ShaderSettings
{
    /** Sets the size of the outline. */
    void setOutlineWidth( float size );
    /** Set directional light. */
    void setLightDirection( Vector3 position );
    /** Halo size. */
    void setHaloSize( float size );
    /** Texture tiling. */
    void setTileScale( float scale );
}
