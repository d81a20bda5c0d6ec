/*
 * Holds a 3D float point in public mutable fields, with a copy constructor and set for writing
 * them and a bracketed text form for display.
 */
package com.talrerel.osmose.core.geometry;

import com.talrerel.osmose.core.util.ObjectUtils;

import java.io.Serializable;

/** Mutable 3D position. */
public final class FloatVector3 implements Serializable {
  public float x;
  public float y;
  public float z;

  /**
   * Leaves all three fields at Java's default of 0f, giving the origin.
   */
  public FloatVector3() {}

  /**
   * Reads the coordinates of other once at construction, so the two points share no state
   * afterward; a null argument throws NullPointerException.
   */
  public FloatVector3(final FloatVector3 other) {
    this(other.x, other.y, other.z);
  }

  public FloatVector3(final float argX, final float argY, final float argZ) {
    set(argX, argY, argZ);
  }

  public final void set(final float argX, final float argY, final float argZ) {
    x = argX;
    y = argY;
    z = argZ;
  }

  /**
   * Compares all coordinates.
   *
   * @param o the other {@link FloatVector3} instance.
   * @return {@code true} if they have the same coordinates.
   */
  @Override
  public final boolean equals(final Object o) {
    boolean result = false;
    if ((o != null) && (o.getClass() == this.getClass())) {
      final FloatVector3 other = (FloatVector3) o;
      // Stops at the first differing coordinate, since each later check is guarded by result.
      result = ObjectUtils.equal(Float.valueOf(x), Float.valueOf(other.x));
      result = result && ObjectUtils.equal(Float.valueOf(y), Float.valueOf(other.y));
      result = result && ObjectUtils.equal(Float.valueOf(z), Float.valueOf(other.z));
    }
    return result;
  }

  @Override
  public final int hashCode() {
    return ObjectUtils.hash(
        ObjectUtils.hash(
            ObjectUtils.hash(0, Float.valueOf(x)),
            Float.valueOf(y)),
        Float.valueOf(z));
  }

  @Override
  public final String toString() {
    // Uses Java's float-to-string conversion, so (1, 2.5, 0) prints as "[1.0, 2.5, 0.0]".
    return "[" + x + ", " + y + ", " + z + "]";
  }
}
