/*
 * Loads 3D models from local files into the visualization scene as hub furniture or as items
 * attached to a hub. Each entry point turns a model file path into a forward-slash path, loads it
 * synchronously through the shared secondary asset manager, and builds a Furniture2 or Item from
 * it. The entry's optional second file is parsed into anchor layout and configuration data. Hubs
 * and materials are looked up by the entry's lastUpdate id in the scene model, so a hub should
 * exist before its items or textures are loaded.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.talrerel.anchor.serialization.AnchorSet;
import com.talrerel.model.loader.BoundedModel;
import com.talrerel.model.material.MaterialSet;
import com.talrerel.poi.serialization.Poi;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.Item;
import com.talrerel.osmose.visualization.gdxengine.geometry.GeometryUtils;
import com.talrerel.osmose.visualization.gdxengine.geometry.SnapMode;
import com.talrerel.osmose.visualization.gdxengine.geometry.placement.AccessoryException;
import com.talrerel.osmose.visualization.gdxengine.geometry.placement.AccessoryNoRoomException;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.scene2.AssetCleanup;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Loads models from their file representation.
 */
public class LoadModelFilesAction extends ModelLoader<File> {
  /**
   * Loads models from their file representation.
   *
   * @param visualizationScreen Where models should get loaded.
   */
  public LoadModelFilesAction(final VisualizationScreen visualizationScreen) {
    super(visualizationScreen);
    label = "CmdLoad";
  }

  /**
   * Reads the JSON data file of the model into the furniture.
   *
   * @param furniture The furniture to fill.
   * @param modelUpdate The model whose data file is read.
   */
  public void loadJsonData(
      final Furniture2 furniture,
      final Model3D<File> modelUpdate) {
    // A null furniture, a null second file or an empty path skips all JSON reading, so layout,
    // slot names, anchor ids and config stay unchanged.
    if (furniture != null && modelUpdate.second != null &&
        !modelUpdate.second.getAbsolutePath().isEmpty()) {
      // Gdx file handles use forward slashes; the quoted separator matches a backslash literally,
      // so "C:\m\a.json" becomes "C:/m/a.json".
      final String path = modelUpdate.second.getAbsolutePath().replaceAll(
          Matcher.quoteReplacement(File.separator), "/");
      final FileHandle fileHandle = Gdx.files.absolute(path);
      // The same file is parsed twice: once as an AnchorSet for the layout and once as a Poi for
      // the config.
      furniture.setLayout(getJson().fromJson(AnchorSet.class, fileHandle));
      furniture.setSlotNames(modelUpdate.labels);
      furniture.setAnchorIds(modelUpdate.aliases);
      furniture.config = getJson().fromJson(Poi.class, fileHandle);
      // Rotations are normalized only after both the layout and the config have been set.
      furniture.normalizeRotations();
    }
  }

  @Override
  public final void loadModel(
      final Model3D<File> modelUpdate,
      final Map<Item, Furniture2> attachedItems,
      final Array<Item> items) throws AccessoryException, AccessoryNoRoomException {
    final Item item = createModelInstance(modelUpdate);
    // The item joins the list before its flags, bounds and attachment are applied, so it stays
    // listed even if attachAccessory throws.
    items.add(item);
    if (modelUpdate.flipX) item.lock();
    if (modelUpdate.flipY) item.freeze();
    item.hidden = modelUpdate.locked;
    loadJsonData(item, modelUpdate);
    // The result may be null when no scene item has the lastUpdate id.
    final Furniture2 hub = context.sceneModel.findItemById(modelUpdate.lastUpdate);
    // Model bounds are copied only for a fixed hub, and only when minBounds has no zero component.
    if (hub != null && hub.fixed
        && !GeometryUtils.hasZeroComponent(modelUpdate.minBounds)) {
      item.setModelBounds(modelUpdate.maxBounds, modelUpdate.minBounds);
    }
    lockHub(item);
    // cpy gives the item its own vector, so later offset changes do not alter modelUpdate.size.
    item.setOffset(modelUpdate.size.cpy());
    attachAccessory(hub, item, attachedItems, true, modelUpdate.transform);
    // Depth is recomputed last, once the item is attached to its hub.
    item.updateDepth();
  }

