/*
 * Renders libGDX models with an alpha-mask texture plus per-draw luminosity, contrast, saturation,
 * UV-rotation and opacity uniforms. The constructor registers two local uniforms bound to the
 * alpha-mask attribute. Before each draw, render fills the remaining uniforms, either from the
 * renderable's RenderSettings placement or from the shader-wide values set through the
 * ShaderSettings setters. canRender restricts each instance to a single scene level. Static
 * accessors return the GLSL sources for the default, LD and MD variants, reading each file once.
 */
package com.talrerel.osmose.visualization.gdxengine.shader;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g3d.Attributes;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.model.attribute.AlphaMaskAttribute;
import com.talrerel.osmose.visualization.gdxengine.collision.Placement;
import com.talrerel.osmose.visualization.gdxengine.collision.RenderSettings;
import com.talrerel.osmose.visualization.gdxengine.objects.SceneRenderer.SceneLevel;

/** A shader handling alpha mask textures. */
public final class AlphaMaskShader extends DefaultShader implements ShaderSettings {
  /**
   * Cached GLSL sources shared by every instance; each accessor below reads its internal file on
   * the first call and returns the stored string after that.
   */
  private static String vertexCache;
  private static String fragmentCache;
  private static String ldVertexCache;
  private static String ldFragmentCache;
  private static String mdVertexCache;
  private static String mdFragmentCache;

  /**
   * Both uniforms carry the ALPHA_MASK attribute mask, so DefaultShader applies them only to
   * renderables whose combined attributes contain that attribute; the setters below rely on this
   * when they cast the lookup result.
   */
  public static final Uniform ALPHA_MASK =
      new Uniform("u_alphaMask", AlphaMaskAttribute.ALPHA_MASK);
  public static final Uniform ALPHA_MASK_UV_TRANSFORM =
      new Uniform("u_alphaMaskUVTransform", AlphaMaskAttribute.ALPHA_MASK);

  /**
   * Shader-wide fallback values, used by render only when a renderable's settings carry no
   * Placement.
   */
  private final Vector3 luminosity = new Vector3();
  float contrast = 1;
  private float saturation = 1;

  private Vector3 lightDirection = new Vector3(0, -1, -0.5f);

  public static String vertexShaderSource() {
    if (vertexCache == null) vertexCache = Gdx.files.internal("3d/shaders/default.vertex.glsl").readString();
    return vertexCache;
  }

  public static String fragmentShaderSource() {
    if (fragmentCache == null) fragmentCache = Gdx.files.internal("3d/shaders/default.fragment.glsl").readString();
    return fragmentCache;
  }

  public static String ldVertexShaderSource() {
    if (ldVertexCache == null) ldVertexCache = Gdx.files.internal("3d/shaders/default_LD.vertex.glsl").readString();
    return ldVertexCache;
  }

  public static String ldFragmentShaderSource() {
    if (ldFragmentCache == null) ldFragmentCache = Gdx.files.internal("3d/shaders/default_LD.fragment.glsl").readString();
    return ldFragmentCache;
  }

  public static String mdVertexShaderSource() {
    if (mdVertexCache == null) mdVertexCache = Gdx.files.internal("3d/shaders/default_MD.vertex.glsl").readString();
    return mdVertexCache;
  }

  public static String mdFragmentShaderSource() {
    if (mdFragmentCache == null) mdFragmentCache = Gdx.files.internal("3d/shaders/default_MD.fragment.glsl").readString();
    return mdFragmentCache;
  }

  public final int alphaMaskIndex;
  public final int uvTransformIndex;
  private final SceneLevel layer;

