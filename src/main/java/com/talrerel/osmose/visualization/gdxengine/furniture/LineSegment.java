/*
 * Mutable 3D segment with public endpoints, used for distance queries and transforms. Equality
 * ignores the direction of the segment. transform changes the endpoints in place, so call copy
 * first to keep the original.
 */
package com.talrerel.osmose.visualization.gdxengine.furniture;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

public final class LineSegment {
    public Vector3 start;
    public Vector3 end;

    private LineSegment(final Vector3 start, final Vector3 end) {
        this.set(start, end);
    }

    public LineSegment() {}

    /**
     * Stores the given vectors themselves, so later changes to them also change this segment.
     */
    public final void set(final Vector3 a, final Vector3 b) {
        this.start = a;
        this.end = b;
    }

    @Override
    public final boolean equals(final Object obj) {
        // Two segments are equal when each endpoint of this one matches one of the other's, so
        // (a,b) equals (b,a).
        final LineSegment segment = (LineSegment) obj;
        return segment != null && (this.start.equals(segment.start) || this.start.equals(segment.end)) && (this.end.equals(segment.start) || this.end
                .equals(segment.end));
    }

    public final float distanceTo(final Vector3 point) {
        // Squared length. When it is zero the segment is a point and the distance is measured to
        // start.
        final float l2 = (this.end.x - this.start.x) * (this.end.x - this.start.x) + (this.end.y - this.start.y) * (this.end.y - this.start.y) + (this.end.z - this.start.z) * (this.end.z - this.start.z);
        if (l2 == 0.0f) {
            return this.start.dst(point);
        }
        // t is the projection of the point onto the line, with 0 at start and 1 at end. For start
        // (0,0,0), end (10,0,0) and point (5,3,0): l2 = 100 and t = 0.5, so the nearest point is
        // (5,0,0) and the distance is 3. Point (-4,3,0) gives t = -0.4, which falls back to its
        // distance from start, 5.
        final float t = ((point.x - this.start.x) * (this.end.x - this.start.x) + (point.y - this.start.y) * (this.end.y - this.start.y) + (point.z - this.start.z) * (this.end.z - this.start.z)) / l2;
        if (t < 0.0f) {
            return this.start.dst(point);
        } else if (t > 1.0f) {
            return this.end.dst(point);
        } else {
            return new Vector3(this.start.x + t * (this.end.x - this.start.x), this.start.y + t * (this.end.y - this.start.y), this.start.z + t * (this.end.z - this.start.z)).dst(point);
        }
    }

    public final LineSegment copy() {
        return new LineSegment(this.start.cpy(), this.end.cpy());
    }

    /**
     * Multiplies both endpoints in place and returns this, so calls can be chained.
     */
    public final LineSegment transform(final Matrix4 transform) {
        this.start.mul(transform);
        this.end.mul(transform);
        return this;
    }
}
