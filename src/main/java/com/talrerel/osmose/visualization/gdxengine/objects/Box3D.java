/*
 * Builds a six-faced box mesh with position, normal, tangent, binormal and texture-coordinate
 * attributes, and wraps the resulting model in a DataModelInstance. The eight corners come either
 * from a unit cube scaled by size and moved to center, or from the corners of an oriented bounding
 * box. Opposite faces share one normal, computed from the face centres. addQuad adds each face
 * with a tangent frame and with a UV range that follows the face's aspect ratio.
 */
package com.talrerel.osmose.visualization.gdxengine.objects;

import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.utils.MeshBuilder;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.collision2.OrientedBoundingBox;
import com.talrerel.osmose.visualization.gdxengine.geometry.EngineException;

public final class Box3D extends SceneModel {

  /**
   * When set, its corners replace the scaled cube, and size and center are not used.
   */
  private OrientedBoundingBox source;
  private Vector3 size = new Vector3();
  private Vector3 center = new Vector3();
  private Material material;

  public Box3D(final Vector3 size, final Material m) {
    this.size = size;
    material = m;
  }

  public void build() {
    if (material == null)
			throw new EngineException("Box3D material missing");

    final ModelBuilder builder = new ModelBuilder();
    final MeshBuilder meshBuilder = new MeshBuilder();

    // begin must run before part and end. The mesh is finished by meshBuilder.end() inside the
    // part call below.
    builder.begin();
    meshBuilder.begin(
      new VertexAttributes(VertexAttribute.Position(), VertexAttribute.Normal(),
        VertexAttribute.Tangent(), VertexAttribute.Binormal(), VertexAttribute.TexCoords(0)),
      GL30.GL_TRIANGLES);
    meshBuilder.part("box3D", GL30.GL_TRIANGLES);

    final float width = size.x;
    final float height = size.y;
    final float length = size.z;

    final Vector3 NorthEast_Top = new Vector3();
    final Vector3 NorthWest_Top = new Vector3();
    final Vector3 SouthEast_Top = new Vector3();
    final Vector3 SouthWest_Top = new Vector3();
    final Vector3 NorthEast_Bottom = new Vector3();
    final Vector3 NorthWest_Bottom = new Vector3();
    final Vector3 SouthEast_Bottom = new Vector3();
    final Vector3 SouthWest_Bottom = new Vector3();

    // Each corner of a unit cube centred on the origin is scaled per axis, so size (2000, 1000,
    // 500) puts NorthEast_Top at (-1000, -500, -250) plus center.
    if (source == null) {
      final Matrix4 lTransform = new Matrix4();
      lTransform.setToScaling(width, height, length);
      NorthEast_Top.set(-.5f, -.5f, -.5f).mul(lTransform).add(center);
      NorthWest_Top.set(-.5f, .5f, -.5f).mul(lTransform).add(center);
      SouthEast_Top.set(.5f, -.5f, -.5f).mul(lTransform).add(center);
      SouthWest_Top.set(.5f, .5f, -.5f).mul(lTransform).add(center);
      NorthEast_Bottom.set(-.5f, -.5f, .5f).mul(lTransform).add(center);
      NorthWest_Bottom.set(-.5f, .5f, .5f).mul(lTransform).add(center);
      SouthEast_Bottom.set(.5f, -.5f, .5f).mul(lTransform).add(center);
      SouthWest_Bottom.set(.5f, .5f, .5f).mul(lTransform).add(center);
    } else {
      // The corner names follow the same mapping as the cube branch: N/P select the minimum or
      // maximum along each box axis, in x, y, z order.
      source.getCornerNNN(NorthEast_Top);
      source.getCornerNNP(NorthEast_Bottom);
      source.getCornerNPP(NorthWest_Bottom);
      source.getCornerNPN(NorthWest_Top);
      source.getCornerPNN(SouthEast_Top);
      source.getCornerPPN(SouthWest_Top);
      source.getCornerPNP(SouthEast_Bottom);
      source.getCornerPPP(SouthWest_Bottom);
    }

    final Vector3 tmp1 = new Vector3();
    final Vector3 tmp2 = new Vector3();
		// Each pair of opposite faces shares one normal, flipped for the second face
		Vector3 norm = tmp1.set(NorthEast_Top).lerp(SouthWest_Top, .5f).sub(tmp2.set(NorthEast_Bottom).lerp(SouthWest_Bottom, .5f))
        .nor();
    // With the scaled cube this normal is (0, 0, -1), because the Top corners have z -0.5 and the
    // Bottom corners +0.5. The first face therefore faces -z and the second faces +z.
    addQuad(meshBuilder, NorthEast_Top, NorthWest_Top, SouthWest_Top, SouthEast_Top, norm);
		norm.scl(-1);
    addQuad(meshBuilder, NorthWest_Bottom, NorthEast_Bottom, SouthEast_Bottom, SouthWest_Bottom, norm);

		// With the scaled cube the face centres are (0, -0.5, 0) and (0, 0.5, 0), so the East
		// faces point to -y and the West faces to +y.
		norm = tmp1.set(NorthEast_Top).lerp(SouthEast_Bottom, .5f).sub(tmp2.set(NorthWest_Top).lerp(SouthWest_Bottom, .5f)).nor();
    addQuad(meshBuilder, NorthEast_Bottom, NorthEast_Top, SouthEast_Top, SouthEast_Bottom, norm);
		norm.scl(-1);
    addQuad(meshBuilder, NorthWest_Top, NorthWest_Bottom, SouthWest_Bottom, SouthWest_Top, norm);

		// With the scaled cube the face centres are (-0.5, 0, 0) and (0.5, 0, 0), so the North
		// faces point to -x and the South faces to +x.
		norm = tmp1.set(NorthEast_Top).lerp(NorthWest_Bottom, .5f).sub(tmp2.set(SouthEast_Top).lerp(SouthWest_Bottom, .5f)).nor();
    addQuad(meshBuilder, NorthEast_Bottom, NorthWest_Bottom, NorthWest_Top, NorthEast_Top, norm);
		norm.scl(-1);
    addQuad(meshBuilder, SouthEast_Top, SouthWest_Top, SouthWest_Bottom, SouthEast_Bottom, norm);

    builder.part("box3d", meshBuilder.end(), GL30.GL_TRIANGLES, material);

    model = builder.end();
    instance = new DataModelInstance(model);
  }


