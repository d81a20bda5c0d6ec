/*
 * Collects line segments and ellipse arcs, then bakes them all into one model drawn as GL_LINES in
 * a single colour. addLine() calls may be made in any number before build(). Because segments are
 * never cleared, a later build() includes every line added so far. The thickness is written into
 * the instance's RenderSettings at build time and again before every render.
 */
package com.talrerel.osmose.visualization.gdxengine.objects;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.furniture.LineSegment;
import com.talrerel.osmose.visualization.gdxengine.collision.RenderSettings;

/** A model made of thick 3D lines. */
public final class LineSet extends SceneModel {

  /**
   * Segments keep references to the vectors they were given, so changing those vectors before
   * build() moves the line.
   */
  protected final Array<Segment> segments = new Array<>();
  private final Array<EllipseData> ellipses = new Array<>();
  /**
   * Used both as the material's diffuse colour and as the per-vertex colour, so it must be set
   * before build().
   */
  protected Color color;
  /**
   * Re-applied on every render, so a change after build() shows up on the next frame without a
   * rebuild.
   */
  public float thickness = 4;

  /** @param color {@link Color}. */
  public final void setColor(final Color color) {
    this.color = color;
  }

  /** Adds a new {@link Segment} to draw this {@link LineSet} with. */
  public final void addLine(final Vector3 from, final Vector3 to) {
    final Segment seg = new Segment();
    seg.from = from;
    seg.to = to;

    segments.add(seg);
  }

  /**
   * Adds a new {@link Segment} to draw this {@link LineSet} with, from a {@link LineSegment}
   * object.
   */
  public final void addLine(final LineSegment line) {
    final Segment seg = new Segment();
    seg.from = line.start;
    seg.to = line.end;

    segments.add(seg);
  }

  /** Builds the model from all segments and ellipses. */
  public final void build() {
    // With nothing to draw, no model or instance is created and any earlier ones are kept.
    if (segments.size > 0 || ellipses.size > 0) {
      final ModelBuilder modelBuilder = new ModelBuilder();
      modelBuilder.begin();
      final MeshPartBuilder meshBuilder =
          modelBuilder.part(
              "lines",
              GL20.GL_LINES,
              Usage.Position | Usage.ColorPacked | Usage.Normal,
              new Material(ColorAttribute.createDiffuse(color)));
      // Every vertex appended after this call takes this colour.
      meshBuilder.setColor(color);

      // Create all line segments.
      for (final Segment segment : segments) {
        meshBuilder.line(segment.from, segment.to);
      }

      // Create all ellipses.
      for (final EllipseData ellipse : ellipses) {
        // The same size is passed for the outer and inner width and height, giving a circular arc
        // from angleStart to angleEnd in the given number of divisions.
        meshBuilder.ellipse(
            ellipse.size,
            ellipse.size,
            ellipse.size,
            ellipse.size,
            ellipse.divisions,
            ellipse.center.x,
            ellipse.center.y,
            ellipse.center.z,
            ellipse.normal.x,
            ellipse.normal.y,
            ellipse.normal.z,
            ellipse.angleStart,
            ellipse.angleEnd);
      }

      model = modelBuilder.end();

      instance = new DataModelInstance(model);
      ((RenderSettings) instance.userData).lineWidth = thickness;
    }
  }

  @Override
  public final void render(final ModelBatch batch, final Environment environment) {
    if (instance != null) {
      // Creates the settings object when it is missing, so the width can always be written before
      // drawing.
      if (instance.userData == null) {
        instance.userData = new RenderSettings();
      }

      ((RenderSettings) instance.userData).lineWidth = thickness;
    }

    // Draws only when an instance exists and the first render flag bit is set.
    super.render(batch, environment);
  }

  /**
   * Data for a line segment.
   */
  protected static final class Segment {
    public Vector3 from;
    public Vector3 to;
  }

  /** Data for an ellipse. */
  private static final class EllipseData {
    public float size;
    public int divisions;
    public Vector3 center;
    public Vector3 normal;
    public float angleStart;
    public float angleEnd;
  }
}
