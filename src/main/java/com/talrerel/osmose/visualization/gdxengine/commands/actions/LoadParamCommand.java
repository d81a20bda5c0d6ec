/*
 * Loads parametric cupboards. createModelHandle turns an ExtendedModel3D into a Profile and wraps
 * it in a ProfileScene. createModelInstance builds a CupboardDoor on the Profile of a ProfileScene
 * that is already in the scene model. The other overrides copy labels and aliases onto a handle,
 * load its config, and pass accessory attachment to the parent class. A door finds its cupboard
 * through the scene model, so the cupboard must be loaded before its doors.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.badlogic.gdx.utils.GdxRuntimeException;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;
import com.talrerel.osmose.visualization.gdxengine.interfaces.ExtendedModel3D;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.Item;
import com.talrerel.osmose.visualization.gdxengine.b.room.CupboardDoor;
import com.talrerel.osmose.visualization.gdxengine.b.room.Profile;
import com.talrerel.osmose.visualization.gdxengine.b.room.ProfileScene;
import com.talrerel.osmose.visualization.gdxengine.geometry.placement.AccessoryException;
import com.talrerel.osmose.visualization.gdxengine.geometry.placement.AccessoryNoRoomException;

import java.io.File;
import java.util.Map;

/**
 * <b>LoadParamCommand</b>.
 *
 */
public final class LoadParamCommand extends LoadModelFilesAction {

  // *********************
  // Instance
  // *********************
  // 'Structors
  public LoadParamCommand(final VisualizationScreen context) {
    super(context);
    label = "CmdLoadParam";
  }

  /**
   * Copies the model's labels into the handle's slot names and its aliases into its anchor ids.
   */
  @Override public final void loadJsonData(final Furniture2 handle,
                                           final Model3D<File> model)
  {
    handle.setSlotNames(model.labels);
    handle.setAnchorIds(model.aliases);
  }

  /**
   * Loads the handle's config with the flag false.
   */
  @Override public final void lockHub(final Furniture2 handle) {
    handle.loadConfig(false);
  }

  /**
   * Only ExtendedModel3D carries the scale, index, time and file fields used here. Any other
   * Model3D, or null, fails the instanceof test and raises GdxRuntimeException.
   */
  @Override
  public final Furniture2 createModelHandle(final Model3D<File> modelData)
  {
    final ExtendedModel3D modelInfo;
    if (modelData instanceof ExtendedModel3D) {
      modelInfo = (ExtendedModel3D) modelData;
    } else {
      throw new GdxRuntimeException("Not a valid ModelParam instance");
    }

    // The first and second payloads are cast to File; a payload of another type makes the cast
    // throw ClassCastException.
    final Profile handle = new Profile(modelInfo.scaleX, modelInfo.scaleY, modelInfo.scaleZ,
                                       modelInfo.index, modelInfo.startTime,
                                       (File) modelInfo.first, modelInfo.items,
                                       (File) modelInfo.second);

    // Wrap the Profile in an enclosing scene model
    final ProfileScene profile = new ProfileScene(handle);

    // Reached only after both objects are built. If a constructor throws, applyAnisotropy is skipped.
    applyAnisotropy();

    // The ProfileScene is the handle. createModelInstance later unwraps its profile field when a
    // door refers to this cupboard.
    return profile;
  }

  @Override public final Item createModelInstance(final Model3D<File> model)
  {
    // The model's lastUpdate value is used as the id of the parent cupboard in the scene model.
    final Furniture2 parentModel = context.sceneModel.findItemById(model.lastUpdate);
    // A null lookup result, or an item that is not a ProfileScene, falls through to the exception
    // below.
    if (parentModel instanceof ProfileScene) {
      final Profile parentInstance = ((ProfileScene) parentModel).profile;

      final CupboardDoor doorInstance = new CupboardDoor(parentInstance,
                                                         model.first, model.second,
                                                         model.startTime, model.name, model.endTime);

      // As in createModelHandle, applyAnisotropy runs only after the door has been built.
      applyAnisotropy();

      return doorInstance;
    }

    // Not a valid parentInstanceID
    throw new GdxRuntimeException("Not a valid parentInstanceID : should match a Cupboard instance ID");
  }

  /**
   * Delegates unchanged to the parent implementation and lets its accessory exceptions propagate.
   */
  @Override public final void attachAccessory(final Furniture2 parent,
                                              final Item accessory,
                                              final Map<Item, Furniture2> identifierMap,
                                              final boolean isMounted,
                                              final Model3D.Transform transform)
          throws AccessoryException, AccessoryNoRoomException
  {
    super.attachAccessory(parent, accessory, identifierMap, isMounted, transform);
  }
}
