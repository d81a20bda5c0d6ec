/*
 * Casts a ray against the triangles of a model instance, first moving the ray into model space and
 * then, node by node, into each node's local space, where per-part bounding boxes reject whole
 * parts before a per-triangle test. pickDistance stops at the first hit it finds, while
 * pickHitPoint keeps the nearest hit and returns its point in world space. Both recurse into child
 * nodes and share a static box cache used when the model carries no precomputed bounds. Parts
 * whose material id is "Material__Shadow" are never hit, and a miss gives -1.
 */
package com.talrerel.osmose.visualization.gdxengine.geometry;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.model.MeshPart;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.talrerel.model.loader.BoundedModel;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;

public final class RayPicker {

    /**
     * Ray-triangle test in the Möller-Trumbore form: u and v are barycentric coordinates and the
     * returned value is the ray parameter t, which equals a distance only when the ray direction
     * has unit length. Any miss, including a ray parallel to the plane (det 0), returns 0, so
     * callers treat only values above 0 as hits; a hit behind the origin gives a negative t and is
     * also ignored by them.
     */
    private static float triangleDistance(
            final Ray ray, final Vector3 vertex1, final Vector3 vertex2, final Vector3 vertex3,
            final Vector3 intersection
    ) {

        final Vector3 edge1 = new Vector3(vertex2);
        edge1.sub(vertex1);

        final Vector3 edge2 = new Vector3(vertex3);
        edge2.sub(vertex1);

        final Vector3 pvec = new Vector3(ray.direction);
        pvec.crs(edge2);

        final float det = edge1.dot(pvec);
        if (det == 0f) {
            return 0f;
        }

        final float invdet = 1f / det;

        final Vector3 tvec = new Vector3(ray.origin);
        tvec.sub(vertex1);

        final float u = tvec.dot(pvec) * invdet;
        if (u < 0f || u > 1f) {
            return 0f;
        }

        final Vector3 qvec = new Vector3(tvec);
        qvec.crs(edge1);

        final float v = ray.direction.dot(qvec) * invdet;
        // Rejects points outside the triangle; with u 0.3 and v 0.8 the sum 1.1 exceeds 1.
        if (!(v >= 0f && u + v <= 1f)) {
            return 0f;
        }

        if (intersection == null) {
            return edge2.dot(qvec) * invdet;
        } else {
            final float dist = edge2.dot(qvec) * invdet;
            // qvec is no longer needed, so it is reused as scratch for the offset from the origin;
            // intersection is left untouched on a miss.
            intersection.set(ray.origin).add(qvec.set(ray.direction).setLength(dist));
            return dist;
        }
    }

