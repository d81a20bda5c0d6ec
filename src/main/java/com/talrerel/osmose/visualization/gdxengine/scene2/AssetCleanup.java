package com.talrerel.osmose.visualization.gdxengine.scene2;

import com.badlogic.gdx.Gdx;
import com.talrerel.scene.assets.ModelUtils;
import com.talrerel.scene.assets.SceneAssetManager;

public abstract class AssetCleanup {

  public static SceneAssetManager primaryAssets;
  public static SceneAssetManager secondaryAssets;
  public static boolean assetsDisposed;

  /**
   * Clears the model cache first, then disposes secondary before primary. An
   * IllegalArgumentException from one is logged, so the other is still disposed.
   */
  public static void disposeAll() {
    ModelUtils.cache.clear();
    if (secondaryAssets != null) {
      try {
        secondaryAssets.dispose();
      } catch (final IllegalArgumentException e) {
        Gdx.app.error("DisposeAssetManager", e.getMessage());
      }
    }
    if (primaryAssets != null) {
      try {
        primaryAssets.dispose();
      } catch (final IllegalArgumentException e) {
        Gdx.app.error("DisposeAssetManager", e.getMessage());
      }
    }
  }
}
