/*
 * Builds one flat rectangle model centred on the origin in the z = 0 plane, in one of three forms:
 * a plane with a new blank texture of a given format, a vertex-coloured vertical gradient, or a
 * plane textured from a pixmap. All three materials turn depth testing off. The two textured forms
 * hand their texture to the model with manageDisposable, so dispose() frees the model and that
 * texture together.
 */
package com.talrerel.osmose.visualization.gdxengine.background;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureWrap;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.attributes.DepthTestAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder.VertexInfo;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Vector3;

public final class PlaneModel {
  public final Model model;

  /** Builds a plane textured with an empty texture of the given format. */
  public PlaneModel(
      final Pixmap.Format format,
      final float width,
      final float height,
      final float u,
      final float v,
      final int cullFaceAttribute) {
    final ModelBuilder modelBuilder = new ModelBuilder();
    // The texture size is the plane size cut to int; for example, a 1080.6 by 1920.0 plane gets a
    // 1080x1920 texture.
    final Texture texture =
        new Texture((int) width, (int) height, format);
    texture.setWrap(TextureWrap.ClampToEdge, TextureWrap.ClampToEdge);
    // Corners at half the width and height centre the rectangle; for example, an 800x600 plane
    // spans x from -400 to 400 and y from -300 to 300.
    final Vector3 topRight = new Vector3(width / 2.0f, height / 2.0f, 0.0f);
    final Vector3 topLeft = new Vector3(-width / 2.0f, height / 2.0f, 0.0f);
    final Vector3 bottomLeft = new Vector3(-width / 2.0f, -height / 2.0f, 0.0f);
    final Vector3 bottomRight = new Vector3(width / 2.0f, -height / 2.0f, 0.0f);
    modelBuilder.begin();
    final MeshPartBuilder meshPartBuilder =
        modelBuilder.part(
            "plan",
            GL20.GL_TRIANGLES,
            Usage.Position | Usage.Normal | Usage.TextureCoordinates,
            new Material(
                TextureAttribute.createDiffuse(texture),
                new IntAttribute(
                    AttributeKeys.cullFaceAttribute, cullFaceAttribute),
                new DepthTestAttribute(GL20.GL_NONE)));
    // This has to come before rect() so the corners get texture coordinates from (0,0) to (u,v).
    // Values above 1 reach past the texture, where ClampToEdge stretches the border pixels.
    meshPartBuilder.setUVRange(0.0f, 0.0f, u, v);
    // The corners run counter-clockwise from bottom-left, and the normal is +z.
    meshPartBuilder.rect(bottomLeft, bottomRight, topRight, topLeft, new Vector3(0.0f, 0.0f, 1.0f));
    this.model = modelBuilder.end();
    this.model.manageDisposable(texture);
  }

  /** Builds a vertical gradient plane, color1 on top and color2 at the bottom. */
  public PlaneModel(
      final float width, final float height, final Color color1, final Color color2) {
    final ModelBuilder modelBuilder = new ModelBuilder();
    final VertexInfo topRight = new VertexInfo();
    final VertexInfo topLeft = new VertexInfo();
    final VertexInfo bottomLeft = new VertexInfo();
    final VertexInfo bottomRight = new VertexInfo();
    // The has-flags tell the mesh builder which VertexInfo fields to use for each corner.
    topRight.hasColor = true;
    topRight.hasPosition = true;
    topRight.position.set(width / 2.0f, height / 2.0f, 0.0f);
    // The top corners take color1 and the bottom corners take color2, so the colour is
    // interpolated down the plane.
    topRight.color.set(color1);
    topLeft.hasColor = true;
    topLeft.hasPosition = true;
    topLeft.position.set(-width / 2.0f, height / 2.0f, 0.0f);
    topLeft.color.set(color1);
    bottomLeft.hasColor = true;
    bottomLeft.hasPosition = true;
    bottomLeft.position.set(-width / 2.0f, -height / 2.0f, 0.0f);
    bottomLeft.color.set(color2);
    bottomRight.hasColor = true;
    bottomRight.hasPosition = true;
    bottomRight.position.set(width / 2.0f, -height / 2.0f, 0.0f);
    bottomRight.color.set(color2);

    modelBuilder.begin();
    final MeshPartBuilder meshPartBuilder =
        modelBuilder.part(
            "plan",
            GL20.GL_TRIANGLES,
            Usage.Position | Usage.ColorUnpacked,
            new Material(new DepthTestAttribute(GL20.GL_NONE)));
    // The vertices hold only position and unpacked colour, so this rect gets no normal and no
    // texture coordinates.
    meshPartBuilder.rect(topRight, topLeft, bottomLeft, bottomRight);

    this.model = modelBuilder.end();
  }

  /** Builds a plane textured with the given pixmap. */
  public PlaneModel(final float width, final float height, final Pixmap pixmap) {
    final ModelBuilder modelBuilder = new ModelBuilder();
    final Texture texture = new Texture(pixmap);

    // The corners run bottom-left, bottom-right, top-right, top-left, with the normal pointing to
    // -z.
    this.model =
        modelBuilder.createRect(
            -width / 2.0f,
            -height / 2.0f,
            0.0f,
            width / 2.0f,
            -height / 2.0f,
            0.0f,
            width / 2.0f,
            height / 2.0f,
            0.0f,
            -width / 2.0f,
            height / 2.0f,
            0.0f,
            0.0f,
            0.0f,
            -1.0f,
            new Material(
                new DepthTestAttribute(GL20.GL_NONE),
                TextureAttribute.createDiffuse(texture)),
            Usage.Position | Usage.ColorUnpacked | Usage.TextureCoordinates);
    // Only the texture is given to the model; the pixmap is not disposed here.
    this.model.manageDisposable(texture);
  }

  public final void dispose() {
    try {
      if (this.model != null) {
        this.model.dispose();
      }
    } catch (Exception E) {
      Gdx.app.log("Plan", "Bug dispose." + E.getMessage());
    }
  }
}
