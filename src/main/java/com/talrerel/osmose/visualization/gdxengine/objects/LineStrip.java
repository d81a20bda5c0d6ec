package com.talrerel.osmose.visualization.gdxengine.objects;

import com.badlogic.gdx.Gdx;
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
import com.talrerel.osmose.visualization.gdxengine.collision.RenderSettings;

/** A dashed 3D line. */
public final class LineStrip extends SceneModel {

  public float thickness = 4;
  private Vector3 start;
  private Vector3 end;
  private float dashLength;
  private float gapLength;
  private Color color;

  /**
   * Sets up a {@link LineStrip}.
   *
   * @param from {@link Vector3} start position.
   * @param to {@link Vector3} end position.
   * @param color {@link Color}.
   */
  public LineStrip(final Vector3 from, final Vector3 to, final Color color) {
    this.start = from;
    this.end = to;
    dashLength = 10f;
    gapLength = 30f;

    this.color = color;
  }

  /** Build a line from two points. */
  public final void build() {
    if (start != null) {
      final ModelBuilder modelBuilder = new ModelBuilder();
      modelBuilder.begin();
      final MeshPartBuilder meshBuilder =
          modelBuilder.part(
              "lines",
              GL20.GL_LINES,
              Usage.Position | Usage.ColorPacked | Usage.Normal,
              new Material(ColorAttribute.createDiffuse(color)));
      meshBuilder.setColor(color);

      // Number of full dash periods between the two points.
      final int numSegments = (int) (start.dst(end) / (dashLength + gapLength));
      // Direction of the line scaled to one full period, 40 units.
      final Vector3 dash = end.cpy().sub(start).setLength(gapLength + dashLength);

      final Vector3 dashStart = new Vector3(start);
      // Each drawn piece is dashLength (10) long. The next gapLength (30) is left undrawn.
      final Vector3 dashEnd = new Vector3(start).add(dash.cpy().setLength(dashLength));
      for (int n = 0; n < numSegments; n++) {
        meshBuilder.line(dashStart, dashEnd);

        dashStart.add(dash);
        dashEnd.add(dash);
      }

      // Always connect the last point, regardless of how many segments were drawn before.
      meshBuilder.line(dashStart, end);
      model = modelBuilder.end();

      instance = new DataModelInstance(model);
    } else {
      Gdx.app.error("LineStrip3D", "from vector is null, line not valid");
    }
  }

  @Override
  public final void render(final ModelBatch batch, final Environment environment) {
    if (instance != null) {
      // userData is created here if absent, so lineWidth can be written.
      if (instance.userData == null) {
        instance.userData = new RenderSettings();
      }

      ((RenderSettings) instance.userData).lineWidth = thickness;
      super.render(batch, environment);
    }
  }
}