  /**
   * Adds one face as four vertices and two triangles. The corners go around the face in order,
   * corner1 must differ from corner2, and norm must already be unit length.
   */
  private static void addQuad(
    final MeshPartBuilder meshPartBuilder,
    final Vector3 corner1, final Vector3 corner2, final Vector3 corner3, final Vector3 corner4,
    final Vector3 norm
  ) {
    final float len = corner2.cpy().sub(corner1).len();
    // w is the ratio of the corner1→corner4 side to the corner1→corner2 side. Sides of 2000 and
    // 1000 give a UV range of (2, 1), and sides of 1000 and 2000 give w 0.5, which becomes a range
    // of (1, 2).
    float w = corner4.cpy().sub(corner1).len() / len;
    float h;
    if (w > 1) {
      h = 1;
    } else {
      h = 1 / w;
      w = 1;
    }
    // The range is set before the vertices, so their 0 and 1 texture coordinates map onto it.
    meshPartBuilder.setUVRange(0, 0, w, h);

    // The tangent runs along the corner1→corner4 side, and the binormal is norm × tangent.
    final Vector3 tan = corner4.cpy().sub(corner1).nor();
    final Vector3 bin = norm.cpy().crs(tan).nor();
    final short index1 = meshPartBuilder.vertex(corner1.x, corner1.y, corner1.z, norm.x, norm.y, norm.z, tan.x, tan.y, tan.z, bin.x, bin.y,
      bin.z, 0f, 0f);
    final short index2 = meshPartBuilder.vertex(corner2.x, corner2.y, corner2.z, norm.x, norm.y, norm.z, tan.x, tan.y, tan.z, bin.x, bin.y,
      bin.z, 0f, 1f);
    final short index3 = meshPartBuilder.vertex(corner3.x, corner3.y, corner3.z, norm.x, norm.y, norm.z, tan.x, tan.y, tan.z, bin.x, bin.y,
      bin.z, 1f, 1f);
    final short index4 = meshPartBuilder.vertex(corner4.x, corner4.y, corner4.z, norm.x, norm.y, norm.z, tan.x, tan.y, tan.z, bin.x, bin.y,
      bin.z, 1f, 0f);
    // rect is passed the indices starting from corner2 and returns to corner1 last.
    meshPartBuilder.rect(index2, index3, index4, index1);
  }



}
