/*
 * Builds scene objects from JSON model files for the base loader command, which calls createHub
 * for each queued furniture model, then loadModel for each accessory, then loadTextures for each
 * shade. Each method makes its own JSON loader, uses textures from AssetCleanup.secondaryAssets,
 * and copies Model3D fields onto a new Furniture2, a new Item or a MaterialSet. createHub and
 * loadModel share applyJsonData, which reads anchor and POI data from the model's second string.
 * Accessories and materials find their furniture by modelData.lastUpdate through the scene model.
 */
package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.badlogic.gdx.graphics.g3d.model.data.ModelData;
import com.badlogic.gdx.graphics.g3d.utils.TextureProvider;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.talrerel.anchor.serialization.AnchorSet;
import com.talrerel.model.material.MaterialSet;
import com.talrerel.model.loader.BoundedModel;
import com.talrerel.poi.serialization.Poi;
import com.talrerel.osmose.visualization.gdxengine.screen.VisualizationListener;
import com.talrerel.osmose.visualization.gdxengine.scene2.AssetCleanup;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.Item;
import com.talrerel.osmose.visualization.gdxengine.collision.Group;
import com.talrerel.osmose.visualization.gdxengine.geometry.GeometryUtils;
import com.talrerel.osmose.visualization.gdxengine.geometry.SnapMode;
import com.talrerel.osmose.visualization.gdxengine.geometry.placement.AccessoryException;
import com.talrerel.osmose.visualization.gdxengine.geometry.placement.AccessoryNoRoomException;

import java.util.Iterator;
import java.util.Map;

public final class JsonModelLoader extends ModelLoader<String> {

	public JsonModelLoader (VisualizationScreen owner) {
		super(owner);
		label = "CmdLoadJson";
	}

	@Override
	public final void loadModel (Model3D<String> modelpath, Map<Item, Furniture2> accessoryHubs, Array<Item> pendingAccessories)
		throws AccessoryException, AccessoryNoRoomException {
		com.talrerel.model.loader.JsonModelLoader loader = new com.talrerel.model.loader.JsonModelLoader(new JsonReader(), null);
		String path = modelpath.first;
		// AssetTextureProvider gets textures from this asset manager, so they must already be
		// loaded there.
		TextureProvider.AssetTextureProvider provider = new TextureProvider.AssetTextureProvider(AssetCleanup.secondaryAssets);
		// The parameter object is created but not passed to the loader.
		new com.talrerel.model.loader.ModelLoader.ModelLoaderParameters();
		BoundedModel entity = loader.createInstance(path, provider);

		Item component = new Item(entity, modelpath.startTime, modelpath.name, modelpath.endTime);
		// The item goes into the pending list before any step that can throw, so it is already in
		// the list the base undo walks.
		pendingAccessories.add(component);
		if (modelpath.flipX)
			component.lock();
		if (modelpath.flipY)
			component.freeze();
		component.hidden = modelpath.locked;

		// Apply JSON anchor and POI data to the accessory.
		applyJsonData(component, modelpath);

		// Find the furniture that holds the accessory.
		Furniture2 hub = context.sceneModel.findItemById(modelpath.lastUpdate);
		// Copy bounds onto the accessory when the parent has fixed bounds.
		if (null != hub && hub.fixed && false == GeometryUtils.hasZeroComponent(modelpath.minBounds))
			component.setModelBounds(modelpath.maxBounds, modelpath.minBounds);

		lockHub(component);
		// The item gets its own copy of the size vector, so later offset changes do not alter the
		// model data.
		component.setOffset(modelpath.size.cpy());
		// Here deep is true and the model's transform is passed. The base undo reattaches with
		// deep false and no transform.
		attachAccessory(hub, component, accessoryHubs, true, modelpath.transform);
		// Depth is refreshed after attaching. The base undo sorts accessories by depth when it
		// reattaches them.
		component.updateDepth();
	}

