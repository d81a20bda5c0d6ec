package com.talrerel.osmose.visualization.gdxengine.objects;

import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.talrerel.model.loader.BoundedModel;
import com.talrerel.model.material.MaterialSet;
import com.talrerel.osmose.visualization.gdxengine.collision2.OrientedBoundingBox;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.scene2.AssetCleanup;

/**
 * A model entity whose nodes are moved so that its origin lies on its anchor.
 */
public final class PlacedModelEntity extends NamedItem {

  public PlacedModelEntity(final String filename) {
    super(filename);
  }

  public PlacedModelEntity(final BoundedModel specModel) {
    super(specModel);
  }

  @Override
  public final void refresh() {
    // The model is loaded only when named and not already set, but a new instance is built on
    // every refresh.
    if (name != null && model == null) {
      model = AssetCleanup.secondaryAssets.get(name, BoundedModel.class);
    }
    instance = new DataModelInstance(model);
    MaterialSet.applyAlphaModes(instance);
    clearSelection();
  }

  @Override
  public final Vector3 getAnchor(final Model3D.Orientation orientation) {
    OrientedBoundingBox obb = getSecondaryView();

    // The anchor is the center of the bounding box's bottom face, or of its z = 0 face for wall
    // items, relative to the box's first corner; it is negated to get the offset to apply.
    Vector3 anchor = new Vector3();
    if (orientation != Model3D.Orientation.wall) {
      // Example: first corner (-1, 0, -2) and dimensions (4, 3, 6) give (1, 0, 1). scl(-1, 0, -1)
      // then yields the offset (-1, 0, -1), with y zeroed.
      obb.getFirstCorner(anchor).add(obb.dimensions.x / 2, 0, obb.dimensions.z / 2);
      anchor.scl(-1, 0, -1);
    } else {
      obb.getFirstCorner(anchor).add(obb.dimensions.x / 2, obb.dimensions.y / 2, 0);
      anchor.scl(-1, -1, 0);
    }

    // Each call translates the nodes again by the offset it computes.
    for (Node node : instance.nodes) {
      // Move data model nodes by the anchor offset.
      node.translation.add(anchor);
      node.calculateTransforms(true);
    }
    // Clear the cached value so that it is recomputed after the move.
    boundsCache = null;
    return anchor;
  }

  @Override
  public final void release() {
    if (name != null) {
      // An unload failure is ignored so that the label is still unloaded.
      try {
        AssetCleanup.secondaryAssets.unload(name);
      } catch (GdxRuntimeException e) {
      }
    }
    if (label != null) {
      try {
        AssetCleanup.secondaryAssets.unload(label);
      } catch (GdxRuntimeException e) {
      }
    }
  }
}
