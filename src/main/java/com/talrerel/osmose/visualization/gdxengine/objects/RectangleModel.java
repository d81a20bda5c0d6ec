/*
 * Gathers any number of flat, alpha-blended coloured rectangles into one model through a
 * ModelBuilder that the constructor opens. Each addRect call adds its own part, and build must
 * follow the last addRect to end the builder and wrap the result in an instance.
 */
package com.talrerel.osmose.visualization.gdxengine.objects;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.DepthTestAttribute;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Vector3;

public final class RectangleModel extends SceneModel {

  private final ModelBuilder modelBuilder = new ModelBuilder();

  public RectangleModel() {
    modelBuilder.begin();
    this.renderFlags = 2;
  }

  public final void addRect( Vector3 topLeft, Vector3 bottomRight, Color color) {
    /*
        0    1
        +----+
        |    |
        |    |
        +----+
        3    2
     */
    Vector3 point0 = new Vector3( topLeft.x, topLeft.y, 0 );
    // Only the x and y of the two corners are used, so every rectangle lies in the z = 0 plane.
    Vector3 point1 = new Vector3( bottomRight.x, topLeft.y, 0 );
    Vector3 point2 = new Vector3( bottomRight.x, bottomRight.y, 0 );
    Vector3 point3 = new Vector3( topLeft.x, bottomRight.y, 0 );
    // Each rectangle is its own part with its own material, so colours differ per call. The
    // corners are passed in the order 3, 2, 1, 0 with a +Z normal, and depth function 0 turns
    // depth testing off for these parts.
    modelBuilder.part("shape_rect", GL20.GL_TRIANGLES,
        VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal,
        new Material(
            ColorAttribute.createDiffuse( color ),
            new BlendingAttribute( GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA),
            new DepthTestAttribute( 0 )
        )
    ).rect(point3, point2, point1, point0, Vector3.Z.cpy());
  }
  public final void build() {
    // end returns the built model; the builder cannot take more parts after this.
    this.model = modelBuilder.end();
    this.instance = new DataModelInstance(this.model);
  }
}
