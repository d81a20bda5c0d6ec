/*
 * Releases the shared scene asset managers kept in static fields. The model cache is cleared
 * first, then the secondary manager and then the primary one are disposed, each only when it is
 * set.
 */
package com.talrerel.osmose.visualization.gdxengine.scene2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.talrerel.scene.assets.ModelUtils;
import com.talrerel.scene.assets.SceneAssetManager;

public abstract class AssetCleanup {

  public static SceneAssetManager primaryAssets;
  public static SceneAssetManager secondaryAssets;
  public static boolean assetsDisposed;

  /** The screen's own batch, disposed with the screen when set. */
  public SpriteBatch batch;

  /**
   * An IllegalArgumentException from either dispose call is logged under the same tag and does not
   * stop the other manager from being disposed.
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
