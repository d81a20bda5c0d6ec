package com.talrerel.osmose.core.model.enums.enums_3d;

/**
 * Kind of 3D model of a part.
 */
public enum ModelType {
  furniture,
  accessory,
  shade;
}
