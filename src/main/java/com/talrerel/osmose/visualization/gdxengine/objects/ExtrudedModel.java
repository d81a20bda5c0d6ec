/*
 * Builds a prism-shaped mesh by extruding an outline along Z: two triangulated caps, one quad per
 * outline edge for the side walls, and, when asked for and a texture exists, a separate shadow
 * part. Every vertex emitted for the extrusion also extends a bounding box, and the shadow
 * geometry is placed from that box, so it has to be built after the extrusion part. The extrusion
 * uses the caller's material, while the shadow part gets its own multiplicative material. The
 * finished Model and a DataModelInstance built on it end up in model and instance.
 */
package com.talrerel.osmose.visualization.gdxengine.objects;

import static com.badlogic.gdx.graphics.GL20.GL_SRC_COLOR;
import static com.badlogic.gdx.graphics.GL20.GL_TRIANGLES;
import static com.badlogic.gdx.graphics.GL20.GL_ZERO;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.DepthTestAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.MeshBuilder;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.EarClippingTriangulator;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ShortArray;
import com.talrerel.outline.io.Outline;
import com.talrerel.core.model.texture.Symmetry;

/**
 * Extension of SceneModel with model built from an extrusion contour.
 */
public final class ExtrudedModel extends SceneModel {

	/**
	 * @param symmetry Symmetry shape.
	 * @param outline Outline shape.
	 * @param extrusion Amount to extrude it.
	 * @param orientation Plane orientation.
	 * @param material Material for the extruded model.
	 * @param withShadow Whether this model should get a shadow plane.
	 */
	public ExtrudedModel(final Symmetry symmetry, final Array<Vector3> outline, final float extrusion, final int orientation, final Material material, final boolean withShadow) {
		super();

		// Compute the bounding box.
		BoundingBox boundingBox = new BoundingBox();
		// inf() makes the box empty, so the first ext defines it; with an empty outline it stays
		// invalid and the shadow part is skipped.
		boundingBox.inf();

		ModelBuilder modelBuilder = new ModelBuilder();
		modelBuilder.begin();

		final MeshBuilder meshBuilder = new MeshBuilder();
		// Each vertex is 14 floats in this order: position, normal, binormal, tangent (3 each),
		// then one UV pair.
		meshBuilder.begin(new VertexAttributes(VertexAttribute.Position(), VertexAttribute.Normal(), VertexAttribute.Binormal(), VertexAttribute.Tangent(), VertexAttribute.TexCoords(0)), GL_TRIANGLES);
		meshBuilder.part("extrusion", GL_TRIANGLES);

		// Compute cap triangulation from outline.
		float[] coordinateArray = new float[outline.size * 2];
		// Only x and y are passed to the triangulator, so the caps follow the outline's projection
		// onto the XY plane.
		int n = 0;
		for(int i=0; i < outline.size; i++) {
			coordinateArray[n++] = outline.get(i).x;
			coordinateArray[n++] = outline.get(i).y;
		}
		EarClippingTriangulator ear_tesselator = new EarClippingTriangulator();
		// The result holds three indices per triangle into the outline's point list.
		ShortArray intermediate_vertices = ear_tesselator.computeTriangles(coordinateArray);

		// Mesh first (z-) half of extrusion.
		for (int i=0; i < outline.size; i++) {
			// Cap vertices are the first ones in the part, so their indices 0 to size-1 match the
			// triangulator's indices directly. All of them get UV (0,0).
			meshBuilder.vertex(outline.get(i).x, outline.get(i).y, outline.get(i).z,	0,0,-1,		1,0,0,		0,-1,0,		0,0);
			boundingBox.ext(outline.get(i));
		}
		// Draw the cap.
		int it = 0;
		while(it < intermediate_vertices.size) {
			// Java evaluates the arguments left to right, so the three it++ calls read consecutive
			// indices.
			meshBuilder.triangle(intermediate_vertices.get(it++), intermediate_vertices.get(it++), intermediate_vertices.get(it++));
		}


		// Mesh second (z+) half of extrusion.
		for (int i=0; i < outline.size; i++) {
			// The second copy sits at indices size to 2*size-1, each point shifted by extrusion
			// along Z.
			final Vector3 vertice = new Vector3(outline.get(i).cpy().add(Vector3.Z.cpy().scl(extrusion)));
			meshBuilder.vertex(vertice.x, vertice.y, vertice.z,		0,0,1,			-1,0,0,		0,1,0,		0,0);
			boundingBox.ext(vertice);
		}
		// Draw the cap.
		for (int i=0; i < intermediate_vertices.size ; i+=3) {
			// Adding outline.size moves each index to the shifted copy. Listing the indices in
			// reverse flips the winding, so this cap faces the opposite way to the first.
			meshBuilder.triangle((short)(outline.size + intermediate_vertices.get(i+2)), (short)(outline.size + intermediate_vertices.get(i+1)), (short)(outline.size + intermediate_vertices.get(i)));
		}


		// Mesh the side walls.
		final Vector3 shiftVector = Vector3.Z.cpy().scl(extrusion);

		// Holds one entry per edge: the edge direction crossed with Z, which is perpendicular to
		// the edge in the XY plane.
		final Array<Vector3> tangents = new Array<Vector3>();

		// Walls are built only between consecutive points, never from the last point back to the
		// first. A closed wall therefore needs the outline's last point to repeat its first.
		for (int i = 0; i < outline.size - 1; i++) {
			final Vector3 at = outline.get(i + 1).cpy().sub(outline.get(i).cpy()).nor().crs(shiftVector.cpy().nor()).nor();
			tangents.add(at);
		}

		// One unit of length maps to 1/perimeter in both u and v, which keeps the texture's
		// aspect. For example, with a perimeter of 4 and an extrusion of 2, v runs from 0 to 0.5.
		// A zero perimeter gives infinite or NaN coordinates rather than an exception.
		final float perimeter = Outline.perimeterLength(outline);
		final float scaleV = shiftVector.len() / perimeter;
		// u starts at 1 and falls by edge_length/perimeter per edge. In the example above, a first
		// edge of length 1 spans u from 1 to 0.75.
		float cU = 1.0F;
		// Algorithm start from the u down.
		for (int ci = 0; ci < outline.size - 1; ci++) {

			final Vector3 t1, t2, t3;
			// The first and last edges take their neighbour from the other end of the list,
			// treating the outline as a loop.
			if (ci > 0) {
				t1 = tangents.get(ci - 1);
			} else {
				t1 = tangents.get(outline.size - 2);
			}

			t2 = tangents.get(ci);

			if (ci < outline.size - 2) {
				t3 = tangents.get(ci + 1);
			} else {
				t3=tangents.get(0);
			}

			final Vector3 prev_strip = t2.cpy();
			final Vector3 next_strip = t2.cpy();
			// If the neighbouring edge normals are within about 45.6 degrees (dot above 0.7), the
			// shared end gets their average for smooth shading. Sharper corners keep the flat edge
			// normal.
			if (t1.dot(t2) > 0.7f) {
				prev_strip.set(t1.cpy().add(t2).nor());
			}
			if (t3.dot(t2) > 0.7f) {
				next_strip.set(t3.cpy().add(t2).nor());
			}

			// Compute parallelogram's normal and tangent vector.
			final Vector3 parallelogram_normal = outline.get(ci).cpy().sub(outline.get(ci + 1)).nor();
			// Uses the edge direction, running from point ci+1 to point ci, crossed with each
			// end's strip vector.
			final Vector3 parallelogram_prev_tangent = prev_strip.cpy().crs(parallelogram_normal).nor();
			final Vector3 parallelogram_next_tangent = next_strip.cpy().crs(parallelogram_normal).nor();

			final float edge_length = outline.get(ci).cpy().dst(outline.get(ci + 1));

			// Counter-clockwise quad definition.
			final short index[] = new short[4];

			// Side wall.
			Vector3 vertice = outline.get(ci).cpy();
			// In each wall vertex, the Normal slot gets the strip vector, the Binormal slot the
			// edge direction and the Tangent slot the cross product. Vertices 0 and 1 use the
			// values for the ci end.
			index[0] = meshBuilder.vertex(vertice.x, vertice.y, vertice.z, prev_strip.x, prev_strip.y, prev_strip.z, parallelogram_normal.x, parallelogram_normal.y, parallelogram_normal.z, parallelogram_prev_tangent.x, parallelogram_prev_tangent.y, parallelogram_prev_tangent.z, cU, 0.0F);
			boundingBox.ext(vertice);
			vertice=outline.get(ci).cpy().add(shiftVector);
			index[1] = meshBuilder.vertex(vertice.x, vertice.y, vertice.z, prev_strip.x, prev_strip.y, prev_strip.z, parallelogram_normal.x, parallelogram_normal.y, parallelogram_normal.z, parallelogram_prev_tangent.x, parallelogram_prev_tangent.y, parallelogram_prev_tangent.z, cU, scaleV);
			boundingBox.ext(vertice);

			vertice=outline.get(ci+1).cpy().add(shiftVector);
			// Vertices 2 and 3 use the values for the ci+1 end, with u already stepped down by
			// this edge's share of the perimeter.
			index[2] = meshBuilder.vertex(vertice.x, vertice.y, vertice.z, next_strip.x, next_strip.y, next_strip.z, parallelogram_normal.x, parallelogram_normal.y, parallelogram_normal.z, parallelogram_next_tangent.x, parallelogram_next_tangent.y, parallelogram_next_tangent.z, cU - (edge_length / perimeter), scaleV);
			boundingBox.ext(vertice);
			vertice=outline.get(ci + 1).cpy();
			index[3] = meshBuilder.vertex(vertice.x, vertice.y, vertice.z, next_strip.x, next_strip.y, next_strip.z, parallelogram_normal.x, parallelogram_normal.y, parallelogram_normal.z, parallelogram_next_tangent.x, parallelogram_next_tangent.y, parallelogram_next_tangent.z, cU - (edge_length / perimeter), 0.0F);
			boundingBox.ext(vertice);

			// Wall vertices are never shared with the caps or with neighbouring walls, so the
			// cap-to-wall edges stay hard.
			meshBuilder.rect(index[0], index[1], index[2], index[3]);
			// Carries u over so the next edge continues where this one ended.
			cU = cU - (edge_length / perimeter);
		}

		// Building model part.
		modelBuilder.part("Extrusion", meshBuilder.end(), GL_TRIANGLES, material);


		// Check validity of bounding box from mesh content.
		if (boundingBox.isValid() && symmetry.texture != null && withShadow) {
			// Define shadow plane meshpart.
			meshBuilder.begin(new VertexAttributes(VertexAttribute.Position(), VertexAttribute.Normal(), VertexAttribute.TexCoords(0)), GL_TRIANGLES);
			// The part is later given a material that multiplies the framebuffer by the symmetry
			// texture (GL_ZERO, GL_SRC_COLOR) and does not write depth. It darkens what lies
			// beneath without hiding anything drawn afterwards.
			meshBuilder.part("shadow_plane", GL_TRIANGLES);

			// This Y extent is both how far the frame reaches outward in X and Z and how far the
			// box grows in Y.
			float volumeHeight = boundingBox.getHeight();

			// u is 1 at the footprint edge and 0 at the outer border.
			Vector2 edgeUV = new Vector2(1.0f, 0.0f);
			Vector2 centreUV = new Vector2(0.0f, 0.0f);
			MeshPartBuilder.VertexInfo
					edgeP0 = new MeshPartBuilder.VertexInfo(),
					edgeN0 = new MeshPartBuilder.VertexInfo(),
					edgeP1 = new MeshPartBuilder.VertexInfo(),
					edgeN1 = new MeshPartBuilder.VertexInfo(),
					edgeP2 = new MeshPartBuilder.VertexInfo(),
					edgeN2 = new MeshPartBuilder.VertexInfo(),
					edgeP3 = new MeshPartBuilder.VertexInfo(),
					edgeN3 = new MeshPartBuilder.VertexInfo();

			// position.set and normal.set below leave the has flags untouched, so the flags are
			// raised here for all eight vertices.
			edgeP0.hasUV = edgeP1.hasUV = edgeP2.hasUV = edgeP3.hasUV = edgeN0.hasUV = edgeN1.hasUV = edgeN2.hasUV = edgeN3.hasUV = true;
			edgeP0.hasNormal = edgeP1.hasNormal = edgeP2.hasNormal = edgeP3.hasNormal = edgeN0.hasNormal = edgeN1.hasNormal = edgeN2.hasNormal = edgeN3.hasNormal = true;
			edgeP0.hasPosition = edgeP1.hasPosition = edgeP2.hasPosition = edgeP3.hasPosition = edgeN0.hasPosition = edgeN1.hasPosition = edgeN2.hasPosition = edgeN3.hasPosition = true;

			// The orientation selects on which side of the box the shadow plane is built.
			switch (orientation) {
				// Orientation is a Symmetry.Side, 1 or 2. Other values still add a shadow part, but
				// with no triangles.
				case 1:
					// minX, minY, minZ
					Vector3 c000 = boundingBox.getCorner000(new Vector3());
					// minX, minY, maxZ
					Vector3 c001 = boundingBox.getCorner001(new Vector3());
					// maxX, minY, minZ
					Vector3 c100 = boundingBox.getCorner100(new Vector3());
					// maxX, minY, maxZ
					Vector3 c101 = boundingBox.getCorner101(new Vector3());

					// Grow box around its top corners.
					// minX, maxY, minZ
					boundingBox.ext(boundingBox.getCorner010(new Vector3()), volumeHeight);
					// minX, maxY, maxZ
					boundingBox.ext(boundingBox.getCorner011(new Vector3()), volumeHeight);
					// maxX, maxY, minZ
					boundingBox.ext(boundingBox.getCorner110(new Vector3()), volumeHeight);
					// maxX, maxY, maxZ
					boundingBox.ext(boundingBox.getCorner111(new Vector3()), volumeHeight);

					// Bottom corners of the grown box.
					Vector3 shifted000 = boundingBox.getCorner000(new Vector3());
					// Growing around the top corners by the height leaves minY unchanged and
					// widens X and Z by the height on each side. For a box with X 0..2, Y 0..1 and
					// Z 0..3, these corners lie at y=0 with X -1..3 and Z -1..4.
					Vector3 shifted001 = boundingBox.getCorner001(new Vector3());
					Vector3 shifted100 = boundingBox.getCorner100(new Vector3());
					Vector3 shifted101 = boundingBox.getCorner101(new Vector3());

					Vector3 normal = Vector3.Y.cpy();

					// The c corners were captured before the box grew, so they still mark the
					// original footprint.
					edgeP0.position.set(c000);
					edgeP0.normal.set(normal);
					edgeP0.setUV(edgeUV);

					edgeP1.position.set(c001);
					edgeP1.normal.set(normal);
					edgeP1.setUV(edgeUV);

					edgeP2.position.set(c101);
					edgeP2.normal.set(normal);
					edgeP2.setUV(edgeUV);

					edgeP3.position.set(c100);
					edgeP3.normal.set(normal);
					edgeP3.setUV(edgeUV);

					edgeN0.position.set(shifted000);
					edgeN0.normal.set(normal);
					edgeN0.setUV(centreUV);

					edgeN1.position.set(shifted001);
					edgeN1.normal.set(normal);
					edgeN1.setUV(centreUV);

					edgeN2.position.set(shifted101);
					edgeN2.normal.set(normal);
					edgeN2.setUV(centreUV);

					edgeN3.position.set(shifted100);
					edgeN3.normal.set(normal);
					edgeN3.setUV(centreUV);

					// Four trapezoids make a frame from the footprint outward. The footprint
					// itself is not covered.
					meshBuilder.rect(edgeN0, edgeN1, edgeP1, edgeP0);
					meshBuilder.rect(edgeN1, edgeN2, edgeP2, edgeP1);
					meshBuilder.rect(edgeN2, edgeN3, edgeP3, edgeP2);
					meshBuilder.rect(edgeN3, edgeN0, edgeP0, edgeP3);
					break;

				case 2:
					// minX, maxY, minZ
					c000 = boundingBox.getCorner010(new Vector3());
					// minX, maxY, maxZ
					c001 = boundingBox.getCorner011(new Vector3());
					// maxX, maxY, minZ
					c100 = boundingBox.getCorner110(new Vector3());
					// maxX, maxY, maxZ
					c101 = boundingBox.getCorner111(new Vector3());

					// Grow box around its bottom corners.
					// minX, minY, minZ
					boundingBox.ext(boundingBox.getCorner000(new Vector3()), volumeHeight);
					// minX, minY, maxZ
					boundingBox.ext(boundingBox.getCorner001(new Vector3()), volumeHeight);
					// maxX, minY, minZ
					boundingBox.ext(boundingBox.getCorner100(new Vector3()), volumeHeight);
					// maxX, minY, maxZ
					boundingBox.ext(boundingBox.getCorner101(new Vector3()), volumeHeight);

					// Top corners of the grown box.
					shifted000 = boundingBox.getCorner010(new Vector3());
					shifted001 = boundingBox.getCorner011(new Vector3());
					shifted100 = boundingBox.getCorner110(new Vector3());
					shifted101 = boundingBox.getCorner111(new Vector3());

					// Growing around the bottom corners lowers minY and leaves maxY unchanged, so
					// the frame lies on the top face, facing down.
					normal = Vector3.Y.cpy().scl(-1);

					edgeP0.position.set(c000);
					edgeP0.normal.set(normal);
					edgeP0.setUV(edgeUV);

					edgeP1.position.set(c001);
					edgeP1.normal.set(normal);
					edgeP1.setUV(edgeUV);

					edgeP2.position.set(c101);
					edgeP2.normal.set(normal);
					edgeP2.setUV(edgeUV);

					edgeP3.position.set(c100);
					edgeP3.normal.set(normal);
					edgeP3.setUV(edgeUV);

					edgeN0.position.set(shifted000);
					edgeN0.normal.set(normal);
					edgeN0.setUV(centreUV);

					edgeN1.position.set(shifted001);
					edgeN1.normal.set(normal);
					edgeN1.setUV(centreUV);

					edgeN2.position.set(shifted101);
					edgeN2.normal.set(normal);
					edgeN2.setUV(centreUV);

					edgeN3.position.set(shifted100);
					edgeN3.normal.set(normal);
					edgeN3.setUV(centreUV);

					// The P-then-N order reverses the winding of case 1, to match the downward
					// normal.
					meshBuilder.rect(edgeP0, edgeP1, edgeN1, edgeN0);
					meshBuilder.rect(edgeP1, edgeP2, edgeN2, edgeN1);
					meshBuilder.rect(edgeP2, edgeP3, edgeN3, edgeN2);
					meshBuilder.rect(edgeP3, edgeP0, edgeN0, edgeN3);

					break;
				default:
					break;
			}
			// Shadow receiver.
			modelBuilder.part("shadow_plane", meshBuilder.end(), GL_TRIANGLES, new Material("Material__Shadow",
					new BlendingAttribute(GL_ZERO, GL_SRC_COLOR, 1.0f),
					new DepthTestAttribute(false),
					ColorAttribute.createDiffuse(Color.WHITE),
					new ColorAttribute(ColorAttribute.Emissive, Color.WHITE),
					TextureAttribute.createAmbient(symmetry.texture)

			));
		}
		// Both parts end up in one Model, and the instance gets its own fresh RenderSettings.
		this.model = modelBuilder.end();
		this.instance = new DataModelInstance(this.model);
	}
}
