package com.talrerel.osmose.visualization.gdxengine.shader;

import com.badlogic.gdx.math.Vector3;

/**
 * Implemented by the provider and by the shaders it creates, so one call can be broadcast to all
 * of them.
 */
public interface ShaderSettings
{
    /** Sets the luminosity. */
    void setLuminosity( float size );
    /** Set directional light. */
    void setLightDirection( Vector3 position );
    /** Sets the contrast. */
    void setContrast( float size );
    /** Sets the saturation. */
    void setSaturation( float scale );
}
