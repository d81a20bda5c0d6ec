package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.talrerel.anchor.serialization.AnchorLocation;
import com.talrerel.anchor.serialization.AnchorPlacement;
import com.talrerel.anchor.serialization.AnchorSet;
import com.talrerel.model.material.JsonModelLoader;
import com.talrerel.osmose.visualization.gdxengine.collision2.OrientedBoundingBox;
import com.talrerel.osmose.visualization.gdxengine.collision2.SnapSolver;
import com.talrerel.poi.serialization.Poi;
import com.talrerel.poi.serialization.PoiConfiguration;
import com.talrerel.poi.serialization.PoiInformation;
import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene2.AssetCleanup;
import com.talrerel.osmose.visualization.gdxengine.scene2.ItemManager;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager;
import com.talrerel.osmose.visualization.gdxengine.scene2.SceneListener;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.objects.SceneRenderer;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.Item;
import com.talrerel.osmose.visualization.gdxengine.collision.SceneNode;
import com.talrerel.osmose.tracking.TrackingObservables;
import com.talrerel.osmose.visualization.gdxengine.geometry.GeometryUtils;
import com.talrerel.osmose.visualization.gdxengine.geometry.placement.AccessoryException;
import com.talrerel.osmose.visualization.gdxengine.geometry.placement.AccessoryNoRoomException;
import com.talrerel.osmose.visualization.gdxengine.geometry.placement.ExceptionBus;
import com.talrerel.osmose.visualization.gdxengine.geometry.placement.FurnitureNoRoomException;

import java.io.FileNotFoundException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Base command that loads furniture, accessory and shade models into the scene. */
public abstract class ModelLoader<T> extends Command {

	/** Creates a Json instance with the anchor and POI serializers registered. */
	public static Json createJson () {
		// A new Json is built on every call; getJson keeps one per command so the serializer setup
		// runs at most once per instance.
		Json json = new Json();
		json.setSerializer(AnchorSet.class, AnchorSet.serializer());
		json.setSerializer(AnchorPlacement.class, AnchorPlacement.serializer());
		json.setSerializer(AnchorLocation.class, AnchorLocation.serializer());
		json.setSerializer(PoiInformation.class, PoiInformation.serializer());
		json.setSerializer(PoiConfiguration.class, PoiConfiguration.serializer());
		json.setSerializer(Poi.class, Poi.serializer());
		return json;
	}

	private final Map<Furniture2, Model3D<T>> hubModels = new HashMap<Furniture2, Model3D<T>>();
	private final Array<Item> pendingAccessories = new Array<Item>();

	// Accessories mapped to the furniture that holds them.
	private final Map<Item, Furniture2> accessoryHubs = new HashMap<Item, Furniture2>();

	public boolean autoAlign;
	Json json;
	final com.talrerel.model.loader.ModelLoader.ModelLoaderParameters primaryTextures;

	/** Loader parameters for material data. */
	final JsonModelLoader.JsonLoaderParameters secondaryTextures;

	// Models queued by type until the command runs.
	final Array<Model3D<T>> furnitures, accessories, shades;

	public ModelLoader (final VisualizationScreen context) {
		super(context);
		undoable = true;
		primaryTextures = new com.talrerel.model.loader.ModelLoader.ModelLoaderParameters();
		// A mipmap min filter needs mipmaps to sample from, so genMipMaps must stay true while
		// this filter is used.
		primaryTextures.textureParameter.minFilter = Texture.TextureFilter.MipMapLinearLinear;
		primaryTextures.textureParameter.genMipMaps = true;

		secondaryTextures = new JsonModelLoader.JsonLoaderParameters();
		secondaryTextures.textureParameter.minFilter = Texture.TextureFilter.MipMapLinearLinear;
		secondaryTextures.textureParameter.genMipMaps = true;

		furnitures = new Array<Model3D<T>>();
		accessories = new Array<Model3D<T>>();
		shades = new Array<Model3D<T>>();
	}

	/**
	 * Models of any other type match no case and are ignored.
	 */
	public final void addModel (final Model3D<T> model) {
		switch (model.type) {
		case furniture:
			furnitures.add(model);
			break;
		case accessory:
			accessories.add(model);
			break;
		case shade:
			shades.add(model);
			break;
		}
	}