  public Item createModelInstance(final Model3D<File> modelUpdate) {
    final String path = modelUpdate.first.getAbsolutePath().replaceAll(
        Matcher.quoteReplacement(File.separator), "/");
    // finishLoading blocks until the model is loaded, so the anisotropy step runs on a loaded
    // asset.
    AssetCleanup.secondaryAssets.load(path, BoundedModel.class, primaryTextures);
    AssetCleanup.secondaryAssets.finishLoading();
    applyAnisotropy();
    return new Item(path, modelUpdate.name, modelUpdate.startTime, modelUpdate.endTime);
  }

  @Override
  public final Furniture2 createHub(final Model3D<File> modelUpdate) {
    final Furniture2 furniture = createModelHandle(modelUpdate);
    // Offsets
    furniture.setOffset(modelUpdate.size.cpy());
    furniture.setWorldPosition(modelUpdate.position);
    furniture.setRelativePosition(modelUpdate.rotation);
    furniture.selected2 = modelUpdate.highlighted;
    furniture.locked = modelUpdate.hidden;
    furniture.dimensionUnit = modelUpdate.unit;
    furniture.setMarkers(
        modelUpdate.markerCenter,
        modelUpdate.xAxis,
        modelUpdate.yAxis,
        modelUpdate.zAxis,
        modelUpdate.anchor
    );
    // A hub counts as fixed only when minBounds is present and none of its components is zero;
    // only then are its bounds set.
    furniture.fixed = modelUpdate.minBounds != null
        && !GeometryUtils.hasZeroComponent(modelUpdate.minBounds);
    if (furniture.fixed) furniture.setBounds(modelUpdate.maxBounds, modelUpdate.minBounds);
    // Registration is on whenever the screen's snap mode is anything other than NONE.
    furniture.setRegistered(VisualizationScreen.getSampleCount() != SnapMode.NONE);
    loadJsonData(furniture, modelUpdate);
    // The orientation offset is added only to entries not marked dirty.
    if (!modelUpdate.dirty) {
      furniture.addOffset(modelUpdate.orientation);
    }
    lockHub(furniture);
    // Configuration runs last, after the JSON data is loaded and the hub is locked.
    configureHub(furniture, modelUpdate);
    return furniture;
  }

  public Furniture2 createModelHandle(final Model3D<File> modelUpdate) {
    final String path = modelUpdate.first.getAbsolutePath().replaceAll(
        Matcher.quoteReplacement(File.separator), "/");
    AssetCleanup.secondaryAssets.load(path, BoundedModel.class, primaryTextures);
    AssetCleanup.secondaryAssets.finishLoading();
    applyAnisotropy();
    return new Furniture2(path, modelUpdate.startTime);
  }

  @Override
  public final void loadTextures(final Model3D<File> modelUpdate)
      throws FileNotFoundException {
    final MaterialSet materials;
    if (modelUpdate.first != null) {
      final String path = modelUpdate.first.getAbsolutePath().replaceAll(
          Matcher.quoteReplacement(File.separator), "/");
      // An empty converted path throws before any asset is queued.
      if (path.isEmpty()) throw new FileNotFoundException("No model or accessory to load");
      AssetCleanup.secondaryAssets.load(path, MaterialSet.class, secondaryTextures);
      AssetCleanup.secondaryAssets.finishLoading();
      materials = AssetCleanup.secondaryAssets.get(path, MaterialSet.class);
      materials.name = path;
      materials.materialIds = modelUpdate.tags;
    } else materials = null;
    final Furniture2 furniture = context.sceneModel.findItemById(modelUpdate.lastUpdate);
    if (furniture != null) {
      // The furniture found by lastUpdate gets the materials; with no match they go to the whole
      // scene model.
      furniture.applyTo(materials, modelUpdate.endTime, modelUpdate.attached);
    } else context.sceneModel.applyMaterial(materials);
    // Selection and lock state are set only when a matching furniture exists.
    if (furniture != null) {
      furniture.setSelected(modelUpdate.visible, modelUpdate.endTime, modelUpdate.enabled);
      furniture.setLocked(modelUpdate.selected, modelUpdate.endTime, modelUpdate.hovered);
    }
  }
}
