/*
 * Selects and configures a shader for each renderable based on the renderLevel in its
 * RenderSettings. The constructor prepares one shader Config for every SceneRenderer level and
 * adds this provider to the shared ShaderSettings array. When the inherited lookup finds no cached
 * shader that can render a renderable, createShader either reuses the single GradientShader or
 * builds an AlphaMaskShader and adds it to that array. getShader then pushes the current params or
 * settings onto the returned shader at every lookup. The ShaderSettings setters store their values
 * and update the shaders held by the renderables of the SceneRenderer singleton.
 */
package com.talrerel.osmose.visualization.gdxengine.shader;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g3d.Attributes;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.badlogic.gdx.graphics.g3d.utils.DefaultShaderProvider;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.model.attribute.AlphaMaskAttribute;
import com.talrerel.osmose.visualization.gdxengine.collision.RenderSettings;
import com.talrerel.osmose.visualization.gdxengine.objects.Renderable2;
import com.talrerel.osmose.visualization.gdxengine.objects.SceneRenderer;

import java.util.EnumMap;
import java.util.Map;

/**
 * Implementing ShaderSettings lets the provider sit in the same array as the AlphaMaskShaders it
 * creates.
 */
public final class SceneShaderProvider extends DefaultShaderProvider implements ShaderSettings
{
    /** Diffuse ambient light direction. */
    private Vector3 lightDirection;
    /** Shared gradient shader. */
    private GradientShader gradientShader;
    /** Opaque object outline settings. */
    private float outlineWidth, haloSize;
    /** Tile scale. */
    private float tileScale;
    /** Shader configurations by scene level. */
    private final Map<SceneRenderer.SceneLevel, DefaultShader.Config> configsByType;
    /**
     * The caller owns this array. The constructor adds this provider, and createShader adds each
     * AlphaMaskShader it builds.
     */
    private final Array<ShaderSettings> shaders;


    /**
     * shaders must be non-null and accept additions. Reading the GLSL files also requires Gdx to
     * be initialised.
     */
    public SceneShaderProvider(Array<ShaderSettings> shaders)
    {
        // The default light points down the negative z axis.
        this.lightDirection = new Vector3( 0, 0, -1);
        this.shaders = shaders;
        // Starts at 0.01; getShader and createShader pass it to each AlphaMaskShader as
        // luminosity.
        this.outlineWidth = 1f / 100f;
        // Starts at 1.06 and is passed to each AlphaMaskShader as contrast.
        this.haloSize = 1.06f;
        shaders.add(this);
        this.configsByType = new EnumMap<>( SceneRenderer.SceneLevel.class );
        // Every level must have a case here. Adding a level without one makes the constructor
        // throw IllegalArgumentException.
        for ( final SceneRenderer.SceneLevel sceneLevel : SceneRenderer.SceneLevel.values() )
        {
            switch ( sceneLevel )
            {
                case SCENE_LOW:
                    configsByType.put(
                        SceneRenderer.SceneLevel.SCENE_LOW,
                        new DefaultShader.Config( AlphaMaskShader.ldVertexShaderSource(), AlphaMaskShader.ldFragmentShaderSource() )
                    );
                    break;
                case SCENE_MEDIUM:
                    configsByType.put(
                        SceneRenderer.SceneLevel.SCENE_MEDIUM,
                        new DefaultShader.Config( AlphaMaskShader.mdVertexShaderSource(), AlphaMaskShader.mdFragmentShaderSource() )
                    );
                    break;
                case SCENE_HIGH:
                    configsByType.put(
                        SceneRenderer.SceneLevel.SCENE_HIGH,
                        new DefaultShader.Config( AlphaMaskShader.vertexShaderSource(), AlphaMaskShader.fragmentShaderSource() )
                    );
                    break;
                case GRADIENT_SHADER:
                    // The gradient sources are read from internal files, unlike the scene levels,
                    // which take their sources from AlphaMaskShader.
                    configsByType.put(
                        SceneRenderer.SceneLevel.GRADIENT_SHADER,
                        new DefaultShader.Config(
                            Gdx.files.internal( "3d/shaders/radialGradient.vertex.glsl" ).readString(),
                            Gdx.files.internal( "3d/shaders/radialGradient.fragment.glsl" ).readString()
                        )
                    );
                    break;
                default:
                    throw new IllegalArgumentException( "Unsuported shader type : " + sceneLevel );
            }
        }
    }


    @Override
    public Shader getShader( final Renderable renderable )
    {
        // The inherited lookup returns either a cached shader that accepts this renderable or a
        // new one from createShader.
        final Shader shader = super.getShader( renderable );
        // State is re-applied on every lookup. A gradient shader receives this renderable's
        // GradientParams, and any other shader is cast to AlphaMaskShader and given the current
        // outline width, halo size and light direction, so setter changes reach cached shaders.
        if( ( (RenderSettings) renderable.userData ).renderLevel == SceneRenderer.SceneLevel.GRADIENT_SHADER )
        {
            ( (GradientShader) shader ).params = (GradientShader.GradientParams) ( (RenderSettings) renderable.userData ).shaderConfig;
        }
        else
        {
            ( (AlphaMaskShader) shader ).setLuminosity( outlineWidth );
            ( (AlphaMaskShader) shader ).setContrast( haloSize );
            ( (AlphaMaskShader) shader ).setLightDirection( lightDirection );
        }
        return shader;
    }

