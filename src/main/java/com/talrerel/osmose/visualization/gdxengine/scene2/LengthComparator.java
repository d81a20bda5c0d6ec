/*
 * Orders oriented boxes by how far their centers lie from the origin, farthest first, and treats
 * equal distances as ties.
 */
package com.talrerel.osmose.visualization.gdxengine.scene2;

import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.collision2.OrientedBoundingBox;

import java.util.Comparator;

/**
 A comparator for OBB length.
 */
@SuppressWarnings ("unused")
final class LengthComparator implements Comparator<OrientedBoundingBox> {
  final ItemManager itemManager;

  LengthComparator(final ItemManager paramItemManager) {
    this.itemManager = paramItemManager;
  }

  // Each call builds four fresh center vectors. Centers at lengths 5 and 3 give -1, which puts the
  // length-5 box first.
  @Override
  public final int compare(final OrientedBoundingBox lhs, final OrientedBoundingBox rhs) {
    if (lhs.getCenter(new Vector3()).len() > rhs.getCenter(new Vector3()).len()) {
      return -1;
    }
    if (lhs.getCenter(new Vector3()).len() < rhs.getCenter(new Vector3()).len()) {
      return 1;
    }

    return 0;
  }
}