    /** Will return -1 if no intersection, > 0 if intersection.
     */
    private static float nodeDistance(
            final BoundedModel model, final Node node, final Ray ray
    ) {
        // transform back to node coordinates
        final Matrix4 inverse = new Matrix4(node.globalTransform);
        // The inverse of the node's global transform maps points into node space; the direction is
        // unrotated by the forward transform so translation does not apply, then normalized so the
        // triangle test yields distances in node units.
        inverse.inv();
        final Ray localRay = new Ray(new Vector3(ray.origin), new Vector3(ray.direction));
        localRay.origin.mul(inverse);
        localRay.direction.unrotate(node.globalTransform);
        localRay.direction.nor();

        int id;
        BoundingBox bbox;

        // check intersection with meshPart
        for (int j = 0; j < node.parts.size; j++) {
            final NodePart part = node.parts.get(j);

            // offset / number of components / size
            final MeshPart meshPart = part.meshPart;

            final FloatBuffer vertices = meshPart.mesh.getVerticesBuffer();
            final ShortBuffer indices = meshPart.mesh.getIndicesBuffer();

            // Vertex attribute 1 is read as the position; offset and vertex size come in bytes and
            // are divided by 4 to index the float buffer.
            final VertexAttribute attribute = meshPart.mesh.getVertexAttribute(1);
            final int posOffset = attribute.offset / 4;
            final int vertexSize = meshPart.mesh.getVertexSize() / 4;

            final int offset = meshPart.offset;
            final int size = meshPart.size;

            // custom trick for shadows: don't intersect them
            if (part.material.id.equals("Material__Shadow")) {
                continue;
            }

            if (attribute.numComponents != 3) {
                throw new GdxRuntimeException("Need regular triangles");
            }

            // check for bbox intersection first
            id = meshPart.mesh.hashCode();
            // Boxes come from the model by mesh hash when one is given, otherwise from the static
            // cache; a box computed on a miss is stored in the cache.
            bbox = model != null ? model.getBoundingBox(id) : boundsCache.get(id);
            if (bbox == null) {
                bbox = meshPart.mesh.calculateBoundingBox();
                boundsCache.put(id, bbox);
                Gdx.app.log(
                        "Ray Test performance warning",
                        "No pre-calculated bbox for mesh " + meshPart.mesh.hashCode()
                );
            }
            // The box and localRay are both in node-local space, so a miss skips every triangle of the
            // part.
            if (!Intersector.intersectRayBoundsFast(localRay, bbox)) {
                continue;
            }

            final Vector3 vec_0 = new Vector3();
            final Vector3 vec_1 = new Vector3();
            final Vector3 vec_2 = new Vector3();

            for (int i = 0; i < size; i += 3) {
                // Indices are 16-bit shorts; masking with 0xFFFF reads them as unsigned, so a
                // stored -1 becomes vertex 65535. Each step of 3 consumes one triangle from the
                // part's index range.
                final int i0 = (indices.get(offset + i) & 0xFFFF) * vertexSize + posOffset;
                final int i1 = (indices.get(offset + i + 1) & 0xFFFF) * vertexSize + posOffset;
                final int i2 = (indices.get(offset + i + 2) & 0xFFFF) * vertexSize + posOffset;
                vec_0.set(vertices.get(i0), vertices.get(i0 + 1), vertices.get(i0 + 2));
                vec_1.set(vertices.get(i1), vertices.get(i1 + 1), vertices.get(i1 + 2));
                vec_2.set(vertices.get(i2), vertices.get(i2 + 1), vertices.get(i2 + 2));

                final float distance = triangleDistance(localRay, vec_0, vec_1, vec_2, null);
                // The first triangle hit is returned as is, not the nearest one.
                if (distance > .0f) {
                    return distance;
                }
            }
        }

        for (final Node child : node.getChildren()) {
            // Children get the ray this call received, not localRay, since each child inverts its
            // own global transform, which already includes its parents.
            final float distance = nodeDistance(model, child, ray);
            if (distance > .0f) {
                return distance;
            }
        }

        return -1f;
    }

    public static float pickDistance(final ModelInstance instance, final Ray ray) {
        BoundedModel model = null;
        try {
            // A model that is not a BoundedModel leaves model null, which switches bounds lookup
            // to the shared cache.
            model = (BoundedModel) instance.model;
        } catch (final ClassCastException e) {
            // not a bounded model: the shared bounds cache is used instead
        }

        final Ray localRay = new Ray(ray.origin.cpy(), ray.direction.cpy());
        final Matrix4 inverse = new Matrix4(instance.transform);
        inverse.inv();
        localRay.origin.mul(inverse);
        // The direction is not normalized here; nodeDistance normalizes its own copy.
        localRay.direction.unrotate(instance.transform);

        final int n = instance.nodes.size;
        for (int i = 0; i < n; ++i) {
            // Root nodes are tried in order and the first positive result wins.
            final float distance = nodeDistance(model, instance.nodes.get(i), localRay);
            if (distance > .0f) {
                return distance;
            }
        }

        return -1f;
    }

    public static float pickHitPoint(
            final ModelInstance instance, final Ray ray, final Vector3 hitPoint
    ) {
        BoundedModel model = null;
        try {
            model = (BoundedModel) instance.model;
        } catch (final ClassCastException e) {
            // not a bounded model: the shared bounds cache is used instead
        }

        final Ray localRay = new Ray(ray.origin.cpy(), ray.direction.cpy());
        final Matrix4 inverse = new Matrix4(instance.transform);
        inverse.inv();
        localRay.origin.mul(inverse);
        localRay.direction.unrotate(instance.transform);

        // Infinity marks that nothing has been hit yet; hitPoint is only written when a node gives
        // a closer positive distance, so on a miss it keeps its prior value.
        float minDstance = Float.POSITIVE_INFINITY;
        float distance;

        final Vector3 intersection = new Vector3();

        for (final Node node : instance.nodes) {
            distance = nodeHitPoint(model, node, localRay, intersection);
            if (distance > .0f && distance < minDstance) {
                hitPoint.set(intersection);
                minDstance = distance;
            }
        }

        if (Float.isInfinite(minDstance)) {
            return -1f;
        } else {
            // The nearest hit was found in model space; the instance transform carries it to world
            // space.
            hitPoint.mul(instance.transform);
            return minDstance;
        }
    }

