/*
 * Builds a single textured quad, either a horizontal floor or a vertical wall, and can attach
 * parameters for a gradient shader to it. Callers set or pass the normal, size, texture and
 * origin, then call build(), which picks the quad corners from the normal, tiles the texture
 * across the surface, and creates the model and its instance. updateParameters() later changes the
 * gradient centre, radius and side in the shader parameters already attached to that instance, so
 * build() must run before it.
 */
package com.talrerel.osmose.visualization.gdxengine.objects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.collision.RenderSettings;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.shader.GradientShader;

/**
 * Textured floor or wall quad.
 */
public final class Floor extends SceneModel {

  /**
   * Fixed by the constructor: true only for the gradient constructor, and it chooses the corner
   * heights, the material and whether shader parameters are attached in build().
   */
  private final boolean useGradient;
  /**
   * Compared with Vector3.Y in build() to choose floor (XZ plane) over wall (XY plane);
   * updateParameters() overwrites this vector in place, so a vector passed to the constructor is
   * changed as well.
   */
  public Vector3 normal;
  /**
   * Along with depth, these world-space extents also set how many times the texture repeats, one
   * tile per 500 units.
   */
  public float width;
  public float depth;
  public Texture texture;
  /**
   * Only the gradient path reads it: origin.y is the floor height, origin.z the wall offset, and
   * the same reference becomes the shader's gradient centre.
   */
  public Vector3 origin;
  private float gradientRadius;
  private boolean gradientFlag;

  /** Creates a quad without gradient. */
  public Floor() {
    super();
    // The other fields stay at their defaults, so normal, texture, width and depth must be
    // assigned before build() reads them.
    useGradient = false;
  }

  /**
   * Creates a quad rendered with the gradient shader.
   */
  public Floor(
      final Vector3 normal,
      final Texture texture,
      final Vector3 origin,
      final float gradientRadius,
      final boolean gradientFlag) {
    super();
    // The gradient quad is a fixed 25000 by 25000 surface, which build() turns into 50 texture
    // tiles per axis.
    width = 25000f;
    depth = 25000f;
    this.normal = normal;
    this.texture = texture;
    this.origin = origin;
    this.gradientRadius = gradientRadius;
    this.gradientFlag = gradientFlag;

    useGradient = true;
  }