    @Override
    protected Shader createShader( final Renderable renderable )
    {
        final Shader shader;
        // Chooses the shader type from the renderable's level; userData must be a RenderSettings.
        switch ( ( (RenderSettings) renderable.userData ).renderLevel )
        {
            case GRADIENT_SHADER:
                // A GradientShader is shared by all gradient renderables it can render; only its
                // params change per renderable.
                if ( gradientShader == null || !gradientShader.canRender( renderable ) )
                {
                    // A new GradientShader is built only when none exists yet or the current one
                    // refuses this renderable.
                    gradientShader = new GradientShader( renderable, configsByType.get( ( (RenderSettings) renderable.userData ).renderLevel ) );
                }
                shader = gradientShader;
                ( (GradientShader) shader ).params = (GradientShader.GradientParams) ( (RenderSettings) renderable.userData ).shaderConfig;
                break;
            case SCENE_LOW:
            case SCENE_MEDIUM:
            case SCENE_HIGH:
            {
                // Copying the sources into a fresh Config keeps the defines added below out of the
                // shared configsByType entry.
                final DefaultShader.Config selectedConfig = new DefaultShader.Config();
                selectedConfig.fragmentShader = configsByType.get( ( (RenderSettings) renderable.userData ).renderLevel ).fragmentShader;
                selectedConfig.vertexShader = configsByType.get( ( (RenderSettings) renderable.userData ).renderLevel ).vertexShader;

                // If this renderable has an alpha mask
                if( renderable.material != null )
                {
                    final Attributes attributes = new Attributes();
                    attributes.set( renderable.material );
                    // Attributes.set copies the material's attributes, and getMask combines their
                    // type bits; the mask branch runs only when the ALPHA_MASK bit is present.
                    if( ( attributes.getMask() & AlphaMaskAttribute.ALPHA_MASK ) == AlphaMaskAttribute.ALPHA_MASK )
                    {
                        // Prepends two defines so the fragment source compiles with alphaMaskFlag
                        // defined and alphaMaskCoord set to texCoord0.
                        selectedConfig.fragmentShader = "#define alphaMaskFlag\n" + "#define alphaMaskCoord texCoord0\n" + selectedConfig.fragmentShader;
                    }
                }

                // Each call builds a new AlphaMaskShader. Adding it to shaders lets later
                // ShaderSettings broadcasts reach it.
                shader = new AlphaMaskShader( renderable, selectedConfig, ( (RenderSettings) renderable.userData ).renderLevel );
                shaders.add((ShaderSettings)shader);
                ( (AlphaMaskShader) shader ).setLuminosity( outlineWidth );
                ( (AlphaMaskShader) shader ).setContrast( haloSize );
                ( (AlphaMaskShader) shader ).setLightDirection( lightDirection );
                break;
            }
            default:
                throw new IllegalArgumentException( "Unsuported shader type : " + ( (RenderSettings) renderable.userData ).renderLevel );
        }
        return shader;
    }

    /**
     * Stores width as outlineWidth for later lookups. Then, for each renderable that has a model
     * instance and RenderSettings with a non-null shader, it copies the renderer origin into that
     * shader's origin. The loop does not use width.
     */
    @Override
    public void setLuminosity( final float width )
    {
        outlineWidth = width;
        final SceneRenderer sceneRenderer = SceneRenderer.getInstance();
        for ( final Renderable2 renderable : sceneRenderer.renderables )
        {
            if ( renderable.getModelInstance() != null
                && renderable.getModelInstance().userData != null
                && ( (RenderSettings) renderable.getModelInstance().userData ).shader != null )
            {
                ( (RenderSettings) ( renderable.getModelInstance().userData ) ).shader.origin.set( sceneRenderer.origin );
            }
        }
    }

    /**
     * Stores size as haloSize. Then, for each renderable with a non-null RenderSettings shader, it
     * sets that shader's startValue to the renderer's scaleX.
     */
    @Override
    public void setContrast( final float size )
    {
        haloSize = size;
        final SceneRenderer sceneRenderer = SceneRenderer.getInstance();
        for ( final Renderable2 renderable : sceneRenderer.renderables )
        {
            if ( renderable.getModelInstance() != null
                && renderable.getModelInstance().userData != null
                && ( (RenderSettings) renderable.getModelInstance().userData ).shader != null )
            {
                ( (RenderSettings) ( renderable.getModelInstance().userData ) ).shader.startValue = sceneRenderer.scaleX ;
            }
        }
    }

    /**
     * Stores scale as tileScale. Then, for each renderable with a non-null RenderSettings shader,
     * it sets that shader's endValue to the renderer's scaleY.
     */
    @Override
    public void setSaturation( final float scale )
    {
        tileScale = scale;
        final SceneRenderer sceneRenderer = SceneRenderer.getInstance();
        for ( final Renderable2 renderable : sceneRenderer.renderables )
        {
            if ( renderable.getModelInstance() != null
                && renderable.getModelInstance().userData != null
                && ( (RenderSettings) renderable.getModelInstance().userData ).shader != null )
            {
                ( (RenderSettings) ( renderable.getModelInstance().userData ) ).shader.endValue = sceneRenderer.scaleY;
            }
        }
    }

    @Override
    public void setLightDirection( final Vector3 position )
    {
        // Keeps the caller's vector itself rather than a copy. getShader hands that same vector on
        // at every lookup.
        lightDirection = position;
    }
}