    /** Will return -1 if no intersection, the nearest distance (> 0) if intersection.
     */
    private static float nodeHitPoint(
            final BoundedModel model, final Node node, final Ray ray, final Vector3 hitPoint
    ) {
        // transform back to node coordinates
        final Matrix4 inverse = new Matrix4(node.globalTransform);
        inverse.inv();
        final Ray localRay = new Ray(new Vector3(ray.origin), new Vector3(ray.direction));
        localRay.origin.mul(inverse);
        localRay.direction.unrotate(node.globalTransform);
        localRay.direction.nor();

        int id;
        BoundingBox bbox;

        // Nearest distance within this node and its subtree; infinity means nothing has been hit
        // yet.
        float minDistance = Float.POSITIVE_INFINITY;

        // check intersection with meshPart
        final Vector3 intersection = new Vector3();
        for (int j = 0; j < node.parts.size; j++) {
            final NodePart part = node.parts.get(j);

            // offset / number of components / size
            final MeshPart meshPart = part.meshPart;

            final FloatBuffer vertices = meshPart.mesh.getVerticesBuffer();
            final ShortBuffer indices = meshPart.mesh.getIndicesBuffer();

            final VertexAttribute attribute = meshPart.mesh.getVertexAttribute(1);
            final int posOffset = attribute.offset / 4;
            final int vertexSize = meshPart.mesh.getVertexSize() / 4;

            final int offset = meshPart.offset;
            final int size = meshPart.size;

            // custom trick for shadows: don't intersect them
            if (part.material.id.equals("Material__Shadow")) {
                continue;
            }

            if (attribute.numComponents != 3) {
                throw new GdxRuntimeException("Need regular triangles");
            }

            // check for bbox intersection first
            id = meshPart.mesh.hashCode();
            bbox = model != null ? model.getBoundingBox(id) : boundsCache.get(id);
            if (bbox == null) {
                bbox = meshPart.mesh.calculateBoundingBox();
                boundsCache.put(id, bbox);
                Gdx.app.log(
                        "Ray Test performance warning",
                        "No pre-calculated bbox for mesh " + meshPart.mesh.hashCode()
                );
            }
            if (!Intersector.intersectRayBoundsFast(localRay, bbox)) {
                continue;
            }

            final Vector3 v0 = new Vector3();
            final Vector3 v1 = new Vector3();
            final Vector3 v2 = new Vector3();

            for (int i = 0; i < size; i += 3) {
                final int i0 = (indices.get(offset + i) & 0xFFFF) * vertexSize + posOffset;
                final int i1 = (indices.get(offset + i + 1) & 0xFFFF) * vertexSize + posOffset;
                final int i2 = (indices.get(offset + i + 2) & 0xFFFF) * vertexSize + posOffset;
                v0.set(vertices.get(i0), vertices.get(i0 + 1), vertices.get(i0 + 2));
                v1.set(vertices.get(i1), vertices.get(i1 + 1), vertices.get(i1 + 2));
                v2.set(vertices.get(i2), vertices.get(i2 + 1), vertices.get(i2 + 2));

                // intersection receives the node-local point, copied to hitPoint only when it
                // beats the current nearest distance.
                final float distance = triangleDistance(localRay, v0, v1, v2, intersection);
                if (distance > .0f && distance < minDistance) {
                    hitPoint.set(intersection);
                    minDistance = distance;
                }
            }
        }

        for (final Node child : node.getChildren()) {
            // A child returns its hit in model space through intersection; multiplying by inverse
            // brings it into this node's local space, so every candidate in hitPoint shares one
            // space before the final transform.
            final float distance = nodeHitPoint(model, child, ray, intersection);
            if (distance > 0f && distance < minDistance) {
                hitPoint.set(intersection).mul(inverse);
                minDistance = distance;
            }
        }

        // A miss returns -1 before hitPoint is transformed; on a hit, inverse.inv() below inverts
        // the matrix in place, turning it back into the global transform so the local point lands
        // in model space, and inverse must not be used after that.
        if (Float.isInfinite(minDistance)) {
            return -1f;
        }

        // transform back with the node transform
        hitPoint.mul(inverse.inv());

        return minDistance;
    }

    /**
     * Shared by every call and keyed by mesh hash code; entries are added when a box is computed
     * and never removed here.
     */
    private static final HashMap<Integer, BoundingBox> boundsCache = new HashMap<Integer, BoundingBox>();
}
