package com.talrerel.osmose.visualization.gdxengine.objects;

import com.badlogic.gdx.utils.GdxRuntimeException;
import com.talrerel.model.loader.BoundedModel;
import com.talrerel.model.material.MaterialSet;
import com.talrerel.osmose.visualization.gdxengine.scene2.AssetCleanup;

/**
 * A {@link NamedItem} loaded through the asset manager.
 */
public final class FileModel extends NamedItem {

  /**
   * Initializes a {@link FileModel}.
   *
   * @param load Asset path of the model.
   */
  public FileModel(final String load) {
    super(load);
  }

  @Override
  public final void refresh() {
    // The asset is fetched only when a name is set and no model is loaded yet. An existing model
    // is reused.
    if (name != null && model == null) {
      model = AssetCleanup.primaryAssets.get(name, BoundedModel.class);
    }

    // Each refresh builds a fresh instance, so overrides applied to the previous one do not carry
    // over.
    instance = new DataModelInstance(model);

    // Apply alpha option.
    MaterialSet.applyAlphaModes(instance);

    // Wrap IDs and set blend modes for all materials.
    clearSelection();
  }

  @Override
  public final void release() {
    if (name != null) {
      // Unload failures are swallowed so the label asset is still unloaded.
      try {
        AssetCleanup.primaryAssets.unload(name);
      } catch (final GdxRuntimeException ignore) {
        // Ignored.
      }
    }

    if (label != null) {
      try {
        AssetCleanup.primaryAssets.unload(label);
      } catch (final GdxRuntimeException ignore) {
        // Ignored.
      }
    }
  }
}
