/*
 * Builds a libGDX arrow model from an absolute start point to an absolute end point with the given
 * material, and wraps it in a DataModelInstance.
 */
package com.talrerel.osmose.visualization.gdxengine.objects;

import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.geometry.EngineException;

public final class Arrow3D extends SceneModel {

  private final Vector3 start;
  private final Vector3 end;
  private Material material;

  public Arrow3D(final Vector3 start, final Vector3 size, final Material material) {
    this.start = start;
    // The second argument is stored as the arrow's end point, not as a length.
    this.end = size;
    this.material = material;
  }

  /**
   * Throws EngineException when there is no material. The 0.2 and 0.5 are the cap length and stem
   * thickness, 20 is the division count, and 4 is the primitive type, GL_TRIANGLES.
   */
  public void build() {
    if (material == null) {
      throw new EngineException("Arrow3D material missing");
    }
    model = new ModelBuilder().createArrow(
      start.x, start.y, start.z,
      end.x, end.y, end.z,
      .2f, .5f, 20, 4, material,
      VertexAttributes.Usage.Position | VertexAttributes.Usage.ColorUnpacked | VertexAttributes.Usage.Normal
    );
    instance = new DataModelInstance(model);
  }
}
