package com.talrerel.osmose.core.geometry;

import com.talrerel.osmose.core.util.ObjectUtils;

import java.io.Serializable;

/**
 * Mutable 3D location and rotation.
 */
public final class Placement implements Serializable {
  public FloatVector3 position;

  public FloatQuaternion rotation;

  /**
   * Keeps the given objects themselves, not copies, so later changes made through other references
   * show up in this placement.
   */
  public Placement(final FloatVector3 arg3f, final FloatQuaternion argQuat) {
    position = arg3f;
    rotation = argQuat;
  }

  /**
   * Copies values into the existing position and rotation objects, so both must be non-null here
   * and in other; no references become shared.
   */
  public final void copyFrom(final Placement other) {
    position.set(other.position.x, other.position.y, other.position.z);
    rotation.set(other.rotation.x, other.rotation.y, other.rotation.z, other.rotation.w);
  }

  /**
   * Compares the position and the rotation.
   *
   * @param o the other {@link Placement} instance.
   * @return {@code true} if they have the same position and the same rotation.
   */
  @Override
  public final boolean equals(final Object o) {
    boolean result = false;
    if ((o != null) && (o.getClass() == this.getClass())) {
      final Placement other = (Placement) o;
      result = ObjectUtils.equal(position, other.position);
      result = result && ObjectUtils.equal(rotation, other.rotation);
    }
    return result;
  }

  @Override
  public final int hashCode() {
    return ObjectUtils.hash(
        ObjectUtils.hash(0,
            position),
        rotation);
  }
}
