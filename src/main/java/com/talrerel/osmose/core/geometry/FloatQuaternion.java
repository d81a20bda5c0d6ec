/*
 * Holds a rotation as four public, mutable float components that constructors write through set,
 * and that equals and hashCode compare as boxed Float values in the order x, y, z, w.
 */
package com.talrerel.osmose.core.geometry;

import com.talrerel.osmose.core.util.ObjectUtils;

import java.io.Serializable;

/**
 * Mutable rotation.
 */
public final class FloatQuaternion implements Serializable {
  public float x;
  public float y;
  public float z;
  public float w;

  /**
   * Creates an identity quaternion (no rotation).
   */
  public FloatQuaternion() {
    this(0f, 0f, 0f, 1f);
  }

  /**
   * Stores the components exactly as given with no normalization, so a non-unit quaternion can be
   * built.
   */
  public FloatQuaternion(final float argX, final float argY, final float argZ, final float argW) {
    set(argX, argY, argZ, argW);
  }

  public final void set(final float argX, final float argY, final float argZ, final float argW) {
    x = argX;
    y = argY;
    z = argZ;
    w = argW;
  }

  @Override
  public final boolean equals(final Object o) {
    boolean result = false;
    // Requires an exact class match, so null or any other type yields false.
    if ((o != null) && (o.getClass() == this.getClass())) {
      final FloatQuaternion other = (FloatQuaternion) o;
      result = ObjectUtils.equal(Float.valueOf(x), Float.valueOf(other.x));
      result = result && ObjectUtils.equal(Float.valueOf(y), Float.valueOf(other.y));
      result = result && ObjectUtils.equal(Float.valueOf(z), Float.valueOf(other.z));
      result = result && ObjectUtils.equal(Float.valueOf(w), Float.valueOf(other.w));
    }
    return result;
  }

  @Override
  public final int hashCode() {
    // Folds x, y, z, then w into a seed of 0, each step taking the previous hash as input; the
    // result follows the current public fields and changes whenever one is reassigned.
    return ObjectUtils.hash(
        ObjectUtils.hash(
            ObjectUtils.hash(
                ObjectUtils.hash(0, Float.valueOf(x)),
                Float.valueOf(y)),
            Float.valueOf(z)),
        Float.valueOf(w));
  }
}