  /**
   * @param renderable A renderable that this shader should render
   * @param config The default configuration
   * @param layer The scene level to render
   */
  public AlphaMaskShader(
      final Renderable renderable, final DefaultShader.Config config, final SceneLevel layer) {
    super(renderable, config);
    // A global libGDX flag that affects every ShaderProgram: when false, the name-based
    // setUniformi/setUniformf calls in render do not throw if a variant's program lacks that
    // uniform.
    ShaderProgram.pedantic = false;
    this.layer = layer;

    final LocalSetter alphaMaskSetter =
        new LocalSetter() {
          @Override
          public void set(
              final BaseShader shader,
              final int inputID,
              final Renderable renderable,
              final Attributes combinedAttributes) {
            // Binds the mask's texture description to a texture unit through the context's binder,
            // then uploads that unit index to the sampler uniform.
            shader.set(
                inputID,
                shader.context.textureBinder.bind(
                    ((AlphaMaskAttribute) combinedAttributes.get(AlphaMaskAttribute.ALPHA_MASK))
                        .textureDescription));
          }
        };
    alphaMaskIndex = register(ALPHA_MASK, alphaMaskSetter);

    final LocalSetter uvTransformSetter =
        new LocalSetter() {
          @Override
          public void set(
              final BaseShader shader,
              final int inputID,
              final Renderable renderable,
              final Attributes combinedAttributes) {
            final AlphaMaskAttribute alphaMask =
                (AlphaMaskAttribute) combinedAttributes.get(AlphaMaskAttribute.ALPHA_MASK);
            // Uploaded as one vec4 in the order offsetU, offsetV, scaleU, scaleV.
            shader.set(inputID, alphaMask.offsetU, alphaMask.offsetV, alphaMask.scaleU, alphaMask.scaleV);
          }
        };
    uvTransformIndex = register(ALPHA_MASK_UV_TRANSFORM, uvTransformSetter);
  }

  @Override
  public void begin(final Camera camera, final RenderContext context) {
    super.begin(camera, context);
  }

  @Override
  public void end() {
    super.end();
  }

  @Override
  public void render(final Renderable renderable, final Attributes combinedAttributes) {
    // A renderable with no userData gets no uniforms and is not drawn at all.
    if (renderable == null || renderable.userData == null) return;
    if (((RenderSettings) renderable.userData).shader != null) {
      final Placement placement = ((RenderSettings) renderable.userData).shader;
      // Each boolean becomes an int uniform, 1 or 0: locked drives u_rotate_uv and visible drives
      // u_enable_opacity.
      if (placement.locked) {
        program.setUniformi("u_rotate_uv", 1);
      } else {
        program.setUniformi("u_rotate_uv", 0);
      }
      if (placement.visible) {
        program.setUniformi("u_enable_opacity", 1);
      } else {
        program.setUniformi("u_enable_opacity", 0);
      }
      // The placement's origin, startValue and endValue feed luminosity, contrast and saturation,
      // in that order.
      program.setUniformf(
          "u_luminosity", ((RenderSettings) renderable.userData).shader.origin);
      program.setUniformf(
          "u_contrast", ((RenderSettings) renderable.userData).shader.startValue);
      program.setUniformf(
          "u_saturation", ((RenderSettings) renderable.userData).shader.endValue);
    } else {
      // No per-renderable settings: fall back to the shader-wide values
      program.setUniformi("u_rotate_uv", 0);
      program.setUniformi("u_enable_opacity", 1);
      program.setUniformf("u_luminosity", luminosity);
      program.setUniformf("u_contrast", contrast);
      program.setUniformf("u_saturation", saturation);
    }

    // The width is set only when it is positive and before super.render issues the draw; otherwise
    // GL keeps the width set by an earlier call.
    if (((RenderSettings) renderable.userData).lineWidth > 0)
      Gdx.gl.glLineWidth(((RenderSettings) renderable.userData).lineWidth);
    super.render(renderable, combinedAttributes);
  }

  @Override
  public boolean canRender(final Renderable instance) {
    // Besides the base check, the renderable's renderLevel must equal the level given to the
    // constructor.
    return super.canRender(instance)
        && ((RenderSettings) instance.userData).renderLevel == layer;
  }

  @Override
  public void setLuminosity(final float outlineWidth) {
    // The one value fills all three components, for example 0.8 gives (0.8, 0.8, 0.8).
    luminosity.set(outlineWidth, outlineWidth, outlineWidth);
  }

  @Override
  public void setContrast(final float haloSize) {
    this.contrast = haloSize;
  }

  @Override
  public void setSaturation(final float scaleRatio) {
    this.saturation = scaleRatio;
  }

  @Override
  public void setLightDirection(final Vector3 lightDirection) {
    // A normalized copy is stored, for example (0, -2, 0) becomes (0, -1, 0), so later changes to
    // the caller's vector have no effect here.
    this.lightDirection = lightDirection.cpy().nor();
  }
}
