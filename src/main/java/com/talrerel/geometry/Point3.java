/*
 * Mutable float point used both for 2D image corners, where z defaults to 0, and for 3D positions;
 * setters and vector operations change the receiver in place and return it so calls can chain.
 */
package com.talrerel.geometry;

public class Point3 {

    public float x;
    public float y;
    public float z;

    public Point3(Point3 other) {
        this.set(other);
    }

    public Point3(float x, float y, float z) {
        this.set(x, y, z);
    }

    public Point3(float x, float y) {
        this(x, y, 0.0f);
    }

    public Point3() {
        this(0.0f, 0.0f, 0.0f);
    }

    public final Point3 setXY(float x, float y) {
        this.set(x, y, this.z);
        return this;
    }

    public final Point3 set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public final Point3 set(Point3 p) {
        return this.set(p.x, p.y, p.z);
    }

    public final float distanceTo(Point3 p) {
        return (float) Math.sqrt(Math.pow(p.x - this.x, 2.0) + Math.pow(p.y - this.y, 2.0) + Math.pow(p.z - this.z, 2.0));
    }

    /**
     * Adding 1e-8 to the norm keeps a zero vector at zero instead of dividing by zero; for example
     * (3,4,0) becomes about (0.6,0.8,0).
     */
    public final Point3 normalize() {
        float norm = 1.0E-8f + ((float)Math.sqrt(
                Math.pow(this.x, 2.0) +
                Math.pow(this.y, 2.0) +
                Math.pow(this.z, 2.0)));

        this.x /= norm;
        this.y /= norm;
        this.z /= norm;

        return this;
    }

    public boolean isNull() {
        return false;
    }

    public final float dot(Point3 p) {
        return this.x * p.x + this.y * p.y + this.z * p.z;
    }

    /**
     * Overwrites this point with the difference, so copy first, as with new Point3(p), when the
     * original must be kept.
     */
    public final Point3 subtract(Point3 p) {
        return this.set(this.x - p.x, this.y - p.y, this.z - p.z);
    }

    @Override
    public String toString() {
        return String.format("[ Point ( %5f ; %5f ; %5f ) %s] ",
                this.x, this.y, this.z,
                (this.isNull() ? "null " : ""));
    }

    /**
     * Zero point whose isNull returns true, so toString tags it with "null ".
     */
    public static final class NullPoint extends Point3 {
        public NullPoint() { super(0.0f, 0.0f, 0.0f); }
        @Override
        public final boolean isNull() { return true; }
    }
}