	@Override
	public final void loadTextures (Model3D<String> modelData) {
		// materials stays null when there is no path or the loader returns no data. That null set
		// is still passed to applyMaterials or applyTo below.
		MaterialSet materials = null;
		if (null != modelData.first) {
			com.talrerel.model.material.JsonModelLoader loader = new com.talrerel.model.material.JsonModelLoader(new JsonReader(), null);
			String path = modelData.first;
			TextureProvider.AssetTextureProvider provider = new TextureProvider.AssetTextureProvider(AssetCleanup.secondaryAssets);
			ModelData data = loader.loadModel(path);
			if (data == null) {
				materials = null;
			} else {
				materials = new MaterialSet(data, provider);
			}
			// The name and material ids are set only when a set was built.
			if (materials != null) {
				materials.name = modelData.description;
				materials.materialIds = modelData.tags;
			}
		}

		// When no furniture has this id, nothing is applied and only the parse above has run.
		Furniture2 model = context.sceneModel.findItemById(modelData.lastUpdate);
		if (null != model) {
			// With the static override flag set, every collected Group instance gets the set.
			// Otherwise applyTo also gets endTime and attached.
			if (VisualizationListener.overrideFlagSet) {
				Array<Group> instances = new Array<Group>();
				model.collectInstances(instances);
				for (Iterator<Group> i = instances.iterator(); i.hasNext();)
					i.next().applyMaterials(materials);
			} else
				model.applyTo(materials, modelData.endTime, modelData.attached);

			// Selection and lock state are applied even when no materials loaded.
			model.setSelected(modelData.visible, modelData.endTime, modelData.enabled);
			model.setLocked(modelData.selected, modelData.endTime, modelData.hovered);
		}
	}

	/** Apply JSON anchor and POI data to the hub. */
	private void applyJsonData (Furniture2 hub, Model3D<String> modelData) {
		// With no JSON string, the hub keeps its current layout, slot names, anchor ids and
		// config.
		if (null != modelData.second) {
			// The same JSON is read twice: once for the anchors, once for the POI data.
			hub.setLayout(getJson().fromJson(AnchorSet.class, modelData.second));
			hub.setSlotNames(modelData.labels);
			hub.setAnchorIds(modelData.aliases);
			hub.config = getJson().fromJson(Poi.class, modelData.second);
			hub.normalizeRotations();
		}
	}

	@Override
	public final Furniture2 createHub (Model3D<String> modelData) {
		com.talrerel.model.loader.JsonModelLoader loader = new com.talrerel.model.loader.JsonModelLoader(new JsonReader(), null);
		String path = modelData.first;
		TextureProvider.AssetTextureProvider provider = new TextureProvider.AssetTextureProvider(AssetCleanup.secondaryAssets);
		// The parameter object is created but not passed to the loader.
		new com.talrerel.model.loader.ModelLoader.ModelLoaderParameters();
		BoundedModel model = loader.createInstance(path, provider);
		Furniture2 hub = new Furniture2(model, modelData.startTime);
		hub.setOffset(modelData.size.cpy().cpy());
		// Copies keep later moves of the hub from changing the model's vectors.
		hub.setWorldPosition(modelData.position.cpy());
		hub.setRelativePosition(modelData.rotation);
		hub.selected2 = modelData.highlighted;
		hub.locked = modelData.hidden;
		hub.dimensionUnit = modelData.unit;
		hub.setMarkers(modelData.markerCenter, modelData.xAxis, modelData.yAxis, modelData.zAxis, modelData.anchor);

		// Fixed only when minBounds exists and has no zero component. For example, minBounds (10,
		// 0, 5) gives false and the bounds are left unset.
		hub.fixed = (null != modelData.minBounds) && false == GeometryUtils.hasZeroComponent(modelData.minBounds);
		if (hub.fixed)
			hub.setBounds(modelData.maxBounds, modelData.minBounds);
		// Physics is on at every sample count except NONE.
		hub.setRegistered(VisualizationScreen.getSampleCount() != SnapMode.NONE);
		applyJsonData(hub, modelData);

		// The orientation offset is added only when dirty is false. In configureHub, dirty becomes
		// hub.selected, and a selected hub is moved to (0, -5, 0) instead of its transform.
		if (false == modelData.dirty)
			hub.addOffset(modelData.orientation);
		// The config is loaded before configureHub calls onNodeAdded, so listeners see the hub
		// with its layout and config already applied.
		lockHub(hub);

		configureHub(hub, modelData);
		// run maps this hub to its model data and places it when the model has no transform.
		return hub;
	}

}