  /**
   * Builds the quad model.
   */
  public final void build() {
    // Set up 4 corners of the wall, depending on its orientation.
    final Vector3 zero = new Vector3();
    final Vector3 v1;
    final Vector3 v2;
    final Vector3 v3;
    final Vector3 v4;

    if (useGradient) {
      // A floor spans X and Z at height origin.y. Any other normal gives a wall spanning X and Y
      // at depth origin.z.
      if (normal.equals(Vector3.Y)) {
        v1 = zero.cpy().add(-width / 2, origin.y, -depth / 2);
        v2 = zero.cpy().add(width / 2, origin.y, -depth / 2);
        v3 = zero.cpy().add(-width / 2, origin.y, depth / 2);
        v4 = zero.cpy().add(width / 2, origin.y, depth / 2);
      } else {
        v1 = zero.cpy().add(-width / 2, depth / 2, origin.z);
        v2 = zero.cpy().add(width / 2, depth / 2, origin.z);
        v3 = zero.cpy().add(-width / 2, -depth / 2, origin.z);
        v4 = zero.cpy().add(width / 2, -depth / 2, origin.z);
      }
    } else {
      // Without a gradient, the quad is centred on the local origin, at height zero or depth zero.
      if (normal.equals(Vector3.Y)) {
        v1 = zero.cpy().add(-width / 2, 0, -depth / 2);
        v2 = zero.cpy().add(width / 2, 0, -depth / 2);
        v3 = zero.cpy().add(-width / 2, 0, depth / 2);
        v4 = zero.cpy().add(width / 2, 0, depth / 2);
      } else {
        v1 = zero.cpy().add(-width / 2, depth / 2, 0);
        v2 = zero.cpy().add(width / 2, depth / 2, 0);
        v3 = zero.cpy().add(-width / 2, -depth / 2, 0);
        v4 = zero.cpy().add(width / 2, -depth / 2, 0);
      }
    }

    // Structs from which a mesh is built.
    final MeshPartBuilder.VertexInfo bl = new MeshPartBuilder.VertexInfo();
    final MeshPartBuilder.VertexInfo br = new MeshPartBuilder.VertexInfo();
    final MeshPartBuilder.VertexInfo tl = new MeshPartBuilder.VertexInfo();
    final MeshPartBuilder.VertexInfo tr = new MeshPartBuilder.VertexInfo();

    // Texture coordinates for each mesh structure.
    final Vector2 uv1 = new Vector2(0, 0);
    final Vector2 uv2 = new Vector2(1, 0);
    final Vector2 uv3 = new Vector2(0, 1);
    final Vector2 uv4 = new Vector2(1, 1);

    // Fill the vertex structs.
    bl.set(v1, normal, Color.WHITE, uv1);
    br.set(v2, normal, Color.WHITE, uv2);
    tl.set(v3, normal, Color.WHITE, uv3);
    tr.set(v4, normal, Color.WHITE, uv4);

    // Repeat wrapping is what lets UV coordinates beyond 1 tile the texture instead of stretching
    // it.
    texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
    final float scaleW = width / 500;
    final float scaleH = depth / 500;

    final TextureRegion textureRegion = new TextureRegion(texture, 500, 500);
    // The region spans scaleW by scaleH UV units, so for example 25000 / 500 gives 50 tiles along
    // each side.
    textureRegion.setRegion(scaleW, scaleH, 0.0f, 0.0f);

    final ModelBuilder modelBuilder = new ModelBuilder();
    modelBuilder.begin();

    // Both branches use the same vertex layout. Only the gradient quad leaves out the white
    // diffuse colour and the 0.4-opacity blending, presumably because its shader does the shading.
    final MeshPartBuilder builder =
        useGradient
            ? modelBuilder.part(
                "FloorGrid",
                GL20.GL_TRIANGLES,
                new VertexAttributes(
                    new VertexAttribute(VertexAttributes.Usage.Position, 3, "a_position"),
                    new VertexAttribute(VertexAttributes.Usage.Normal, 3, "a_normal"),
                    new VertexAttribute(Usage.TextureCoordinates, 2, "a_texCoord0"),
                    new VertexAttribute(VertexAttributes.Usage.ColorPacked, 4, "a_color")),
                new Material(TextureAttribute.createDiffuse(textureRegion)))
            : modelBuilder.part(
                "FloorGrid",
                GL20.GL_TRIANGLES,
                new VertexAttributes(
                    new VertexAttribute(VertexAttributes.Usage.Position, 3, "a_position"),
                    new VertexAttribute(VertexAttributes.Usage.Normal, 3, "a_normal"),
                    new VertexAttribute(Usage.TextureCoordinates, 2, "a_texCoord0"),
                    new VertexAttribute(VertexAttributes.Usage.ColorPacked, 4, "a_color")),
                new Material(
                    TextureAttribute.createDiffuse(textureRegion),
                    ColorAttribute.createDiffuse(1.0f, 1.0f, 1.0f, 1.0f),
                    new BlendingAttribute(true, 0.4f)));

    // The corners go bottom-left, top-left, top-right, bottom-right, matching the UVs set on each
    // vertex above.
    builder.rect(bl, tl, tr, br);
    // The model takes ownership of the texture.
    modelBuilder.manage(texture);
    // Disposing this model also disposes the managed texture, so the texture dies with the quad.
    model = modelBuilder.end();

    instance = new DataModelInstance(model);
    // These casts rely on the new instance's userData already holding a RenderSettings.
    if (useGradient) {

      ((RenderSettings) instance.userData).renderLevel = SceneRenderer.SceneLevel.GRADIENT_SHADER;

      final GradientShader.GradientParams params = new GradientShader.GradientParams();

      // The parameters hold references to origin and texture rather than copies, and tile repeats
      // the scale used for the texture region.
      params.center = origin;
      params.haloSize = gradientRadius;
      params.below = gradientFlag;
      params.tile = new Vector2(scaleW, scaleH);
      params.gradientTexture = texture;
      ((RenderSettings) instance.userData).shaderConfig = params;
    }
  }

  @Override
  public final void render(final ModelBatch batch, final Environment environment) {
    super.render(batch, environment);
  }

  /**
   * Updates the drawn surface if provided with new parameters. Also changes {@link Floor}'s normal to actual
   * orientation.
   *
   * @param haloSize    New halo size.
   * @param center      Center for gradient position.
   * @param below       Flag is true if center is below the surface or is false if above surface.
   * @param orientation new orientation.
   */
  public final void updateParameters(
      final float haloSize,
      final Vector3 center,
      final boolean below,
      final Model3D.Orientation orientation) {
    // These three assignments reach the shader only through the block below. The mesh is not
    // rebuilt here, so a new normal only takes effect in the vertex data at the next build().
    origin = center;
    gradientFlag = below;
    gradientRadius = haloSize;

    switch (orientation) {
      case floor:
      case floor_and_wall:
        normal.set(Vector3.Y);
        break;
      case wall:
        normal.set(Vector3.Z);
        break;
      default:
        // For an unrecognised orientation, only a message is logged and the normal keeps its
        // previous value.
        Gdx.app.log("Quad3D", "Erreur orientation non reconnue");
        break;
    }
    // Only centre, side and radius are pushed to the existing shader parameters. Tile and texture
    // keep the values set at build().
    if (useGradient) {
      ((GradientShader.GradientParams) ((RenderSettings) instance.userData).shaderConfig).below =
          gradientFlag;
      ((GradientShader.GradientParams) ((RenderSettings) instance.userData).shaderConfig).center =
          center;
      ((GradientShader.GradientParams) ((RenderSettings) instance.userData).shaderConfig)
          .haloSize = gradientRadius;
    }
  }

  @Override
  public final void update() {
    super.update();
  }
}