	@Override
	protected final void run () throws AccessoryException, AccessoryNoRoomException, FurnitureNoRoomException, FileNotFoundException {
		// Both are rebuilt on every run, so a redo starts again from the queued model lists.
		hubModels.clear();
		pendingAccessories.clear();

		// Create furniture hubs and store raw data in hash map.
		for (final Model3D<T> model : furnitures) {
			Furniture2 hub = createHub(model);
			hubModels.put(hub, model);
		}

		// Load accessories and attach them to their furniture.
		for (final Model3D<T> model : accessories)
			loadModel(model, accessoryHubs, pendingAccessories);

		// Apply shade models.
		for (final Model3D<T> model : shades)
			loadTextures(model);

		SceneRenderer.update();

		if (false == hubModels.isEmpty()) {
			// Place the created hubs.
			Furniture2 hub;
			Array<Furniture2> loadedFurnitures = new Array<Furniture2>();
			Model3D<T> modelData;
			Set<Furniture2> listHubs = hubModels.keySet();
			Iterator<Furniture2> hubIter = listHubs.iterator();
			while (hubIter.hasNext()) {
				hub = hubIter.next();
				modelData = hubModels.get(hub);
				// Only hubs without a stored transform are placed here; the others took their
				// transform in configureHub.
				if (null == modelData.transform) {
					// With a single item in the white page viewer or AR and no floating item, that
					// item is aligned instead of placed.
					if ((context.renderModeManager.controller == RenderModeManager.RenderMode.RENDER_MODE_WHITE_PAGE_VIEWER
						|| context.renderModeManager.controller == RenderModeManager.RenderMode.RENDER_MODE_AR)
						&& context.sceneModel.items.size == 1 && false == context.sceneModel.hasFloatingItem()) {
						context.sceneModel.alignSingleItem();
					} else {
						ItemManager sceneModel = context.sceneModel;
						// On a dirty scene model the hub is moved to the zero vector and no
						// placement is computed.
						if (sceneModel.dirty)
							hub.translate(new Vector3(), false);
						else {
							Vector3 newPosition = null;
							// selected2 hubs first try a spot in front of a locked wall item that
							// is not selected.
							if (hub.selected2) {
								// Look for a free spot in front of a locked wall item.
								Array<Furniture2> walls = new Array<Furniture2>();
								for (Furniture2 candidate : sceneModel.items)
									if (candidate.locked && false == candidate.selected && candidate != hub &&
										(candidate.orientation == Model3D.Orientation.floor_and_wall
											|| candidate.orientation == Model3D.Orientation.wall))
										walls.add(candidate);
								if (walls.size > 0) {

									// Bottom center of the box being placed.
									OrientedBoundingBox item = hub.getShape();
									Vector3 center = item.getCenter(new Vector3());
									// This moves from the box center down half its Y size along
									// axisY; with dimensions.y = 80, the point is 40 units below
									// the center.
									center.add(item.axisY.cpy().scl(-item.dimensions.y / 2));

									// Offset from the placed box to the spot in front of the current wall item.
									Vector3 wallOffset = new Vector3();
									OrientedBoundingBox wallBounds = new OrientedBoundingBox();

									// Try each wall item until the moved box collides with nothing else.
									boolean collision = false;
									nearWallIter:
									for (Furniture2 near : walls) {

										wallBounds.setFromOrientedBox(near.getShape());
										wallOffset.set(wallBounds.getCenter(new Vector3()));
										// The target is 1 unit beyond the wall item's face along
										// its axisY. Subtracting the bottom center turns it into a
										// move for the placed box.
										wallOffset.add(wallBounds.axisY.cpy().scl(wallBounds.dimensions.y / 2 + 1f));
										wallOffset.sub(center);

										// Move the box to the candidate spot and test it against the other items.
										item.moveBy(wallOffset);
										otherItemIter:
										for (Furniture2 other : sceneModel.items)
											if (!other.selected && other != near && other != hub) {
												collision = other.getShape().overlapsConvex(item, false);
												if (collision)
													break otherItemIter;
											}
										if (!collision)
											break nearWallIter;
										item.moveBy(wallOffset.scl(-1));
									}
									// newPosition is set only when the loop stopped on a spot with
									// no collision. Otherwise the hub falls back to
									// computePlacement.
									if (!collision)
										newPosition = hub.position.cpy().add(wallOffset);
								}
							}
							if (null == newPosition)
								newPosition = sceneModel.computePlacement(hub, sceneModel.hasFloatingItem());
							hub.translate(newPosition, false);
						}
					}
				}

				loadedFurnitures.add(hub);
				hub.invalidate(true, true);

				// Check placement is valid.
				if (hub.selected && listHubs.size() == 1) {

					ItemManager sceneGraph = context.sceneModel;
					OrientedBoundingBox shape = sceneGraph.floatingItem.getShape();
					Furniture2 other;
					for (Iterator<Furniture2> i = sceneGraph.items.iterator(); i.hasNext();) {
						other = i.next();
						if (!shape.intersects(other.getShape()))
							throw new FurnitureNoRoomException(other);
					}
				}
			}

			if (autoAlign) {
				// Resolve overlaps between the first loaded hub and the items in contact with it:
				// the solver links the items within range of the hub and pushes them apart.
				Furniture2 first = loadedFurnitures.first();
				SnapSolver layout = context.sceneModel.layout;
				layout.offset.set(first.getCenter());
				layout.separate(layout.separate, first, context.sceneModel.items);
			}

			context.sceneModel.updateModels(loadedFurnitures);
		}

		context.updateArTracking();

		// Components start in AR mode only when the session is not in the following state.
		if (RenderModeManager.RenderMode.RENDER_MODE_AR == context.renderModeManager.controller && TrackingObservables.ArState.AR_FOLLOWING != context.currentState)
			context.sceneModel.startComponents();

		// These accessories are disposed at the end of run; undo reattaches them from
		// accessoryHubs.
		for (Item accessory : accessoryHubs.keySet())
			accessory.disposeNode();
	}

