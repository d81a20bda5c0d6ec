/*
 * Loads the square finder model synchronously through the shared asset manager, wraps it in an
 * instance and applies alpha modes to its materials; create must run before the instance is used.
 */
package com.talrerel.osmose.visualization.gdxengine.objects;

import com.talrerel.model.material.MaterialSet;
import com.talrerel.model.loader.BoundedModel;
import com.talrerel.osmose.visualization.gdxengine.scene2.AssetCleanup;

/**
 * Loads the square finder model
 */
public final class SquareModel extends SceneModel {

  public final void create() {
    AssetCleanup.primaryAssets.load("3d/finder/square.g3dj", BoundedModel.class);
    AssetCleanup.primaryAssets.finishLoading();
    this.model = AssetCleanup.primaryAssets.get("3d/finder/square.g3dj", BoundedModel.class);
    this.instance = new DataModelInstance(this.model);
    MaterialSet.applyAlphaModes(this.instance);
  }
}