	/** Applies the stored state and transform of the model to the hub. Selected hubs are moved out of view. */
	protected final void configureHub (Furniture2 hub, Model3D modelData) {
		// dirty models produce selected hubs. These are parked at y = -5 and ignore any stored
		// transform.
		hub.selected = modelData.dirty;
		hub.orient(modelData.orientation);
		hub.sceneIndex = modelData.priority;
		// Listeners are told before the transform is applied.
		for (SceneListener l : context.viewListeners)
			l.onNodeAdded(hub);

		if (false == hub.selected) {
			Model3D.Transform transform = modelData.transform;
			if (null != transform) {
				hub.translate(transform.position.cpy(), false);
				hub.rotate(transform.rotation.cpy(), false);
			}
		} else {
			hub.translate(new Vector3(0, -5, 0), false);
		}
	}

	public void lockHub (Furniture2 hub) {
		hub.loadConfig(true);
	}

	/** Return JSON object. Lazy initialization. */
	final Json getJson () {
		if (null == json) {
			json = createJson();
		}
		return json;
	}

	/** Apply requested anisotropy to all loaded textures. */
	static void applyAnisotropy () {
		// glTexParameterf affects the currently bound texture, so each texture must be bound
		// before its parameter is set. The value is the first entry of getGlFloats.
		Array<Texture> textures = new Array<Texture>();
		AssetCleanup.secondaryAssets.getAll(Texture.class, textures);
		for (int index = 0; index < textures.size; ++index) {
			textures.get(index).bind();
			Gdx.gl20.glTexParameterf(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MAX_ANISOTROPY_EXT, VisualizationScreen.getGlFloats().get(0));
		}
	}

	/**
	 * Called once per queued furniture model. The returned hub becomes a key of hubModels and is
	 * removed from the scene on undo.
	 */
	public abstract Furniture2 createHub (Model3D<T> modelData);

	/**
	 * Implementations add every item they create to accessoryBin so undo can release it, and they
	 * record each attached accessory in location.
	 */
	public abstract void loadModel (Model3D<T> modelpath, Map<Item, Furniture2> location, Array<Item> accessoryBin)
		throws AccessoryException, AccessoryNoRoomException;

	@Override
	protected final void undo () {
		// Release the accessories created by this command.
		for (Item accessory : pendingAccessories) {
			// Only accessories that have a parent are detached through a command, but every
			// pending accessory is disposed.
			if (null != accessory.parent) {
				Furniture2 item = (Furniture2) accessory.parent;
				item.findAccessory(accessory.itemName, accessory.id);
				context.onAccessoryReplaced(item, accessory.itemName, accessory.id);
			}
			accessory.disposeNode();
		}

		// Reattach mapped accessories in ascending depth order.
		TreeSet<Item> sorted = new TreeSet<Item>(new Comparator<Item>() {
			@Override
			public final int compare (Item o1, Item o2) {
				return o1.depth < o2.depth ? -1 : 1;
			}
		});
		sorted.addAll(accessoryHubs.keySet());
		for (Item accessory : sorted) {
			Furniture2 hub = accessoryHubs.get(accessory);
			// A failure is reported and the loop goes on, so one failed accessory does not stop
			// the rest from being reattached.
			try {
				attachAccessory(hub, accessory, accessoryHubs, false, null);
			} catch (AccessoryException | AccessoryNoRoomException ex) {
				ExceptionBus.report(ex);
			}
		}

		// Remove the loaded furniture from the scene.
		for (Iterator<Furniture2> i = hubModels.keySet().iterator(); i.hasNext();)
			context.sceneModel.onNodeRemoved(i.next());
	}

	/** Attach an accessory to its furniture and notify the screen. */
	public void attachAccessory (Furniture2 hub, Item component, Map<Item, Furniture2> accessoryHubs, boolean deep, Model3D.Transform position)
		throws AccessoryException, AccessoryNoRoomException {
		// A null hub is only logged and nothing is thrown. When attachAccessory returns false,
		// AccessoryNoRoomException is thrown, and the event is dispatched only on success.
		if (null != hub) {
			if (false == hub.attachAccessory(component, context, accessoryHubs, deep, position))
				throw new AccessoryNoRoomException(component, hub);
			context.dispatchEvent(component);
		} else
			Gdx.app.error("Accessory load error", "No model to support this accessory.");
	}

	/** Load the materials described by the model data and apply them to its furniture. */
	public abstract void loadTextures (Model3D<T> modelData) throws FileNotFoundException;

}
